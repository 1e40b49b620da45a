package com.netease.ntunisdk.unifix.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Status-bar prompt that an update is ready. Patch and so-fix prompts share one notification id,
 * so a later one replaces an earlier one.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 0x5546;

    /**
     * API 26+ only; callers check the level.
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void showNotification(Context context, String channelId, String title, String content, int icon, long when) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
