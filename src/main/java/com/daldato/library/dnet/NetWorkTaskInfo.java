package com.daldato.library.dnet;

import java.util.List;
import java.util.Map;

/**
 * What one request asks for and, in status, how it ended.
 */
public class NetWorkTaskInfo {
    /**
     * The task's resulting status: the HTTP status, or 495 when no status came.
     */
    public int status;
    /**
     * The caller's type, used as the traffic-stats tag.
     */
    public int type;
    /**
     * How long a downloaded file stays fresh, in ms.
     */
    public long expiredTime;
    /**
     * The url.
     */
    public final String url;
    /**
     * The file path, or null for a download into memory.
     */
    public final String storagePath;
    /**
     * The address actually fetched after a redirect; preferred over url once set.
     */
    public String redirectUrl;
    /**
     * User agent.
     */
    public String userAgent;
    /**
     * Names of the response headers wanted.
     */
    public List<String> responseHeaders;
    /**
     * Where the wanted response headers are copied.
     */
    public Map<String, List<String>> propertyList;
    /**
     * Request headers.
     */
    public Map<String, String> headers;
    /**
     * Whether a POST follows redirects.
     */
    public boolean followRedirects = true;

    /**
     * status and expiredTime start at 0. DownloadTask sets status to 495 before each run, and with
     * expiredTime at 0 a complete stored file is fetched again.
     */
    public NetWorkTaskInfo(String url) {
        this(url, null);
    }

    /**
     * responseHeaders and propertyList must both be set for any response header to be copied.
     */
    public NetWorkTaskInfo(String url, String storagePath) {
        this.url = url;
        this.storagePath = storagePath;
    }
}
