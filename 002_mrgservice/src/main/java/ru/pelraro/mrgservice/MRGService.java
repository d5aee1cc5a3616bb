package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The library's one instance. The game starts it once with its Context and its settings: "appId",
 * "pushIcon", "pushLargeIcon", "serverUrl" (the game's server) and "advertHost" (where advert files
 * are fetched from).
 */
public class MRGService {

    private static final MRGService _instance = new MRGService();
    private static Context _appContext;

    public String _pushIcon;
    public String _pushLargeIcon;
    public String _advertHost;
    String _serverUrl;
    /**
     * True while one of the game's activities is resumed.
     */
    public boolean _isAppActive;

    public static MRGService instance() {
        return _instance;
    }

    /**
     * A process that the push host starts without the game gets the push settings that the last
     * start kept.
     */
    public static void setAppContext(Context context) {
        _appContext = context;
        if (context != null && _instance._pushIcon == null) {
            SharedPreferences sp = getSharedPreferences("MRGService");
            _instance._pushIcon = sp.getString("pushIcon", null);
            _instance._pushLargeIcon = sp.getString("pushLargeIcon", null);
        }
    }

    public static Context getAppContext() {
        return _appContext;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return _appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void start(Context context, MRGSMap settings) {
        setAppContext(context.getApplicationContext());
        String appId = (String) settings.valueForKey("appId");
        MRGSApplication.instance().setAppId(appId);
        _instance._pushIcon = (String) settings.valueForKey("pushIcon");
        _instance._pushLargeIcon = (String) settings.valueForKey("pushLargeIcon");
        getSharedPreferences("MRGService").edit().putString("pushIcon", _instance._pushIcon)
                .putString("pushLargeIcon", _instance._pushLargeIcon).apply();
        _instance._serverUrl = (String) settings.valueForKey("serverUrl");
        _instance._advertHost = (String) settings.valueForKey("advertHost");
        ((Application) _appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { _instance._isAppActive = true; }
            public void onActivityPaused(Activity activity) { _instance._isAppActive = false; }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });

        // A notification tapped before an app id was known is sent now.
        if (!TextUtils.isEmpty(appId) && MRGSGCMImpl.hasPendingNotificationAction()) {
            MRGSGCMImpl.trackNotificationReceive(MRGSGCMImpl.getPendingNotificationAction());
            MRGSGCMImpl.removePendingNotificationAction();
        }
    }
}
