package com.daldato.library.dxbase;

import java.io.Closeable;

public class DXFileUtils {

    /**
     * Closes a cursor, a database or a stream, ignoring null and any failure.
     */
    public static void silentlyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            if (DXBConfig.LOG_ENABLED) {
                DXBLOG.logE("close failed", e);
            }
        }
    }
}
