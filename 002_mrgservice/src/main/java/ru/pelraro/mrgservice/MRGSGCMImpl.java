/*
 * Turns an incoming remote message, given as a string map, into a local notification, and keeps
 * push state in the "pushNotifications" shared preferences. onMessageReceived records the
 * application context and passes the map to generateNotification. That method parses the JSON
 * "aps" entry for text, sound, badge and channel fields, and the optional JSON "params" entry for
 * icon overrides. It then hands the message to a registered delegate and, only while the app is
 * not active, posts a notification whose tap opens MRGSGCMActivity. The static helpers share that
 * preferences file: a tracked id is stored under "notificationId" while no app id is set and
 * queued for sending otherwise, and the push token lives under "pushToken".
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGCMImpl {

    private final Context mContext;

    /**
     * The context supplies resources, the package name and the notification service;
     * onMessageReceived also takes its application context from it.
     */
    MRGSGCMImpl(Context context) {
        this.mContext = context;
    }

    /**
     * The sender argument is not read; only the data map decides what is shown.
     */
    public void onMessageReceived(String from, Map<String,String> data) {
        // Set before anything else, because the static preference helpers below do nothing, or
        // return defaults, while no application context is set.
        MRGService.setAppContext(mContext.getApplicationContext());
        MRGSLog.v("Received new remote message");
        generateNotification(data);
    }

    /**
     * The steps run in a fixed order: parse aps and return early if it is missing or gives no map,
     * resolve the default icons, read the fields, build the tap intent, apply params overrides,
     * inform the delegate, then post only when the app is inactive.
     */
    void generateNotification(Map<String,String> msgBundle) {

        final String aps = msgBundle.get("aps");
        final String developerPayloadString = msgBundle.get("params");

        Set<String>keyset = msgBundle.keySet();

        MRGSLog.v("Keyset is: " + keyset);

        if (aps == null) {
            MRGSLog.v(String.format("Receive push notification with wrong format: %s. Skip it.", msgBundle));
            return;
        }

        MRGSMap msgInfo = MRGSJson.mapWithString(aps);
        if (msgInfo == null) {
            MRGSLog.v("Map with string " + aps + " returns null. Skip it." );
            return;
        }

        // This one id serves as the intent extra, the PendingIntent request code, the tracked id
        // and the notify id, so a repeated ref replaces the earlier notification. A missing or
        // non-numeric ref makes parseInt throw NumberFormatException.
        int notifId = Integer.parseInt(msgBundle.get("ref"));

        // getIdentifier returns 0 for an unknown name, and an unset name stays 0. The builder
        // further down then takes the application's icon, as a notification cannot be posted
        // without one.
        int icon = 0;
        if(MRGService.instance()._pushIcon != null) {
            icon = mContext.getResources().getIdentifier(MRGService.instance()._pushIcon, "drawable", mContext.getPackageName());
        }
        // Both icons start from the service-wide settings; a params payload below can replace them
        // for this message only.
        Bitmap largeIcon = null;
        if(MRGService.instance()._pushLargeIcon != null) {
            int largeIconId = mContext.getResources().getIdentifier(MRGService.instance()._pushLargeIcon, "drawable", mContext.getPackageName());
            largeIcon = BitmapFactory.decodeResource(mContext.getResources(), largeIconId);
        }
        // The application's display name is the fallback title, replaced only by a non-empty
        // string title from aps.
        String title = MRGSApplication.instance().getApplicationBundleDisplayName(mContext);
        long when = System.currentTimeMillis();

        Object subj = msgInfo.valueForKey("title");
        Object omsg = msgInfo.valueForKey("alert");
        Object osound = msgInfo.valueForKey("sound");
        Object badge = msgInfo.valueForKey("badge");

        Object ochannelId = msgInfo.valueForKey("channelid");
        Object ochannelName = msgInfo.valueForKey("channelname");
        Object ochannelGroupId = msgInfo.valueForKey("channelgroupid");
        Object ochannelGroupName = msgInfo.valueForKey("channelgroupname");

        // Absent aps fields stay null here and are filled in later where needed, for example the
        // channel fields on Android O and above.
        String sound = osound != null ? osound.toString() : null;
        String msg = omsg != null ? omsg.toString() : null;
        String channelId = ochannelId != null ? ochannelId.toString() : null;
        String channelName = ochannelName != null ? ochannelName.toString() : null;
        String channelGroupId = ochannelGroupId != null ? ochannelGroupId.toString() : null;
        String channelGroupName = ochannelGroupName != null ? ochannelGroupName.toString() : null;

        // If mapWithString gives null, params stays null and the icon overrides are skipped, but
        // the raw string still travels in the intent extra.
        MRGSMap params = null;
        if (developerPayloadString != null)
            params = MRGSJson.mapWithString(developerPayloadString);

        // set a title
        if ((subj instanceof String) && (!subj.equals(""))) {
            title = (String) subj;
        }

        Intent notificationIntent = new Intent(mContext, MRGSGCMActivity.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notifId);
        if(developerPayloadString != null){
            notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayloadString);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an MRGSGCMActivity already on top instead of stacking a
        // new one; that instance then gets the extras through onNewIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notifId as the request code gives each id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT makes a repeated id carry the newest extras. Example: two pushes
        // with ref 7 share one PendingIntent holding the second push's title and message.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        if (null != params) {
            // set an icon
            Object iconParam = params.valueForKey("icon");
            Object largeIconParam = params.valueForKey("largeIcon");

            // Any non-empty string replaces the default icon, even one whose name resolves to 0.
            if ((iconParam instanceof String) && (!iconParam.equals(""))) {
                icon = mContext.getResources().getIdentifier((String) iconParam, "drawable", mContext.getPackageName());
            }
            if((largeIconParam instanceof String) && (!largeIconParam.equals("")) ) {
                int largeIconId = mContext.getResources().getIdentifier((String) largeIconParam, "drawable", mContext.getPackageName());
                largeIcon = BitmapFactory.decodeResource(mContext.getResources(), largeIconId);
            }
        }


        // The receipt is tracked only when a delegate is registered; without one nothing is
        // tracked at this point.
        MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
        if(delegate != null) {
            trackNotificationReceive(notifId);
            MRGSMap developerPayload = new MRGSMap();

            // The delegate is called only when a params string arrived; if parsing throws or gives
            // null, it still gets an empty map.
            if (developerPayloadString != null) {
                try {
                    developerPayload = MRGSJson.mapWithString(developerPayloadString);
                    if (developerPayload == null) developerPayload = new MRGSMap();
                } catch (Exception e) {}

                delegate.receivedNotification(notifId, title, msg, developerPayload, false);
            }
        }

        // While the app is active, the delegate call above is the only delivery and nothing is
        // posted.
        if(!MRGService.instance()._isAppActive) {
            NotificationCompat.Builder builder;
            // From Android O a notification needs a channel: missing channel or group fields
            // default to fixed ids named "Default", and the id returned by
            // MRGSLocalPushService.getChannelId is the one the builder uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channelId == null) channelId = "MRGS_DEFAULT_CHANNEL";
                if (channelName == null) channelName = "Default";

                if (channelGroupId == null) channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
                if (channelGroupName == null) channelGroupName = "Default";

                channelId = MRGSLocalPushService.getChannelId(mContext,
                        channelId, channelName,
                        channelGroupId, channelGroupName);
                builder = new NotificationCompat.Builder(mContext, channelId);
            } else {
                builder = new NotificationCompat.Builder(mContext);
            }

            // BigTextStyle lets a long message expand beyond the collapsed single line, and
            // setAutoCancel removes the notification once it is tapped.
            builder.setContentTitle(title).setContentText(msg).setTicker(title).setWhen(when).setContentIntent(contentIntent)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));

            if (icon != 0) {
                builder.setSmallIcon(icon);
            } else {
                builder.setSmallIcon(mContext.getApplicationInfo().icon);
            }

            if(largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            // Only an Integer above zero sets the number; a badge parsed as another type, or 0,
            // leaves it unset.
            if ((badge instanceof Integer) && (((Integer) badge).intValue() > 0)) {
                builder.setNumber(((Integer) badge).intValue());
            }

            int defaults = 0;
            defaults |= Notification.DEFAULT_VIBRATE;

            if (sound != null) {
                if (sound.equals("default")) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else {
                    // for custom sound files
                    Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + sound);

                    builder.setSound(alarmSound);
                }
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }


            builder.setDefaults(defaults);

            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(notifId, builder.build());
        }
        else {
            MRGSLog.v("App is active. Server push will not be shown.");
        }

    }

    /**
     * Called at receipt time from generateNotification. With no app id yet, the id is saved to
     * preferences and overwrites any earlier pending id, so only the latest survives. Otherwise it
     * is queued for MRGSTransferManager as a clickPushNotification action with pushArtikulId.
     */
    public static void trackNotificationReceive(long notificationId)
    {
        if(TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSGCMImpl.savePendingNotificationAction(notificationId);
        }
        else {
            MRGSMap params2Send = new MRGSMap();
            params2Send.put("GET", new MRGSMap("action", "clickPushNotification"));
            params2Send.put("POST", new MRGSMap("pushArtikulId", Long.valueOf(notificationId)));
            MRGSTransferManager.addToSendingBuffer(params2Send);
        }
    }

    /**
     * This helper and the ones below all work on the preferences written by
     * savePendingNotificationAction and savePushToken. Without an application context they report
     * nothing pending, return 0 or an empty Optional, or silently skip the write.
     */
    public static boolean hasPendingNotificationAction()
    {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp =  MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            return sp.contains("notificationId");
        }
        return false;
    }

    /**
     * 0 is also returned when nothing is stored, so hasPendingNotificationAction is the only way
     * to tell an absent id from a stored 0.
     */
    public static long getPendingNotificationAction()
    {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp =  MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            return sp.getLong("notificationId", 0);
        }
        return 0;
    }

    public static void removePendingNotificationAction() {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("notificationId");
            editor.apply();
        }
    }

    private static void savePendingNotificationAction(long notificationId) {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp =  MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("notificationId", notificationId);
            // apply writes to disk in the background, but later reads of these preferences see the
            // new value at once.
            editor.apply();
        }
    }

    public static void savePushToken(String token) {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pushToken", token);
            editor.apply();
        }
    }

    public static void clearPushToken() {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("pushToken");
            editor.apply();
        }
    }

    /**
     * With a context but no stored token, the result holds an empty string rather than being
     * empty; Optional.empty comes only when no context is set.
     */
    public static Optional<String> getPushToken() {
        if(MRGService.getAppContext()!= null){
            SharedPreferences sp =  MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            return Optional.of(sp.getString("pushToken", ""));
        }

        return Optional.empty();
    }
}
