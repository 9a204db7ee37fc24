/*
 * Logs each exception that no thread catches, then passes it on to the handler that was the
 * default when this object was built.
 */
package com.alradex.android;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 시스템내에서 발생되는 Uncaught Exception 을 가로채어 로그를 남긴 후 기본 핸들러에 전달
 */
public class AlradexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public AlradexUncaughtExceptionHandler(@NonNull Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AlradexLog.e(ex, "catch the uncaught exception.");
        // Forwarding keeps normal crash handling running after the log is written.
        defaultHandler.uncaughtException(thread, ex);
    }
}
