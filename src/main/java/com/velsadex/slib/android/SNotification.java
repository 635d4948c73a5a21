/*
 * Builds and posts notifications, one id per instance, and chooses sound, vibration and importance
 * from the constructor flags. The ring/vibrate constructor takes a fresh id from a static counter.
 * The short constructor uses the fixed SERVICE_NOTIFICATION_ID, and only such an instance can
 * return a raw Notification through get. send and get both go through build, which on Oreo and
 * later registers a channel named after the id and on older versions sets legacy defaults. check
 * is separate: it asks the user to turn notifications on, and the user can stop it asking again.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;

    private static final String DESC = "来自示例团队的提示";

    /**
     * This field is public and mutable, so changing it also changes which instances get treats as
     * service instances.
     */
    public static int SERVICE_NOTIFICATION_ID = 999;

    /**
     * Each full-constructor instance uses up one value: the first gets 1000 and the second 1001,
     * so they never replace each other's notifications.
     */
    private static int sId = 1000;

    private Context mContext;
    private int mIconSmall;
    private int mIconLarge;
    private boolean mNeedRing;
    private boolean mNeedVib;
    private int mId;

    public SNotification(Context context, int iconSmall, int iconLarge, boolean ring, boolean vib) {
        this.mContext = context;
        this.mIconSmall = iconSmall;
        this.mIconLarge = iconLarge;
        this.mNeedRing = ring;
        this.mNeedVib = vib;
        this.mId = sId++;
    }

    /**
     * Every instance made this way posts under the same id, so each new notification replaces the
     * last and all of them share one channel.
     */
    public SNotification(Context context, int iconSmall, int iconLarge) {
        this.mContext = context;
        this.mIconSmall = iconSmall;
        this.mIconLarge = iconLarge;
        this.mNeedRing = false;
        this.mNeedVib = false;
        this.mId = SERVICE_NOTIFICATION_ID;
    }

    public void send(String title, String cont) {
        send(title, cont, null);
    }

    public void send(String title, String cont, Class<?> clz) {
        send(title, cont, null, clz);
    }

    /**
     * The custom views are set after build, so they replace the content view the builder produced
     * from the title and text.
     */
    public void send(String title, String cont, RemoteViews views, Class<?> clz) {
        if (mContext == null) return;

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }

        Notification notification = build(title, cont, clz);
        if (notification != null) {
            if (views != null) {
                notification.contentView = views;
            }
            notificationManager.notify(mId, notification);
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one under mId.
     */
    public void cancel() {
        if (mContext == null) return;

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }
        notificationManager.cancelAll();
    }

    /**
     * Returns true only when the prompt was opened. When notifications are already on, or the user
     * earlier chose the second button, it shows nothing and returns false.
     */
    public static boolean check(final SActivityBase activity) {
        boolean notificationsEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();

        if (!notificationsEnabled && SConfigsBase.needShowNotificationPermissionQuestion()) {
            SPromptWindow dialog = new SPromptWindow(activity);
            dialog.setupButtons(activity.getString(R.string.slib_enable_now), SPromptWindow.BUTTON_HIGHLIGHT,
                    activity.getString(R.string.slib_do_not_bother), SPromptWindow.BUTTON_DIMMED);
            dialog.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int opt) {
                    // The first button opens this app's system details page, where notifications
                    // can be enabled. The second button stores a setting that makes later calls
                    // skip the prompt.
                    if (opt == SPromptWindow.ANSWER_BUTTON1) {
                        // enable
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    } else if (opt == SPromptWindow.ANSWER_BUTTON2) {
                        // never ask again
                        SConfigsBase.setShowNotificationPermissionQuestion(false);
                    }
                }
            });

            dialog.open(SPromptWindow.TYPE_SIMPLE, activity.getString(R.string.slib_notification_require_msg), null);
            return true;
        }

        return false;
    }

    private Notification build(String title, String cont, Class<?> cls) {
        if (mContext == null) return null;

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return null;
        }
        NotificationCompat.Builder builder;

        if (SBuild.isOreo()) {
            // There is one channel per id, for example "channel_1000".
            String channelId = "channel_" + mId;
            NotificationChannel channel = null;
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Ring or vibration raises the channel to high importance. Without either,
            // notifications arrive quietly at low importance.
            if (mNeedVib || mNeedRing) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }

            channel = new NotificationChannel(channelId, mContext.getString(R.string.slib_notification), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (mNeedRing) {
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            channel.setDescription(DESC);
            // Lights follow the same ring-or-vibrate rule as importance.
            channel.enableLights(mNeedVib || mNeedRing);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(mNeedVib);

            if (mNeedVib) {
                // The pattern alternates wait and vibrate durations in milliseconds, starting with
                // a 100 ms wait.
                channel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});
            }

            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext);
            int defaults;
            // Before Oreo the flags map to builder defaults: both flags give DEFAULT_ALL, one flag
            // gives only sound or only vibration, and neither gives 0, which makes the
            // notification silent.
            if (mNeedRing && mNeedVib) {
                defaults = Notification.DEFAULT_ALL;
            } else if (mNeedRing) {
                defaults = Notification.DEFAULT_SOUND;
            } else if (mNeedVib) {
                defaults = Notification.DEFAULT_VIBRATE;
            } else {
                defaults = 0;
            }
            builder.setDefaults(defaults);
        }
        builder.setSmallIcon(mIconSmall);
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentTitle(title);
        builder.setContentText(cont);
        builder.setTicker(cont);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setWhen(System.currentTimeMillis());

        if (cls != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // This extra lets the opened activity tell a notification tap apart from other
            // launches.
            intent.putExtra("EXTRA_START_ACTIVITY_WAY", "START_BY_NOTIFICATION_CLICK");
            // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so notifications that
            // open the same class share one PendingIntent and the newest extras replace the older
            // ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    /**
     * Returns null for any instance not made with the short constructor.
     */
    public Notification get(String title, String cont, Class<?> cls) {
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }
        return build(title, cont, cls);
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }
}
