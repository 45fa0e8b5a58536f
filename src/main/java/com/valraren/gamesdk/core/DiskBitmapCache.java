/*
 * Stores Volley image-loader bitmaps as compressed files in a DiskLruCache kept under the app's
 * cache directory. putBitmap and getBitmap both normalise the key the same way before using it, so
 * put and get hit the same entry. putBitmap compresses through writeBitmap and then flushes and
 * commits the edit, while getBitmap decodes the first stream of a snapshot.
 */
package com.valraren.gamesdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskBitmapCache implements ImageLoader.ImageCache {

    private DiskLruCache diskCache;
    /**
     * The JPEG and 70 defaults stay only when opening fails, in which case the cache is never
     * used.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 70;
    /**
     * Buffer size shared by both the compressed write stream and the decode read stream.
     */
    private static int bufferSize = 8 * 1024; // 8 K

    /**
     * If opening fails, diskCache stays null, and every later put is skipped and every get misses.
     * Quality is always 100 for this constructor, whatever format is passed.
     */
    public DiskBitmapCache(Context context, String uniqueName, int maxSize, Bitmap.CompressFormat compressFormat) {
        try {

            final String cachePath = context.getCacheDir().getPath();
            // The cache lives in cacheDir/uniqueName, and maxSize is passed straight to
            // DiskLruCache.
            diskCache = DiskLruCache.open(new File(cachePath + File.separator + uniqueName), maxSize);
            this.compressFormat = compressFormat;
            this.quality = 100;
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the result of compress, and the stream is closed in finally even if compress throws.
     */
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(), bufferSize);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    public final void putBitmap(String key, Bitmap bitmap) {

        DiskLruCache.Editor editor = null;
        if (diskCache == null) {
            return;
        }
        try {
            // The key is lowercased and each run of characters outside a-z, 0-9, _ and - is
            // removed, for example "Img/A-1.png" becomes "img/a-1png", so keys that differ only in
            // those characters share an entry. A null editor means no edit is possible now, and
            // the put is skipped.
            editor = diskCache.edit(key.toLowerCase().replaceAll("[^a-z0-9_-]{1,120}", ""));
            if (editor == null) {
                return;
            }

            if (writeBitmap(bitmap, editor)) {

                diskCache.flush();
                // commit the edit; a value whose write failed is dropped again
                if (editor.hasErrors) {
                    diskCache.completeEdit(editor, false);
                    diskCache.remove(editor.entry.key);
                } else {
                    diskCache.completeEdit(editor, true);
                }
                // The flag is set on both the success and the failure path of the commit.
                editor.committed = true;
            } else {

                // compress reported failure, so the edit is abandoned and no entry is written.
                editor.abort();
            }
        } catch (IOException e) {
            // Any IO error aborts the edit and ignores a second failure, so putBitmap never throws
            // IOException.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }

    }

    @Override
    public final Bitmap getBitmap(String key) {

        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        if (diskCache == null) {
            return null;
        }
        try {
            // Uses the same normalisation as putBitmap; any other key form would miss.
            snapshot = diskCache.get(key.toLowerCase().replaceAll("[^a-z0-9_-]{1,120}", ""));
            if (snapshot == null) {
                return null;
            }
            // Only the value at index 0 is read.
            final InputStream in = snapshot.streams[0];
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, bufferSize);
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        } finally {
            // The snapshot is closed on every path once reading is done.
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return bitmap;
    }

}
