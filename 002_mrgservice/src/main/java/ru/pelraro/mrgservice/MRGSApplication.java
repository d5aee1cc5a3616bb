/*
 * Keeps the app id in one shared instance. Only code in this package can set it, and getAppId
 * returns null until then. The display name is read from the package manager on each call.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

public class MRGSApplication {

    private static final MRGSApplication _instance = new MRGSApplication();
    private String _appId;

    public static MRGSApplication instance() {
        return _instance;
    }

    public String getAppId() {
        return _appId;
    }

    void setAppId(String appId) {
        _appId = appId;
    }

    /**
     * The application's label.
     */
    public String getApplicationBundleDisplayName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
