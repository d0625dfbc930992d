package com.daldato.library.dxbase;

/**
 * Log switches of the base library: b turns error logs on, c turns debug logs on.
 */
public class DXBConfig {

    public static boolean b = true;

    public static boolean c = false;
}
