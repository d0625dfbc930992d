/*
 * Downloads a file over HTTP into a disk LRU cache and reports progress, completion or failure
 * through a callback. init must run first: it picks a cache directory and opens the cache, and
 * until both succeed the public methods refuse work. enqueueDownload runs on one background thread
 * and answers straight from the cache when an entry for the URL's MD5 key exists. Otherwise it
 * calls downloadFile, which follows redirects, checks content type and size, streams the body into
 * a cache editor and resumes with a Range request after a ProtocolException. getCacheKey and
 * getCachedFile look entries up by that same MD5 key.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.duapps.ad.base.LogHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadHelper {

    private Context context;

    private static final String TAG = DownloadHelper.class.getSimpleName();
    /**
     * One worker thread, so queued downloads run one at a time in the order they were enqueued,
     * and their callbacks arrive on that thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Sent as User-Agent on every request; the static block takes the http.agent system property
     * and falls back to a fixed string when that is empty or unset.
     */
    private static final String userAgent;
    /**
     * Created when the class loads, but unusable until init has set both baseDir and cache.
     */
    private static DownloadHelper instance = new DownloadHelper();

    private String baseDir;
    private DiskLruCache cache;
    /**
     * Registered with the cache in init; its handler is empty, so trims trigger nothing here.
     */
    private DiskLruCache.TrimCallback trimCallback = new DiskLruCache.TrimCallback() {
        @Override
        public void onTrimSize(int trimSize) {
        }
    };

    /**
     * onError gets a String for setup failures and the thrown Exception otherwise; onCompletion's
     * exists is true for a cache hit, with the cached file's length as size, and false after a
     * fresh download, with the response length.
     */
    public interface DownloadCallback {

        void onError(Object err);

        void onCompletion(String url, String key, int size, boolean exists);

        void onProgress(String url, int percent);

    }


    /**
     * Gives 32 lowercase hex digits of the MD5 of the URL's bytes in the platform default charset;
     * without MD5 it falls back to String.hashCode in decimal, which may start with a minus sign.
     */
    static String md5(String url) {
        String key;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            key = bytesToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            key = String.valueOf(url.hashCode());
        }

        return key;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
            // byte 0x0a gives 0x10a, "10a", then "0a"; the mask first maps negative bytes to 0 to
            // 255.
            String hex = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Writes the body into value 0 of the cache entry for key. contentTypeWhiteList, when not
     * empty, must be a lowercase fragment of the Content-Type; apart from a missing editor, which
     * goes to onError, failures are thrown rather than reported.
     */
    private void downloadFile(URL url, String key, DownloadCallback callback, int minLength, String contentTypeWhiteList) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        DiskLruCache.Editor editor = null;

        try {
            editor = cache.edit(key);
            if (editor == null) {
                callback.onError("editor open fail, key is " + key);
                return;
            }
            out = editor.newOutputStream(0);
            // This state survives reconnects: start and contentSize carry the resume point and
            // full length into the next request, and the two counters cap redirects and
            // interruptions.
            boolean connected = false;
            int total = 0;
            int start = 0;
            int contentSize = 0;
            int prevProgress = 0;
            int redirectTime = 0;
            int interruptTime = 0;
            while (!connected) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setReadTimeout(600000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Pragma", "no-cache");
                // contentSize is set only after a successful response, so only a reconnect after
                // an interruption sends Range; after 30000 of 100000 bytes it asks for
                // bytes=30000-100000.
                if (contentSize > 0) {
                    String range = "bytes=" + start + "-" + contentSize;
                    LogHelper.i(TAG, "retryDownload :" + url + ", range config: " + range);
                    conn.setRequestProperty("Range", range);
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    // 301, 302, 303 and 307 reopen the connection at the Location header; any
                    // other code besides 200 and 206 ends the download.
                    if (code == HttpURLConnection.HTTP_MOVED_PERM
                            || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER
                            || code == 307
                            ) {
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        url = new URL(location);
                        redirectTime++;
                        // The tenth redirect throws, so at most nine are followed.
                        if (redirectTime >= 10) {
                            throw new RuntimeException("too many http jumps! " + url);
                        }
                        continue;
                    }
                    throw new RuntimeException("connect error, response code is " + code);
                }
                // The type is checked after the redirects, whose bodies are usually text.
                String contentType = conn.getHeaderField("Content-Type");
                if (TextUtils.isEmpty(contentType) || contentType.contains("text") || contentType.contains("json")) {
                    throw new RuntimeException("contentType is :" + contentType + ", obviously not a file, url is " + url);
                }
                // The whitelist is matched against the lowercased header but is not lowercased
                // itself; enqueueDownload passes "video", which matches types such as video/mp4.
                if (!TextUtils.isEmpty(contentTypeWhiteList) && !contentType.toLowerCase().contains(contentTypeWhiteList)) {
                    throw new RuntimeException("contentType is :" + contentType + ", didn't include " + contentTypeWhiteList + ", url is " + url);

                }
                // A server that ignores Range answers 200 with the whole body, so the bytes
                // written before the interruption are dropped and the body is written anew.
                if (code == HttpURLConnection.HTTP_OK && start > 0) {
                    out.close();
                    out = editor.newOutputStream(0);
                    start = 0;
                }

                try {
                    // The length comes only from the first successful response, since a 206 on
                    // resume reports just the remaining bytes.
                    if (contentSize <= 0) {
                        contentSize = conn.getContentLength();
                    }
                    LogHelper.d(TAG, "file size:" + contentSize);

                    // Bodies over 50 MiB are refused before reading; an unknown length of -1 fails
                    // the minLength check for any positive minLength, which also keeps the
                    // percentage below from dividing by zero.
                    if (contentSize > 50 * 1024 * 1024) {
                        throw new RuntimeException("file too large, size is :" + contentSize + ", url is " + url);
                    }
                    if (minLength > contentSize) {
                        throw new RuntimeException("file too small, size is :" + contentSize + ", url is " + url);
                    }

                    in = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    int size;
                    total = start;
                    try {
                        while ((size = in.read(buf)) > 0) {
                            out.write(buf, 0, size);
                            total += size;
                            // Widened to long because total * 100 overflows int above about 21 MB:
                            // 30000000 of 40000000 bytes gives 3000000000 / 40000000 = 75.
                            int progress = (int) (total * 100L / contentSize);
                            // A report goes out only when the percentage rises by at least one
                            // point; a log line only at multiples of ten.
                            if (progress - prevProgress >= 1 && callback != null) {
                                callback.onProgress(url.toString(), progress);
                                if (progress % 10 == 0) {
                                    LogHelper.d(TAG, "file download progress:" + progress + ",url:--->" + url.toString());
                                }
                                prevProgress = progress;
                            }

                        }
                    } catch (ProtocolException e) {
                        // resume from the bytes already written on the next connection
                        LogHelper.w(TAG, "download is interrupted by ProtocolException msg is :" + e.getMessage());
                        conn.disconnect();
                        closeQuietly(in);
                        // The next pass resumes from the bytes reached; the fourth interruption
                        // throws, so at most three resumes happen.
                        start = total;
                        interruptTime++;
                        if (interruptTime >= 4) {
                            throw new RuntimeException("too many interruption, to many retries!");
                        }
                        continue;
                    }
                    // 如果size最后不为0也没有小于0,则不会到这里.
                    out.flush();
                    // The body is flushed before commit so the committed value is complete;
                    // cache.flush then has the cache write out its state with the new entry.
                    editor.commit();
                    cache.flush();
                    LogHelper.d(TAG, "complete for " + url+"\n key--->"+key);
                    if (callback != null) {
                        callback.onCompletion(url.toString(), key, contentSize, false);

                    }
                    connected = true;

                } catch (Exception e) {
                    if (editor != null) {
                        editor.abort();
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure aborts the editor, so the key can be edited again, and leaves this
            // method as a RuntimeException wrapping the cause. From enqueueDownload it reaches
            // onError.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
            throw new RuntimeException("error in downloading :" + e.getClass().getName(), e);
        } finally {
            // Runs on every exit, including the early return for a null editor, so the connection
            // and both streams are released whether the download succeeded or not.
            if (conn != null) {
                conn.disconnect();
            }

            closeQuietly(in, out);

        }

    }

    private void closeQuietly(Closeable... closeable) {
        try {
            for (Closeable c : closeable) {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    static {
        String value = System.getProperty("http.agent");
        if (TextUtils.isEmpty(value)) {
            value = "dianxinosdxbs/3.2 (Linux; Android; Tapas OTA) Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18";
        }
        userAgent = value;
    }


    /**
     * True until init has both created the base directory and opened the cache.
     */
    private boolean isNotInitialized() {
        if (TextUtils.isEmpty(baseDir) || cache == null) {
            return true;
        }
        return false;
    }

    public static DownloadHelper getInstance(){
        return instance;
    }

    /**
     * Returns at once: without init it calls onError on the caller's thread; otherwise all
     * callbacks come from the executor thread.
     */
    public void enqueueDownload(final String urlStr, final DownloadCallback callback) {
        if (isNotInitialized()) {
            callback.onError("base dir empty");
            return;
        }
        LogHelper.i(TAG, "enqueue download -> " + urlStr);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String key = getCacheKey(urlStr);
                    if (!TextUtils.isEmpty(key)){
                        File cacheFile = getCachedFile(key);
                        if (cacheFile.exists()) {
                            // The cast to int fits because downloads are capped at 50 MiB.
                            callback.onCompletion(urlStr, key, (int)cacheFile.length(), true);
                            LogHelper.i(TAG, urlStr + "-> already downloaded, onCompletion invoked, key is " + key);
                            return;
                        }
                    }

                    URL url = new URL(urlStr);
                    key = md5(url.toString());
                    downloadFile(url, key, callback, 50000, "video");

                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * Returns the MD5 key only when the cache already holds an entry for it; null means not
     * initialized, not cached, or a lookup error.
     */
    public String getCacheKey(String url) {
        if (isNotInitialized()) {
            return null;
        }
        try {
            String key = md5(url);
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot != null) {
                return key;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns value 0 of the entry, the file downloadFile wrote; null for an empty key, a missing
     * entry, no init or a lookup error.
     */
    public File getCachedFile(String key) {
        if (isNotInitialized()) {
            return null;
        }
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }

            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot != null) {
                return snapshot.getFile(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void init(Context context,String dir){
        this.context = context;
        File cachePath = null;
        // The external app cache is tried on KitKat and later only while external storage is
        // mounted; if it is missing or not writable the internal cache dir is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                cachePath = context.getExternalCacheDir();
            } catch (Exception e) {
                LogHelper.w(TAG, "error ->" + e.getClass().getName() + " : " + e.getMessage());
            }
        }
        if (cachePath == null || !cachePath.canWrite()){
            cachePath = context.getCacheDir();
        }
        File baseDirFile = new File(cachePath, dir);
        // If the directory cannot be created baseDir stays unset, so the helper stays
        // uninitialized even when the cache opens.
        if (baseDirFile.exists() || baseDirFile.mkdirs()) {
            baseDir = baseDirFile.getAbsolutePath();
        } else {
            LogHelper.i(TAG, "ERROR: create base dir fail");
        }

        try {
            // Entries are written and read at value index 0 only; the size passed is 200 MiB.
            cache = DiskLruCache.open(baseDirFile, 1, 1, 1024 * 1024 * 200L);
            cache.setTrimCallback(trimCallback);
            if (cache == null) {
                LogHelper.i(TAG, "ERROR: create cache fail\nERROR: create cache fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
