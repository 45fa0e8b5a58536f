/*
 * Lazily creates one Volley request queue and an image loader backed by a disk bitmap cache, and
 * stores both in static fields. getInstance must run before getRequestQueue, which throws
 * IllegalStateException until the constructor has filled the queue.
 */
package com.valraren.gamesdk.tracking;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valraren.gamesdk.core.DiskBitmapCache;

public class VolleyManager {
    private static VolleyManager instance;
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    private VolleyManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        // cacheSize and compressFormat are static fields set when the class loads, so they already
        // hold their values when this constructor runs, even though they are declared below it.
        imageLoader = new ImageLoader(requestQueue,
                new DiskBitmapCache(
                        context,
                        "photos",
                        cacheSize,
                        compressFormat));
    }

    /**
     * The first caller's context builds the queue; contexts passed later are ignored.
     */
    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleyManager.class) {
                if (instance == null) {
                    instance = new VolleyManager(context);
                }
            }
        }
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        if (requestQueue != null) {
            return requestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * Equals 10 × 1024 × 1024 and is passed to the disk cache as its size.
     */
    private static int cacheSize = 10485760;
    private static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
}
