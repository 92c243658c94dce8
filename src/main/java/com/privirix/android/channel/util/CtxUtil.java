/*
 * Holds the application context in a static field for code that has no context of its own. init
 * must run before getAppContext or getAppPackageName is used.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context, set once the application is attached, and the UI thread.
 */
public final class CtxUtil {
    private static Context sAppContext;

    private CtxUtil() {

    }

    public static void init(Context app) {
        sAppContext = app;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static String getAppPackageName() {
        return sAppContext.getPackageName();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void runOnUIThread(Runnable runnable) {
        // Always posts, even when already on the UI thread, so the runnable runs later rather than
        // inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
