package com.daldato.library.dnet;

import java.util.List;
import java.util.Map;

/**
 * What one request asks for and, in a, how it ended.
 */
public class NetWorkTaskInfo {
    /**
     * The task's resulting status: the HTTP status, or 495 when no status came.
     */
    public int a;
    /**
     * The caller's type, used as the traffic-stats tag.
     */
    public int b;
    /**
     * How long a downloaded file stays fresh, in ms.
     */
    public long c;
    /**
     * The url.
     */
    public final String e;
    /**
     * The file path, or null for a download into memory.
     */
    public final String f;
    /**
     * The address actually fetched after a redirect; preferred over e once set.
     */
    public String g;
    /**
     * User agent.
     */
    public String h;
    /**
     * Names of the response headers wanted.
     */
    public List<String> i;
    /**
     * Where the wanted response headers are copied.
     */
    public Map<String, List<String>> j;
    /**
     * Request headers.
     */
    public Map<String, String> k;
    /**
     * Whether a POST follows redirects.
     */
    public boolean l = true;

    public NetWorkTaskInfo(String url) {
        this(url, null);
    }

    public NetWorkTaskInfo(String url, String storagePath) {
        this.e = url;
        this.f = storagePath;
    }
}
