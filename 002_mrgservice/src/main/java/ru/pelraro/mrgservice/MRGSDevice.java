/*
 * Reports the display size in pixels from the resources of MRGService's app context, read afresh
 * on each call, so that context must be set before the first call.
 */
package ru.pelraro.mrgservice;

import android.util.DisplayMetrics;

public class MRGSDevice {

    private static final MRGSDevice _instance = new MRGSDevice();

    public static MRGSDevice instance() {
        return _instance;
    }

    public int getApplicationWidth() {
        return metrics().widthPixels;
    }

    public int getApplicationHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }
}
