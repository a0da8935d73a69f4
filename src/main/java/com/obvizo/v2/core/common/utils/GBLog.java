/*
 * Thin static wrappers that pass tag, message and optional throwable straight to android.util.Log
 * at verbose, info and error level.
 */
package com.obvizo.v2.core.common.utils;

import android.util.Log;

public class GBLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
