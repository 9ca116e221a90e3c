/*
 * Shows remote images in ImageViews without blocking the UI thread. displayImage records the
 * view's latest URL and shows a bitmap from MemoryCache at once. On a miss, an ImageLoadTask runs
 * on a thread pool and gets the bitmap from ImageFileCache's file or by downloading into that
 * file. It decodes it downsampled, caches it in memory and posts a BitmapDisplayTask to the view's
 * Activity. The imageViews map is shared between these steps: tasks compare it with their own URL
 * before loading, after loading and on the UI thread, so results for a view since reused for
 * another URL are dropped.
 */
package tr.com.obbetec.invidyobabycam.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tr.com.obbetec.core.util.HttpClient;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;

public class ImageLoader
{

    MemoryCache memoryCache = new MemoryCache();
    ImageFileCache fileCache;
    /**
     * Latest URL requested per view; weak keys let views be collected, and the map is synchronized
     * because pool threads read it while the UI thread writes.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>(50));
    ExecutorService executorService;
    static final String PLACEHOLDER_URL = "https://media.example/vms/interfaces/images/camera-holder.png";
    public ImageLoader(final Context context){

        fileCache = new ImageFileCache(context);
        // At most ten images load at once; further tasks wait in the pool's queue.
        executorService = Executors.newFixedThreadPool(10);
    }

    /**
     * Must be called from ui thread
     */
    public void displayImage( final String url, final ImageView imageView, final View loadingview)
    {
        // Recorded before the cache check so any task still running for an earlier URL of this
        // view sees the change and discards its result.
        imageViews.put(imageView, url);
        final Bitmap bitmap = memoryCache.get(url);
        if( bitmap != null ) {
            if( loadingview != null )
                loadingview.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
        }else{
            queuePhoto(url, imageView, loadingview);
        }
    }

    private void queuePhoto( final String url, final ImageView imageView, final View loadingView){
        executorService.submit(new ImageLoadTask(new PhotoToLoad(url, imageView, loadingView)));
    }

    /**
     * Runs on a pool thread. A readable cache file is used first; otherwise the image is
     * downloaded into that file and decoded from it, so later requests for the URL skip the
     * network. Any exception is logged and gives null.
     */
    private Bitmap getBitmap( final String url){
        //from SD cache
        final File cacheFile = fileCache.getCacheFile(url);

        Bitmap bitmap = decodeFile(cacheFile);
        if( bitmap != null )
            return bitmap;

        //from web
        try{
            HttpURLConnection conn = HttpClient.openSecureConnection(url);
            conn.setConnectTimeout(ServerConstants.connectTimeoutMs);
            conn.setReadTimeout(ServerConstants.readTimeoutMs);
            conn.setUseCaches(true);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(cacheFile);
            boolean copied = copyStream(is, os);
            is.close();
            os.close();
            // A download that broke off is not kept, so the next request loads it again.
            if( !copied )
                cacheFile.delete();
            bitmap = decodeFile(cacheFile);
            // If the downloaded bytes do not decode, the placeholder image is loaded instead,
            // unless this already was the placeholder.
            if( bitmap == null && !url.equals(PLACEHOLDER_URL) )
                bitmap = getBitmap(PLACEHOLDER_URL);
            HttpClient.closeConnection(conn);
            return bitmap;
        }catch(final Exception e){
            InvidyoStreamingServerApplication.logException(e);
            return null;
        }
    }

    //decodes image and scales it to reduce memory consumption
    private static Bitmap decodeFile(final File file){
        try {
            //decode image size
            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // The first pass only reads dimensions, allocating no pixels, so the scale can be
            // chosen before decoding.
            boundsOptions.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream,null,boundsOptions);
            stream.close();

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            // Halves while both halves stay at least 70; for example, 1000x800 goes to 500x400,
            // 250x200 and 125x100, then 62 is too small, so scale is 8.
            int width_tmp=boundsOptions.outWidth, height_tmp=boundsOptions.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize=scale;
            stream = new FileInputStream(file);
            final Bitmap bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
            stream.close();
            return bitmap;
        } catch (final IOException e) {}
        return null;
    }

    //Task for the queue
    private static class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public View loadingView;

        public PhotoToLoad( final  String url, final ImageView imageView, final View loadingView){
            this.url=url;
            this.imageView=imageView;
            this.loadingView = loadingView;
        }

    }




    /**
     * True when the view now wants a different URL or has no entry, meaning this task's result
     * must not be shown.
     */
    boolean imageViewReused(final PhotoToLoad photoToLoad){
        final String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }



    /**
     * Read and write errors are logged and swallowed, so the copy can end early; it then returns
     * false. Neither stream is closed here.
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            // Copies 1024 bytes at a time; true is returned only after read reports end of stream.
            for( ;; ) {
                int count = is.read(bytes, 0, buffer_size);
                if( -1 == count )
                    return true;
                os.write(bytes, 0, count);
            }
        } catch (final Exception ex) {
            InvidyoStreamingServerApplication.logException(ex);
        }
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayTask implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayTask( final Bitmap bitmap, final PhotoToLoad photoToLoad){ this.bitmap = bitmap; this.photoToLoad = photoToLoad; }

        public void run()
        {
            // Checked again on the UI thread because the view may have been given a new URL while
            // this task waited; a null bitmap leaves the view and loading view as they are.
            if( !imageViewReused(photoToLoad) ) {
                if( bitmap != null ) {
                    if( photoToLoad.loadingView != null)
                        photoToLoad.loadingView.setVisibility(View.GONE);
                    photoToLoad.imageView.setImageBitmap(bitmap);
                    photoToLoad.imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class ImageLoadTask implements Runnable {
        PhotoToLoad photoToLoad;

        ImageLoadTask( final PhotoToLoad photoToLoad){
            this.photoToLoad = photoToLoad;
        }
        @Override
        public void run(){
            // The first check skips the download for a view already reassigned; the result is
            // cached even if the second check then drops it.
            if( !imageViewReused(photoToLoad) ){
                final Bitmap bmp = getBitmap(photoToLoad.url);
                memoryCache.put(photoToLoad.url, bmp);
                if( !imageViewReused(photoToLoad) ){
                    // The view's context is cast to Activity to reach its UI thread; any other
                    // context makes the cast fail.
                    final Activity activity = (Activity) photoToLoad.imageView.getContext();
                    activity.runOnUiThread(new BitmapDisplayTask(bmp, photoToLoad));
                }
            }
        }
    }

}
