/*
 * Tests DiskBitmapCache against Robolectric's app cache directory: a bitmap's round trip, how keys
 * are matched, a folder that cannot be created, and eviction by total size. Each test builds its
 * own cache with a folder name, a byte limit and PNG format. The eviction test first writes one
 * entry through a probe cache to measure its file size, then derives its limit from that size.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskBitmapCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Same size and one colour give the same PNG bytes, so every 20 by 20 entry has the same
        // file size, which the eviction test relies on.
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void putThenGetGivesTheBitmapBackUnderTheSameKey() {
        DiskBitmapCache cache = new DiskBitmapCache(context, "images", 1024 * 1024, Bitmap.CompressFormat.PNG);
        cache.putBitmap("http://cdn.example/Avatar/100001.png", bitmap(40, 30));

        Bitmap back = cache.getBitmap("http://cdn.example/Avatar/100001.png");
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        // case and punctuation do not tell keys apart
        assertNotNull(cache.getBitmap("HTTPcdnexampleavatar100001png"));
        assertNull(cache.getBitmap("http://cdn.example/Avatar/100002.png"));
    }

    @Test
    public void aCacheWhoseFolderCannotBeMadeMissesInsteadOfThrowing() throws Exception {
        // a file stands where the folder would go
        new File(context.getCacheDir(), "taken").createNewFile();
        DiskBitmapCache cache = new DiskBitmapCache(context, "taken", 1024 * 1024, Bitmap.CompressFormat.PNG);
        cache.putBitmap("a", bitmap(20, 20));
        // Both calls must survive the failed folder: put does not throw and get finds nothing.
        assertNull(cache.getBitmap("a"));
    }

    @Test
    public void theLeastRecentlyUsedEntryGoesPastMaxSize() {
        new DiskBitmapCache(context, "probe", 1024 * 1024, Bitmap.CompressFormat.PNG).putBitmap("a", bitmap(20, 20));
        // The file named a under the probe folder shows a plain key is stored as that file name.
        int entrySize = (int) new File(context.getCacheDir(), "probe/a").length();

        // room for two entries, not three
        DiskBitmapCache cache = new DiskBitmapCache(context, "lru", entrySize * 5 / 2, Bitmap.CompressFormat.PNG);
        cache.putBitmap("a", bitmap(20, 20));
        cache.putBitmap("b", bitmap(20, 20));
        // Reading a makes b the least recently used, so adding c must evict b rather than a.
        assertNotNull(cache.getBitmap("a"));
        cache.putBitmap("c", bitmap(20, 20));

        assertNull(cache.getBitmap("b"));
        assertNotNull(cache.getBitmap("a"));
        assertNotNull(cache.getBitmap("c"));
    }
}
