package com.daldato.library.dnet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Called on the task's thread; onTaskEnd always comes last, with the status in taskInfo.status.
 */
public interface INetworkProgressListener {

    /**
     * contentLength is -1 when unknown. On a resumed download it counts only the remaining bytes.
     * A failed run may end without this call.
     */
    void onTaskStart(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo, long contentLength);

    void onUpdateProgress(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo, long completeSize);

    /**
     * data is the response body, or null for a download into a file.
     */
    void onTaskEnd(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo, @Nullable byte[] data);
}
