/*
 * Runs one GET, either into memory or into a file, and reports the outcome to the listener once,
 * through onTaskEnd. execute calls download, which first uses the stored length to decide whether
 * a file is discarded, resumed or still fresh, then follows redirects and handles each status.
 * readData copies the body and records the ETag and length that the next run relies on. A 503 or a
 * body cut off midway becomes a retry that reschedules this task, up to MAX_RETRIES times, with
 * the count kept per url in storage.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET into memory, or into the file taskInfo.storagePath with its state kept per url in storage:
 * the ETag (het), the Last-Modified time (tln), the full length (hcl) and the retries (rc).
 */
class DownloadTask extends NetworkTaskImpl implements IDownloadController {

    /**
     * The status of a transfer that got no HTTP status, as Android's download manager numbers it.
     */
    static final int STATUS_HTTP_DATA_ERROR = 495;

    /**
     * Each run opens at most MAX_REDIRECTS + 1 connections, i.e. six; a 412 also uses one up.
     */
    private static final int MAX_REDIRECTS = 5;

    private static final int MAX_RETRIES = 3;

    private final INetworkProgressListener listener;

    DownloadTask(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo, @NonNull INetworkProgressListener listener) {
        super(context, taskInfo);
        this.listener = listener;
    }

    @Override
    protected void execute() {
        byte[] data = null;
        // Preset so that an exception before any response still ends with 495.
        taskInfo.status = STATUS_HTTP_DATA_ERROR;
        try {
            data = download();
        } catch (RetryDownload e) {
            int retries = storage.getInt("rc", 0);
            if (retries < MAX_RETRIES) {
                storage.putInt("rc", retries + 1);
                // Runs again on this task's own thread; onTaskEnd waits for the last try.
                new Handler(Looper.myLooper()).postDelayed(this, e.getRademRetryTime());
                return;
            }
        } catch (HttpStatusException e) {
            taskInfo.status = e.getStatusCode();
        } catch (IOException e) {
            if (DXBConfig.LOG_ENABLED) {
                DXBLOG.logE("download failed: " + taskInfo.url, e);
            }
        }
        // Reset on every end, so the next run of this url starts with a fresh retry count. Once
        // the third retry has failed, the task ends here with null data and the last status, e.g.
        // 503 from a server still unavailable or 495 from a cut-off body.
        storage.putInt("rc", 0);
        listener.onTaskEnd(context, taskInfo, data);
    }

    private byte[] download() throws IOException, RetryDownload, HttpStatusException {
        File file = null;
        if (taskInfo.storagePath != null) {
            if (!isInStorageDirectory(taskInfo.storagePath)) {
                throw new IOException("not in a storage directory: " + taskInfo.storagePath);
            }
            file = new File(taskInfo.storagePath);
            String fullLength = storage.getString("hcl");
            // The stored full length decides. With hcl "1000", a 1000-byte file is whole, a
            // 600-byte file resumes at 600, and a missing file, an empty stored length or a
            // 1200-byte file starts from scratch.
            if (!file.exists() || TextUtils.isEmpty(fullLength)
                    || file.length() > Long.parseLong(fullLength)) {
                dropFile(file);
            } else if (file.length() < Long.parseLong(fullLength)) {
                resumeOffset = file.length();
            } else if (System.currentTimeMillis() - file.lastModified() < taskInfo.expiredTime) {
                // complete and still fresh
                taskInfo.status = HttpURLConnection.HTTP_OK;
                // A whole and fresh file ends with status 200 and no request; a whole but stale
                // one falls through to a new request.
                return null;
            }
        }

        for (int tries = 0; tries <= MAX_REDIRECTS; tries++) {
            HttpURLConnection conn = openConnection(context, taskInfo, false);
            try {
                int code = conn.getResponseCode();
                taskInfo.status = code;
                if (taskInfo.responseHeaders != null && taskInfo.propertyList != null) {
                    copyResponseHeaders(conn, taskInfo.responseHeaders, taskInfo.propertyList);
                }
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    // Only a 206 appends to the file; a 200 rewrites it from the start.
                    return readData(conn, file, code == HttpURLConnection.HTTP_PARTIAL);
                }
                if (file != null && code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // Touching the file makes it count as fresh for another expiredTime on the
                    // next run.
                    file.setLastModified(System.currentTimeMillis());
                    return null;
                }
                if (file != null && code == HttpURLConnection.HTTP_PRECON_FAILED) {
                    // the stored ETag no longer matches: start afresh
                    dropFile(file);
                    continue;
                }
                String location = conn.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    // Resolved against the address just fetched, so a relative Location works; the
                    // result is kept in redirectUrl for the next pass.
                    taskInfo.redirectUrl = new URL(conn.getURL(), location).toString();
                    continue;
                }
                if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // A 503 becomes a retry carrying the Retry-After header, which may be null.
                    throw new RetryDownload(conn.getHeaderField("Retry-After"));
                }
                throw new HttpStatusException(code, conn.getResponseMessage());
            } finally {
                conn.disconnect();
            }
        }
        // Reached only when every pass redirected or got 412; the status is that of the last
        // response.
        throw new HttpStatusException(taskInfo.status, "too many redirects");
    }

    private byte[] readData(HttpURLConnection conn, File file, boolean append) throws RetryDownload, IOException {
        if (!append) {
            // A 200 carries the whole body, so any earlier offset is dropped.
            resumeOffset = 0;
        }
        long length = conn.getContentLengthLong();
        if (file != null) {
            storage.putString("het", conn.getHeaderField("ETag"));
            // The full length is the resume offset plus this response's length: resuming at 600
            // with 400 more bytes stores 1000. An unknown length stores an empty string, so the
            // next run discards the file.
            storage.putString("hcl", length < 0 ? "" : String.valueOf(resumeOffset + length));
        }
        // contentLength is the length of this response, not the file's full length.
        listener.onTaskStart(context, taskInfo, length);

        OutputStream out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file, append);
        try {
            readBody(conn, out, resumeOffset, listener);
        } catch (IOException e) {
            // connection lost mid-body: what arrived stays, and the retry resumes after it
            taskInfo.status = STATUS_HTTP_DATA_ERROR;
            // The partial file leaves hcl above its length, so the retry resumes after it; a
            // memory download loses its partial bytes and starts over.
            throw new RetryDownload();
        } finally {
            DXFileUtils.silentlyClose(out);
        }
        if (file == null) {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
        // Replaced with the length actually written, so the file counts as whole next time even
        // when the body differed from Content-Length.
        storage.putString("hcl", String.valueOf(file.length()));
        storage.putLong("tln", conn.getLastModified());
        return null;
    }

    /**
     * Deletes the file and forgets its ETag, Last-Modified time and length.
     */
    private void dropFile(File file) {
        file.delete();
        storage.putString("het", "");
        storage.putLong("tln", 0);
        storage.putString("hcl", "");
        // resumeOffset is cleared too, so the next request starts from byte 0.
        resumeOffset = 0;
    }
}
