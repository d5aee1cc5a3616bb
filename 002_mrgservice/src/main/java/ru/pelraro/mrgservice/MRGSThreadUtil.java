package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MRGSThreadUtil {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The library's one background thread, shared by file loading and sending.
     */
    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
