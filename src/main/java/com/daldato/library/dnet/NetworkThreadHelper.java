/*
 * Runs network tasks on two long-lived looper threads, one "priority" and one "normal", held by a
 * lazily created singleton. Each commonGet or commonPost call builds a NetWorkTaskInfo from its
 * arguments, wraps it in a DownloadTask or PostTask, and posts it to one of the two handlers. Each
 * handler runs its tasks one after another in posting order, or after any given delay. The
 * int-returning commonPost is the only blocking call: it waits up to 60 seconds for the task's
 * onTaskEnd and returns the status recorded there.
 */
package com.daldato.library.dnet;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NetworkThreadHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NetworkThreadHelper instance;

    private final Handler priorityHandler;
    private final Handler normalHandler;

    private NetworkThreadHelper(){
         // Priority 9 is above the normal thread's 8, so priority tasks get the higher scheduling
         // weight.
         priorityHandler = createHandler("priority_thread",9);
         normalHandler = createHandler("normal_thread",8);
    }

    /**
     * getLooper blocks until the started thread has prepared its looper, so the returned Handler
     * is usable at once.
     */
    private Handler createHandler(String threadName,int threadPriority) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.setPriority(threadPriority);
        handlerThread.start();
        return new Handler(threadLooper(handlerThread));
    }

    private Looper threadLooper(HandlerThread handlerThread) {
        return handlerThread.getLooper();
    }

    /**
     * Tasks posted here run in order on the single normal thread, so a long task delays every task
     * queued after it.
     */
    private synchronized void postNormal(NetworkTaskImpl actionTask){
        normalHandler.post(actionTask);
    }

    private synchronized void postPriorityDelayed(NetworkTaskImpl actionTask, long delay){
        priorityHandler.postDelayed(actionTask,delay);
    }

    private synchronized void postNormalDelayed(NetworkTaskImpl actionTask, long delay){
        normalHandler.postDelayed(actionTask,delay);
    }

    public static NetworkThreadHelper getInstance(){
        // The first check avoids locking once the instance exists. The second, inside the lock,
        // stops two racing threads from each creating a pair of threads.
        if(instance == null){
            synchronized (NetworkThreadHelper.class){
                if(instance == null){
                    instance = new NetworkThreadHelper();
                }
            }
        }

        return instance;
    }

    public IDownloadController commonGet(@NonNull Context context,int type,@NonNull String url,@NonNull String userAgent,@NonNull INetworkProgressListener listener,boolean priority){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.type = type;
        info.userAgent = userAgent;
        NetworkTaskImpl impl = new DownloadTask(context,info,listener);
        // A priority task is posted with a delay of 0, which queues it like an immediate post but
        // on the separate priority thread.
        if(priority){
            postPriorityDelayed(impl,0);
        }else{
            postNormal(impl);
        }
        // The returned controller is the same task object that was just posted, so it can act on
        // the task while the task is queued or running.
        return (IDownloadController) impl;
    }

    /**
     * delayTime is in milliseconds and is applied on whichever thread priority selects.
     */
    public IDownloadController commonGet(@NonNull Context context, int type, @NonNull String url, @NonNull String userAgent,@NonNull String storagePath,long expired,@NonNull INetworkProgressListener listener,boolean priority,long delayTime){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url,storagePath);
        info.expiredTime = expired;
        info.type = type;
        info.userAgent = userAgent;
        NetworkTaskImpl impl = new DownloadTask(context,info,listener);
        if(priority){
            postPriorityDelayed(impl,delayTime);
        }else{
            postNormalDelayed(impl,delayTime);
        }
        return (IDownloadController) impl;
    }

    /**
     * Only the URL and type are set, so the request carries no User-Agent header and, with no
     * storagePath, no conditional or Range headers.
     */
    public void commonGet(@NonNull Context context,int type,@NonNull String url,@NonNull INetworkProgressListener listener){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.type = type;
        NetworkTaskImpl impl = new DownloadTask(context,info,listener);
        postNormal(impl);
    }

    public void commonGet(@NonNull Context context,int type,@NonNull String url,@NonNull String userAgent,@NonNull String storagePath,long expired,@NonNull INetworkProgressListener listener){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url,storagePath);
        info.expiredTime = expired;
        info.type = type;
        info.userAgent = userAgent;
        NetworkTaskImpl impl = new DownloadTask(context,info,listener);
        postNormal(impl);
    }

    public void commonGet(@NonNull Context context, int type, @NonNull String url,@Nullable List<String> responseHeaders, @Nullable Map<String,List<String>> propertyList,@Nullable Map<String,String> headers,@NonNull INetworkProgressListener listener){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.responseHeaders = responseHeaders;
        info.propertyList = propertyList;
        info.headers = headers;
        info.type = type;
        NetworkTaskImpl impl = new DownloadTask(context,info,listener);
        postNormal(impl);
    }

    /**
     * Blocks the calling thread. Calling it from the normal thread itself would stall until the
     * timeout, because the posted task cannot run until the caller returns.
     */
    public int commonPost(@NonNull Context context, int type, @NonNull String url, @NonNull byte[] data, @Nullable Map<String,String> headers, @NonNull String userAgent){
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.headers = headers;
        info.type = type;
        info.userAgent = userAgent;
        // Redirects are turned off, so a 3xx response is returned as the status instead of being
        // followed.
        info.followRedirects = false;
        // A one-element array lets the anonymous listener write a result that the waiting thread
        // can read. The latch's countDown and await order that write before the read.
        final int[] status = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        NetworkTaskImpl impl = new PostTask(context, data, info, new INetworkProgressListener() {

            @Override
            public void onUpdateProgress(@NonNull Context context,
                                          @NonNull NetWorkTaskInfo taskInfo, long completeSize) {

            }

            @Override
            public void onTaskStart(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo, long contentLength) {

            }

            @Override
            public void onTaskEnd(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo,
                                  @Nullable byte[] data) {
                // Records the status that the task left in taskInfo when it finished.
                status[0] = taskInfo.status;
                latch.countDown();
            }
        });
        postNormal(impl);
        try {
            // The return value of await is ignored. If 60 seconds pass without onTaskEnd,
            // status[0] is still its initial 0, and that is returned.
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption keeps the thread's interrupt flag and returns the fixed status 195.
            Thread.currentThread().interrupt();
            return 195;
        }

        return status[0];
    }

    /**
     * Non-blocking form: results reach the caller only through the given listener, and requested
     * response headers go into propertyList.
     */
    public void commonPost(@NonNull Context context, int type, @NonNull String url, @NonNull byte[] data,@Nullable List<String> responseHeaders, @Nullable Map<String,List<String>> propertyList,@Nullable Map<String,String> headers,@NonNull INetworkProgressListener listener) {
        NetWorkTaskInfo info = new NetWorkTaskInfo(url);
        info.responseHeaders = responseHeaders;
        info.propertyList = propertyList;
        info.headers = headers;
        info.type = type;
        NetworkTaskImpl impl = new PostTask(context,data,info,listener);
        postNormal(impl);
    }

    /**
     * Quits the looper of the thread passed in, dropping any messages still queued on it.
     */
    public synchronized void destroy(final HandlerThread handlerThread){
        threadLooper(handlerThread).quit();
    }

}
