/*
 * Static, non-instantiable wrapper that forwards debug messages to Android's Log.d.
 */
package com.velrerix.delivery.common.utils;

import android.util.Log;

/**
 * @desc 日志工具
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
