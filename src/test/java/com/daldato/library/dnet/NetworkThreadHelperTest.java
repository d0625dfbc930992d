/*
 * Exercises the network helper's GET and POST paths against a local server: GET into memory with
 * gzip and header selection, GET into a file with freshness, resume by Range and revalidation,
 * retries on 503, status 495 when no HTTP status is obtained, POST with and without a listener,
 * and the per-key storage behind downloads. File downloads go to f.bin under external storage, and
 * Result keeps the last callback values for await to poll.
 */
package com.daldato.library.dnet;

import static com.daldato.LocalServer.await;
import static com.daldato.LocalServer.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.daldato.LocalServer;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkThreadHelperTest {
    private static final byte[] DATA = new byte[1000];

    static {
        Arrays.fill(DATA, (byte) 'x');
        // The first 400 bytes are x and the rest y, so a resumed file with a misplaced tail would
        // not compare equal.
        Arrays.fill(DATA, 400, 1000, (byte) 'y');
    }

    private final NetworkThreadHelper helper = NetworkThreadHelper.getInstance();
    private Context context;
    private LocalServer server;
    private File file;

    /**
     * Only onTaskEnd sets info, which marks completion for await; data stays null for file
     * downloads.
     */
    static class Result implements INetworkProgressListener {
        volatile NetWorkTaskInfo info;
        volatile byte[] data;
        volatile long completeSize;

        @Override
        public void onTaskStart(Context context, NetWorkTaskInfo taskInfo, long contentLength) {
        }

        @Override
        public void onUpdateProgress(Context context, NetWorkTaskInfo taskInfo, long completeSize) {
            this.completeSize = completeSize;
        }

        @Override
        public void onTaskEnd(Context context, NetWorkTaskInfo taskInfo, byte[] data) {
            this.data = data;
            this.info = taskInfo;
        }
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer(0);
        file = new File(Environment.getExternalStorageDirectory(), "video/f.bin");
        file.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Result get(String path, long expired) throws InterruptedException {
        Result result = new Result();
        // A window of 60000 keeps a just-written file fresh, while 0 makes it stale at once.
        helper.commonGet(context, 1, server.url(path), "agent", file.getPath(), expired, result, false, 0);
        await(() -> result.info != null);
        return result;
    }

    private static void sendFile(HttpExchange exchange, int status, String etag, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("ETag", etag);
        // A fixed Last-Modified that the revalidation test expects back as If-Modified-Since.
        exchange.getResponseHeaders().set("Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT");
        send(exchange, status, "application/octet-stream", body);
    }

    @Test
    public void getIntoMemoryGivesBodyStatusAndHeaders() throws Exception {
        server.on("/mem", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(zipped)) {
                // Echoing the Ask header shows request headers were sent; gzipping the body checks
                // that it is decoded.
                out.write(("hello " + exchange.getRequestHeaders().getFirst("Ask")).getBytes());
            }
            exchange.getResponseHeaders().set("Reply", "pong");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            send(exchange, 200, "text/plain", zipped.toByteArray());
        });
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        Result result = new Result();
        helper.commonGet(context, 1, server.url("/mem"), Collections.singletonList("Reply"), headers,
                Collections.singletonMap("Ask", "ping"), result);
        await(() -> result.info != null);

        assertEquals(200, result.info.status);
        assertEquals("hello ping", new String(result.data));
        assertEquals(Collections.singletonList("pong"), headers.get("Reply"));
    }

    @Test
    public void getIntoFileWritesItThenKeepsItWhileFresh() throws Exception {
        server.on("/file", exchange -> sendFile(exchange, 200, "v1", DATA));

        Result result = get("/file", 60000);
        assertEquals(200, result.info.status);
        // File downloads deliver no bytes through the callback; progress ends at the full length.
        assertNull(result.data);
        assertEquals(DATA.length, result.completeSize);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        assertEquals(200, get("/file", 60000).info.status);
        // The second fetch falls inside the window, so no request is made.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void postWaitsForTheStatus() {
        server.on("/post", exchange -> send(exchange, 201, "text/plain", new byte[0]));

        // Without a listener the call blocks and returns the status.
        assertEquals(201, helper.commonPost(context, 1, server.url("/post"), "a=1".getBytes(), null, "agent"));
        assertEquals("POST /post a=1", server.requests.get(0));
    }

    @Test
    public void postWithListenerGivesStatusAndBody() throws Exception {
        server.on("/post", exchange -> send(exchange, 202, "text/plain", "ok".getBytes()));
        Result result = new Result();

        // With a listener the status and body arrive through onTaskEnd.
        helper.commonPost(context, 1, server.url("/post"), "b".getBytes(), null, null, null, result);
        await(() -> result.info != null);

        assertEquals(202, result.info.status);
        assertEquals("ok", new String(result.data));
    }

    @Test
    public void cutDownloadResumesWithRange() throws Exception {
        server.on("/cut", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                exchange.getResponseHeaders().set("ETag", "v1");
                // Announces 1000 bytes, sends 400 and then throws, so the connection breaks
                // mid-body.
                exchange.sendResponseHeaders(200, DATA.length);
                exchange.getResponseBody().write(DATA, 0, 400);
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            // The retry asks for the rest from byte 400, tied to the first response's ETag.
            assertEquals("bytes=400-", range);
            assertEquals("v1", exchange.getRequestHeaders().getFirst("If-Match"));
            sendFile(exchange, 206, "v1", Arrays.copyOfRange(DATA, 400, DATA.length));
        });

        assertEquals(206, get("/cut", 60000).info.status);
        // Two requests in all, and the file holds the whole body in order.
        assertEquals(2, server.requests.size());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void staleFileIsRevalidatedAndAChangedOneFetchedAfresh() throws Exception {
        byte[] changed = "changed".getBytes();
        server.on("/file", exchange -> {
            // First request: no If-Match, so v1 is sent. Second: If-Match with 2 logged, answered
            // 304. Third: If-Match again, answered 412. Fourth: no If-Match, the changed v2 body.
            String etag = exchange.getRequestHeaders().getFirst("If-Match");
            if (etag == null) {
                sendFile(exchange, 200, server.requests.size() == 1 ? "v1" : "v2",
                        server.requests.size() == 1 ? DATA : changed);
            } else if (server.requests.size() == 2) {
                assertEquals("Sun, 06 Nov 1994 08:49:37 GMT",
                        exchange.getRequestHeaders().getFirst("If-Modified-Since"));
                send(exchange, 304, "text/plain", new byte[0]);
            } else {
                send(exchange, 412, "text/plain", new byte[0]);
            }
        });
        get("/file", 0);
        // Backdates the file so a refreshed modification time can be seen after the 304.
        file.setLastModified(1000);

        // A 304 keeps the stored bytes and refreshes the file time.
        assertEquals(304, get("/file", 0).info.status);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertTrue(file.lastModified() > 1000);

        // The 412 leads to a fresh download, so the fourth request brings the changed body.
        assertEquals(200, get("/file", 0).info.status);
        assertEquals(4, server.requests.size());
        assertArrayEquals(changed, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unavailableIsRetriedThenGivenUp() throws Exception {
        server.on("/busy", exchange -> {
            exchange.getResponseHeaders().set("Retry-After", "-1");
            if (server.requests.size() == 1) {
                send(exchange, 503, "text/plain", new byte[0]);
            } else {
                sendFile(exchange, 200, "v1", DATA);
            }
        });
        // One 503 is retried once and then succeeds.
        assertEquals(200, get("/busy", 0).info.status);
        assertEquals(2, server.requests.size());

        server.on("/down", exchange -> send(exchange, 503, "text/plain", new byte[0]));
        Result result = new Result();
        helper.commonGet(context, 1, server.url("/down"), result);
        await(() -> result.info != null);
        assertEquals(503, result.info.status);
        // The shared log already held 2 requests from /busy, so /down was tried 4 times before its
        // 503 was reported.
        assertEquals(6, server.requests.size());
    }

    @Test
    public void noStatusGives495() throws Exception {
        String outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "outside.bin").getPath();
        Result refusedPath = new Result();
        // A target outside external storage is refused before any request, and no file is created.
        helper.commonGet(context, 1, server.url("/file"), "agent", outside, 0, refusedPath);
        await(() -> refusedPath.info != null);
        assertEquals(495, refusedPath.info.status);
        assertTrue(server.requests.isEmpty());
        assertFalse(new File(outside).exists());

        // With the server stopped the connection is refused, which also ends in 495.
        server.stop();
        Result refusedPort = new Result();
        helper.commonGet(context, 1, server.url("/file"), refusedPort);
        await(() -> refusedPort.info != null);
        assertEquals(495, refusedPort.info.status);
    }

    @Test
    public void storageAnswersDefaultsForAKeyWithoutRow() {
        // A key with no row answers the given defaults and null for strings, and put returns
        // false.
        NetworkProviderHelper storage = new NetworkProviderHelper(context, "download_table", "no-row");

        assertEquals(7, storage.getInt("rc", 7));
        assertEquals(-1, storage.getLong("tln", -1));
        assertNull(storage.getString("het"));
        assertFalse(storage.putInt("rc", 1));
    }
}
