/*
 * Makes sure a notification channel and its group exist on Android O and later, creating only what
 * is missing, and hands back the channel id to post notifications with.
 */
package ru.pelraro.mrgservice;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class MRGSLocalPushService {

    /**
     * Creates the channel group and the channel when they do not exist yet and returns the channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getChannelId(Context context, String channelId, String channelName, String groupId, String groupName) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The group is created first so that setGroup below refers to a group that already exists.
        if (nm.getNotificationChannelGroup(groupId) == null) {
            nm.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
        }
        // A channel that already exists is left unchanged, so the name and importance passed here
        // take effect only the first time.
        if (nm.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setGroup(groupId);
            nm.createNotificationChannel(channel);
        }
        return channelId;
    }
}
