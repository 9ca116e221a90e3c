/*
 * Maps a URL to a file in one cache directory picked when the instance is built: below Android M
 * with external storage mounted, a LazyList folder on external storage, otherwise the app's cache
 * directory, created if absent. Files are named by the URL's hashCode, so URLs with equal hash
 * codes share a file.
 */
package tr.com.obbetec.invidyobabycam.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ImageFileCache
{
    private final File cacheDir;

    public ImageFileCache(final Context context){

        // Find the dir to save cached images
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "LazyList");
        }else{
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getCacheFile(String url) {

        final String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }

}
