/*
 * Tests the video download helper and its disk LRU cache against a local server. A video body is
 * downloaded once, cached under a key for its URL and found again; text or small bodies are
 * refused and leave no key; a redirect is followed; and the cache keeps committed entries across
 * reopening and trims the least recently used one past its size limit. The helper is a shared
 * singleton, initialised on a "videos" directory in each setUp.
 */
package com.daldato.dl.utils;

import static com.daldato.LocalServer.await;
import static com.daldato.LocalServer.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daldato.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    /**
     * 60000 zero bytes, large enough to be accepted, unlike the 1000-byte /small.mp4 body.
     */
    private static final byte[] VIDEO = new byte[60000];
    private final DownloadHelper helper = DownloadHelper.getInstance();
    private Context context;
    private LocalServer server;
    /**
     * Read by the server thread; a test flips it to turn /page into a video response.
     */
    private volatile String pageType = "text/html";

    /**
     * done is set by both error and completion, so download() can wait on either outcome.
     */
    static class Callback implements DownloadHelper.DownloadCallback {
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        volatile boolean done;
        volatile Object error;
        volatile String key;
        volatile int size;
        volatile boolean exists;

        public void onError(Object err) {
            error = err;
            done = true;
        }

        public void onCompletion(String url, String key, int size, boolean exists) {
            this.key = key;
            this.size = size;
            this.exists = exists;
            done = true;
        }

        public void onProgress(String url, int percent) {
            progress.add(percent);
        }
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer(0);
        server.on("/video.mp4", exchange -> send(exchange, 200, "video/mp4", VIDEO));
        server.on("/page", exchange -> send(exchange, 200, pageType, VIDEO));
        server.on("/small.mp4", exchange -> send(exchange, 200, "video/mp4", new byte[1000]));
        helper.init(context, "videos");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Callback download(String path) throws InterruptedException {
        Callback callback = new Callback();
        helper.enqueueDownload(server.url(path), callback);
        await(() -> callback.done);
        return callback;
    }

    /**
     * Writes size zero bytes into value 0 of a new entry and commits it.
     */
    private static void put(DiskLruCache cache, String key, int size) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[size]);
        }
        editor.commit();
    }

    @Test
    public void videoIsDownloadedOnceAndFoundInTheCache() throws Exception {
        Callback first = download("/video.mp4");
        assertNull(first.error);
        assertEquals(VIDEO.length, first.size);
        // false here means the body came from the network, not the cache.
        assertFalse(first.exists);
        assertTrue(first.progress.contains(100));

        String key = helper.getCacheKey(server.url("/video.mp4"));
        assertEquals(first.key, key);
        assertArrayEquals(VIDEO, Files.readAllBytes(helper.getCachedFile(key).toPath()));

        // The second call is answered from the cache, so the server still logged one request.
        assertTrue(download("/video.mp4").exists);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void textOrSmallBodiesAreNotCached() throws Exception {
        for (String path : new String[] {"/page", "/small.mp4"}) {
            assertNotNull(download(path).error);
            // A refused URL leaves no cache key behind.
            assertNull(helper.getCacheKey(server.url(path)));
        }
        // a failed URL is free to download once it serves a video
        pageType = "video/mp4";
        assertNull(download("/page").error);
    }

    @Test
    public void redirectWithATextBodyIsFollowed() throws Exception {
        // A 302 with a text body whose Location points at the video.
        server.on("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("/video.mp4"));
            send(exchange, 302, "text/html", new byte[0]);
        });
        // as with a redirect between http and https, which the connection leaves to its caller
        HttpURLConnection.setFollowRedirects(false);
        try {
            Callback callback = download("/moved");
            assertNull(callback.error);
            assertEquals(VIDEO.length, callback.size);
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void committedEntriesAreFoundAgainAfterReopening() throws Exception {
        File dir = new File(context.getCacheDir(), "lru");
        // The second argument versions the cache: reopening with 2 finds nothing. The last
        // argument is the size limit in bytes.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 1000);
        put(cache, "kept", 10);
        DiskLruCache.Editor aborted = cache.edit("aborted");
        // An editor still open on a key makes a second edit return null; aborting it leaves
        // nothing readable.
        aborted.newOutputStream(0).close();
        assertNull(cache.edit("aborted"));
        aborted.abort();
        assertNull(cache.get("aborted"));
        // Flushing lets a fresh open of the same directory find the committed entry.
        cache.flush();

        assertEquals(10, DiskLruCache.open(dir, 1, 1, 1000).get("kept").getFile(0).length());
        assertNull(DiskLruCache.open(dir, 2, 1, 1000).get("kept"));
    }

    @Test
    public void leastRecentlyUsedEntryIsTrimmed() throws Exception {
        // A limit of 100 bytes: three 40-byte entries make 120, so one must go.
        DiskLruCache cache = DiskLruCache.open(new File(context.getCacheDir(), "lru"), 1, 1, 100);
        List<Integer> trimmed = new CopyOnWriteArrayList<Integer>();
        cache.setTrimCallback(trimmed::add);
        put(cache, "a", 40);
        put(cache, "b", 40);
        // Reading a makes b the least recently used entry.
        cache.get("a");
        put(cache, "c", 40);

        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        // The trim callback gets the size of each removed entry, here only the 40 bytes of b.
        assertEquals(List.of(40), trimmed);
    }
}
