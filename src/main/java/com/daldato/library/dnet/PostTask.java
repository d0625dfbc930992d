/*
 * Sends a byte array as an HTTP POST body on a connection opened by the base task, records the
 * response code and, when asked, selected response headers, then reads the response body into
 * memory. The status starts as a data-error code, so a failure before any response leaves that
 * code in taskInfo. onTaskEnd is reached after success and after an IOException alike, with
 * whatever body bytes were read by then.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.support.annotation.NonNull;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A POST of data; onTaskEnd carries the status in taskInfo.status and the response body.
 */
class PostTask extends NetworkTaskImpl {

    private final byte[] data;

    private final INetworkProgressListener listener;

    PostTask(@NonNull Context context, @NonNull byte[] data, @NonNull NetWorkTaskInfo taskInfo, @NonNull INetworkProgressListener listener) {
        super(context, taskInfo);
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected void execute() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Preset so that an IOException before getResponseCode leaves this error code as the
        // reported status.
        taskInfo.status = DownloadTask.STATUS_HTTP_DATA_ERROR;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(context, taskInfo, true);
            // The request stream is closed before the response code is read, which ends the
            // request body; a failure to close is only logged by silentlyClose.
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                DXFileUtils.silentlyClose(out);
            }
            taskInfo.status = conn.getResponseCode();
            // Headers are copied only when the task carries both a target map and a list of header
            // names; otherwise this step is skipped.
            if (taskInfo.responseHeaders != null && taskInfo.propertyList != null) {
                copyResponseHeaders(conn, taskInfo.responseHeaders, taskInfo.propertyList);
            }
            // Fills body with the response and reports progress to the listener.
            readBody(conn, body, 0, listener);
        } catch (IOException e) {
            if (DXBConfig.LOG_ENABLED) {
                DXBLOG.logE("post failed: " + taskInfo.url, e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs after the finally block has disconnected, so body may be empty or partial when the
        // exchange failed.
        listener.onTaskEnd(context, taskInfo, body.toByteArray());
    }
}
