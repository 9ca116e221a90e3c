/*
 * Keeps bitmaps by string key behind soft references in a synchronized map, so the runtime may
 * reclaim them under memory pressure; get returns null for an unknown key, a cleared reference or
 * a stored null.
 */
package tr.com.obbetec.invidyobabycam.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache
{
    private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>(50));

    public Bitmap get( final String id )
    {
        Bitmap bitmap;
        if( !cache.containsKey(id) ) {
            bitmap = null;           
        } else {
            final SoftReference<Bitmap> ref = cache.get(id);
            bitmap = ref.get();            
        }
        return bitmap;
    }

    public void put( final String id, final Bitmap bitmap )
    {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }
}
