/*
 * Base of the library's HTTP tasks, run on a worker thread. Construction hashes the task URL with
 * MD5 and opens that key's row in the "download_table" store, creating the row if needed.
 * openConnection builds an HttpURLConnection, through the system HTTP proxy when one is needed,
 * and sets timeouts, standard headers, caller headers and, for tasks with a storagePath,
 * conditional and Range headers from the stored row and resumeOffset. Subclasses put the request
 * logic in execute and can use copyResponseHeaders and readBody to collect response data. run
 * wraps execute with an optional wake lock and a traffic-stats tag, and always clears both.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBHashUtils;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXBNetworkState;
import com.daldato.library.dxbase.DXBTimeUtils;
import com.daldato.library.dxbase.DXBTrafficStatsUtils;
import com.daldato.library.dxbase.DXFileUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

abstract class NetworkTaskImpl implements Runnable{

    public static class InnerStatus {
    }

    /**
     * Carries an HTTP status code, plus an optional message, as a Throwable.
     */
    public static class HttpStatusException extends Throwable{

        private static final long serialVersionUID = 1L;

        // save response status code
        private int statusCode;

        private String message;

        public HttpStatusException(int statusCode) {
            super("Http status exception-" + statusCode);
            this.statusCode = statusCode;
        }

        public HttpStatusException(int statusCode, String message) {
            super("Http status exception-" + statusCode + " msg=" + message);
            this.statusCode = statusCode;
            this.message = message;
        }
        /**
         * Returns the message given to the two-argument constructor, or null when the one-argument
         * form was used.
         */
        public String getMsg() {
            if (message == null) {
                return null;
            }
            return message;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * This is an inner class rather than a static one, because getRademRetryTime uses the outer
     * task's random field.
     */
    public class RetryDownload extends Throwable {
        private static final long serialVersionUID = 1L;
        private String retryAfter = null;

        public RetryDownload() {
        }

        public RetryDownload(String retryAfterValue) {
            this.retryAfter = retryAfterValue;
        }

        /**
         * Turns the Retry-After value, taken as seconds, into a delay in milliseconds. A null or
         * non-numeric value gives 3000, and a negative one gives 0. Otherwise the value is clamped
         * to between 30 and 86400 seconds, and 0 to 30 random seconds are added to spread out
         * retries. For example, "10" becomes 30 and yields 30000 to 60000 ms. "100000" becomes
         * 86400 and yields up to 86430000 ms, which still fits in an int.
         */
        public int getRademRetryTime() {
            if (retryAfter == null) {
                return 3 * 1000;
            }
            try {
                if (DXBConfig.DEBUG_LOG_ENABLED) {
                    DXBLOG.logD("Retry-After :" + retryAfter);
                }
                int delay = Integer.parseInt(retryAfter);
                if (delay < 0) {
                    return 0;
                }
                if (delay < 30) {
                    delay = 30;
                } else if (delay > 24*3600) {
                    delay = 24*3600;
                }
                return (delay + random.nextInt(31)) * 1000;
            } catch (NumberFormatException e) {
                if (DXBConfig.LOG_ENABLED) {
                    DXBLOG.logE(e.getMessage(), e);
                }
            }
            return 3 * 1000;
        }
    }

    /**
     * random which help for getting a random retry time
     */
    private final Random random = new Random(SystemClock.uptimeMillis());

    /**
     * The context.
     */
    protected final Context context;

    /**
     * The info of download task.
     */
    protected final NetWorkTaskInfo taskInfo;

    /**
     * db helper for database operations
     */
    protected final INetworkStroage storage;

    /**
     * Resume download offset.
     */
    protected long resumeOffset = 0;

    /**
     * The store key is the MD5 of taskInfo.url, not of redirectUrl, so a redirected request still
     * reads and writes the row of the original URL.
     */
    NetworkTaskImpl(@NonNull Context context,@NonNull NetWorkTaskInfo taskInfo) {
        this.context = context;
        this.taskInfo = taskInfo;
        String key = DXBHashUtils.getStringMD5(this.taskInfo.url);
        storage = new NetworkProviderHelper(context,"download_table",key);
        // Guarantees the row exists, so later put calls on storage can update it.
        storage.initData(key);
    }

    /**
     * Formats a time in milliseconds as a GMT date string.
     *
     * @param time the time to be formatted.
     * @return a date string.
     */
    private String formatHttpDate(long time) {
        Date date = new Date(time);
        return DXBTimeUtils.formatDateToGMT(date);
    }

    /**
     * A URL with an empty host, such as a file URL with no authority, is rejected with
     * MalformedURLException before any connection is made.
     */
    private HttpURLConnection openUrlConnection(Context context ,String url) throws IOException {
        URL uri = new URL(url);
        if (TextUtils.isEmpty(uri.getHost())) {
            throw new MalformedURLException("Malformed URL: " + url);
        }

        if (DXBNetworkState.isNeedProxy()) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();

            // If the proxy settings are incomplete, the request skips the proxy and connects
            // directly.
            if (proxyHost != null && proxyPort != -1) { // Uses proxy
                try {
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(proxyHost, proxyPort));
                    return (HttpURLConnection) uri.openConnection(proxy);
                } catch (IllegalArgumentException e) {
                    if (DXBConfig.LOG_ENABLED) {
                        DXBLOG.logE("Unexpected exception: ", e);
                    }
                }
            }
        }
        return (HttpURLConnection) uri.openConnection();
    }

    /**
     * Sets both timeouts to 20 seconds and adds the default headers. Caller headers come after the
     * defaults and use addRequestProperty, so a caller key that is already set, such as "accept",
     * gains a second value instead of replacing the first.
     */
    private HttpURLConnection applyRequestOptions(HttpURLConnection httpUrlConnection,NetWorkTaskInfo taskInfo,boolean isPost)
            throws ProtocolException {
        // Set connection and read timeouts
        httpUrlConnection.setConnectTimeout(20000);
        httpUrlConnection.setReadTimeout(20000);
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setUseCaches(false);

        // There may be different user-agent settings in the outside at the
        // headers.
        if(!TextUtils.isEmpty(taskInfo.userAgent)) {
            httpUrlConnection.setRequestProperty("User-Agent", taskInfo.userAgent);
        }

        httpUrlConnection.setRequestProperty("accept", "*/*");
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Charset", "utf-8");
        httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");

        // Conditional and range headers are sent only for tasks with a storagePath, using the stored
        // ETag and last-modified time.
        if(taskInfo.storagePath != null) {
            String netEtag = storage.getString("het");
            // -1 is only the fallback when no tln value is stored. A fresh row holds 0, and both
            // values fail the time > 0 test below.
            long time = storage.getLong("tln",-1);
            if (!TextUtils.isEmpty(netEtag)) {
                httpUrlConnection.setRequestProperty("If-Match", netEtag);
            }

            // For example, a resumeOffset of 1024 sends "Range: bytes=1024-", asking for the rest
            // of the body from that byte.
            if (resumeOffset > 0) {
                // breakpoint-resume download
                httpUrlConnection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }
            if (time > 0) {
                httpUrlConnection.setRequestProperty("If-Modified-Since", formatHttpDate(time));
            }
        }
        if(taskInfo.headers != null) {
            Iterator<Map.Entry<String, String>> iter = taskInfo.headers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                httpUrlConnection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Only POST sets doOutput and the redirect policy from taskInfo.followRedirects. GET keeps
        // the connection's default redirect handling.
        if(isPost){
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setInstanceFollowRedirects(taskInfo.followRedirects);
        }else{
            httpUrlConnection.setRequestMethod("GET");
        }
        return httpUrlConnection;
    }

    /**
     * Only opens and configures the connection. Connecting and sending the request are left to the
     * caller.
     */
    protected HttpURLConnection openConnection(@NonNull Context context,@NonNull NetWorkTaskInfo taskInfo,boolean isPost) throws IOException {
        // redirectUrl takes precedence over url as the request URL when it is set.
        String url = taskInfo.redirectUrl != null ? taskInfo.redirectUrl : taskInfo.url;
        HttpURLConnection httpUrlConnection = openUrlConnection(context, url);
        return applyRequestOptions(httpUrlConnection,taskInfo,isPost);
    }

    /**
     * execute the task
     */
    protected abstract void execute();

    /**
     * Fills propertyList with those names from responseHeaders that the response actually carries.
     * Both arguments must be non-null, because the list is iterated and the map is cleared first.
     * Clearing it means entries from an earlier response never survive, even when the header map
     * is null.
     */
    protected void copyResponseHeaders(HttpURLConnection conn, List<String> responseHeaders,
                                       Map<String, List<String>> propertyList) {
        propertyList.clear();
        Map<String, List<String>> map = conn.getHeaderFields();

        if (map == null) {
            return;
        }

        for (String header : responseHeaders) {
            // On the oldest platforms the header map can hold a null key for the status line, so a
            // null name in the request list is skipped there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                    && header == null) { // we must exclude the case that header is null
                continue;
            }

            List<String> list = map.get(header);
            // When ETag is absent or empty, the value of Custom-ETag is used instead, but it is
            // still stored under the key "ETag".
            if ("ETag".equals(header)) { // to be compatible with ETag:XXX
                if (null == list || list.isEmpty()) {
                    list = map.get("Custom-ETag");
                    if (DXBConfig.DEBUG_LOG_ENABLED) {
                        DXBLOG.logD("null ETag, then get Custom-ETag");
                    }
                }
            }

            // Names with no value are left out, so a missing key in propertyList means the
            // response did not carry that header.
            if (list != null && !list.isEmpty()) {
                propertyList.put(header, list);
            }
        }
    }

    /**
     * Copies the response body, or the error body for a status of 400 and above, into out,
     * unzipping a gzip body and telling the listener the bytes complete so far, counted from
     * completeSize. A body cut short of its Content-Length throws EOFException.
     */
    protected long readBody(HttpURLConnection conn, OutputStream out, long completeSize,
                            INetworkProgressListener listener) throws IOException {
        // Checking getResponseCode here sends the request if it has not been sent yet. If the
        // chosen stream is null, completeSize comes back unchanged.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            return completeSize;
        }
        boolean gzip = "gzip".equalsIgnoreCase(conn.getContentEncoding());
        // For gzip bodies Content-Length counts compressed bytes, while count below counts
        // unzipped bytes, so the length check is disabled by using -1. A missing Content-Length
        // also gives -1.
        long expected = gzip ? -1 : conn.getContentLengthLong();
        long start = completeSize;
        try {
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                completeSize += count;
                // The listener gets the running total after each chunk of at most 8192 bytes, so
                // listener must not be null.
                listener.onUpdateProgress(context, taskInfo, completeSize);
            }
        } finally {
            DXFileUtils.silentlyClose(in);
        }
        // Only bytes from this call are compared, so resumed offsets work. For example, with
        // completeSize 1000 and Content-Length 500, a stream that ends after 300 bytes gives 1300
        // - 1000 = 300, which is less than 500, so EOFException is thrown.
        if (expected >= 0 && completeSize - start < expected) {
            throw new EOFException("connection lost after " + completeSize + " bytes");
        }
        return completeSize;
    }

    /**
     * Whether the path lies under the download cache, external storage or data directory.
     */
    protected boolean isInStorageDirectory(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        // Only the first run of slashes is collapsed, so "//data/app" becomes "/data/app" before
        // the prefix tests.
        String path = filePath.replaceFirst("/+", "/");

        if(path.startsWith(Environment.getDownloadCacheDirectory().toString())
                || path.startsWith(Environment.getExternalStorageDirectory().toString())
                || path.startsWith(Environment.getDataDirectory().toString())){
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        PowerManager.WakeLock wakelock = null;
        try {
            // Without the WAKE_LOCK permission the task still runs, just without keeping the CPU
            // awake.
            boolean wakeLock = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") ==
                PackageManager.PERMISSION_GRANTED;
            if (wakeLock) {
                wakelock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DXBNetwork_task_" + taskInfo.type);
                wakelock.acquire();
            }

            // Tags this thread's socket traffic with the task type. The finally block clears the
            // tag even if execute throws, because pooled looper threads are reused.
            DXBTrafficStatsUtils.setThreadStatsTag(taskInfo.type);
            execute();

        } finally {
            DXBTrafficStatsUtils.clearThreadStatsTag();
            if (wakelock != null) {
                wakelock.release();
            }
        }
    }
}
