package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The library's log under LOG_TAG; vp is the verbose log of the advertising and payment parts.
 */
public class MRGSLog {

    public static final String LOG_TAG = "MRGService";

    public static void v(String text) {
        Log.v(LOG_TAG, text);
    }

    public static void vp(String text) {
        Log.v(LOG_TAG, text);
    }

    public static void d(String text) {
        Log.d(LOG_TAG, text);
    }

    public static void error(String text) {
        Log.e(LOG_TAG, text);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(LOG_TAG, caller.getClassName() + "." + caller.getMethodName());
    }
}
