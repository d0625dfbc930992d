package com.daldato.library.dxbase;

/**
 * Log switches of the base library: LOG_ENABLED turns its logs on, DEBUG_LOG_ENABLED adds the
 * per-request debug logs.
 */
public class DXBConfig {

    /**
     * Not final, so logging can be switched while the app runs.
     */
    public static boolean LOG_ENABLED = true;

    public static boolean DEBUG_LOG_ENABLED = false;
}
