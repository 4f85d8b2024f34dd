/*
 * Singleton holding one Handler on the main looper; it tells whether the caller is on the main
 * thread and posts, delays or cancels runnables there.
 */
package com.velrerix.delivery.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * @desc 主线程工具
 */
public enum ThreadUtils {
    INSTANCE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isInMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runInMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runInMainDelay(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Cancels every pending post of this same Runnable instance, whether delayed or not.
     */
    public void removeRunnable(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }
}
