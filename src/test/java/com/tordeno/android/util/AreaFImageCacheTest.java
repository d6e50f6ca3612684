/*
 * Tests CacheManager's image cache against the club server. The picture is fetched once; then the
 * server copy is removed to show that a second request is served from disk, not kept waiting in
 * ongoingOperations. Finally a copy dated 25 hours earlier is written into the disk cache, which
 * makes the next request fetch again. The private ongoingOperations and cache fields are read by
 * reflection on the shared CacheManager object.
 */
package com.tordeno.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;
import cz.fhucho.android.util.SimpleDiskCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J31: a picture is fetched once from its URL, then served from the disk cache until it is a day old. */
@RunWith(AppTestRunner.class)
public class AreaFImageCacheTest {

    @Test
    public void imageIsFetchedOnceAndKeptForADay() throws Exception {
        // Lets the app's startup requests finish first.
        AppTestSupport.settle();
        String url = ClubServer.baseUrl() + "files/proshop.png?cache-test";
        byte[] png;
        try (InputStream in = new URL(url).openStream()) {
            // Keeps the raw bytes so they can be written back into the cache later with an older
            // date.
            png = in.readAllBytes();
        }
        ImageView first = show(url);
        AppTestSupport.runUntil(() -> first.getDrawable() != null);
        assertNotNull(bitmap(first));

        synchronized (ClubServer.state()) {
            ClubServer.state().getJSONObject("files").remove("proshop.png"); // the server no longer has it
        }
        ImageView second = show(url);
        assertNotNull("served from disk at once", bitmap(second));
        Field waiting = CacheManager.class.getDeclaredField("ongoingOperations");
        waiting.setAccessible(true);
        // If the second view were still in ongoingOperations, the image would have come through a
        // pending load rather than straight from disk.
        assertFalse("nor kept waiting", ((Map<?, ?>) waiting.get(CacheManager.getServiceObject(RuntimeEnvironment.getApplication()))).containsKey(second));

        // the copy on disk was saved 25 hours ago
        Field cache = CacheManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        String saved = String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L);
        ((SimpleDiskCache) cache.get(CacheManager.getServiceObject(RuntimeEnvironment.getApplication())))
                .put(String.valueOf(url.hashCode()), new ByteArrayInputStream(png), Collections.<String, Serializable>singletonMap("date", saved));
        ImageView third = show(url);
        AppTestSupport.runUntil(() -> third.getDrawable() != null);
        // runUntil waits for any drawable; a null bitmap here means the view received a
        // BitmapDrawable with no bitmap after the failed refetch.
        assertNull("a day-old copy is fetched again (and the server now has none)", bitmap(third));
    }

    private static ImageView show(String url) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        CacheManager.getServiceObject(RuntimeEnvironment.getApplication()).getImage(url, view);
        return view;
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes any drawable set by the cache is a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
