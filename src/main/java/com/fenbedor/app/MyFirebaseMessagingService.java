/*
 * Turns incoming push data messages into an on-screen alert. When a data payload carries a
 * "message" key, onMessageReceived bumps a counter and stores a pipe-joined summary in static
 * fields of MobileActivity, then calls generateNotification with the message text.
 * generateNotification wakes the screen for a few seconds and builds the notification with a
 * channel on Android O and later or a legacy builder below it. It always posts under the same id,
 * so a newer alert replaces the older one. The mWakeLock field links generateNotification to
 * onDestroy, which releases the lock if still held.
 */
package com.fenbedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static String TAG = "MyFirebaseMessagingService";
    /**
     * Overwritten by every generateNotification call, so onDestroy can only see and release the
     * most recently created lock.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Any failure yields null: a non-HTTPS URL fails the cast, and network errors are swallowed by
     * the catch. decodeStream also returns null when the bytes are not a decodable image.
     */
    public Bitmap getRemoteImage(final URL aURL) {
        try {
            final HttpsURLConnection conn = (HttpsURLConnection) aURL.openConnection();
            conn.connect();
            final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            final Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            return bm;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only messages with a "message" key update state and raise a notification; other data
            // payloads are just logged.
            if (data.get("message") != null) {
                try {
                    MobileActivity.messageCount++;
                    // Missing keys become the text "null" through string concatenation, e.g.
                    // {message: "Hi", i: "5"} gives "Hi|5|null|null|null".
                    MobileActivity.messageStr = data.get("message") +
                            "|" + data.get("i") +  "|" + data.get("k") +  "|" + data.get("t") +  "|" + data.get("v");

                    Log.d("PAMobile", "onMessageReceived: data=" + MobileActivity.messageStr);
                } catch (Exception e) {
                    Log.d("PAMobile", "onMessageReceived error:" + e);
                }

                // Sits outside the try, so the notification is still posted even if building the
                // summary string threw.
                generateNotification(data.get("message"));
            }
        }
    }

    /**
     * On O and later the channel is created with default importance only when it does not exist
     * yet. Below O there are no channels, so only the id string is returned.
     */
    private String getAlertChannelID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "com.youipcams.channel.alert";
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel(id);
            if (ch == null) {
                ch = new NotificationChannel(id, "Alert", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Alert Messsage");
                nm.createNotificationChannel(ch);
            }
            return id;
        }

        return "com.youipcams.channel.alert";
    }

    @SuppressWarnings("deprecation")
    private void generateNotification(String text) {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping it
        // from sleeping.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

        // The 5000 ms timeout makes the lock release itself after five seconds even if onDestroy
        // never runs.
        mWakeLock.acquire(5000);
        String app = getResources().getString(R.string.app_name);
        NotificationCompat.Builder mBuilder;
        Intent intent;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String pa_channel_id = "pa_channel_id";
            // The channel is created once and reused afterwards; Android keeps the user-visible
            // settings of an existing channel, so edits to importance or vibration below do not
            // reach devices that already have it.
            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(pa_channel_id);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(pa_channel_id, "pa_channel", importance);
                notificationChannel.setDescription("pa_first_channel");
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                // Vibration patterns alternate off and on durations in milliseconds, starting with
                // a wait of 100 ms.
                long[] vibrationPattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.setVibrationPattern(vibrationPattern);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, pa_channel_id);
            // Tapping the notification opens SplashScreen, which then routes to a new or an
            // existing main activity.
            intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier PendingIntent is
            // reused with its extras replaced rather than a new one being made.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent fullScreenBaseIntent = new Intent();
            fullScreenBaseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent fullScreenIntent = PendingIntent.getActivity(this, 0, fullScreenBaseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentTitle(app)
                    .setSmallIcon(R.mipmap.ic_noti)
                    .setContentText(text)
                    .setColor(getResources().getColor(R.color.notification))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setColorized(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(fullScreenIntent,true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        } else {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent fullScreenIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder = new NotificationCompat.Builder(this, "pa_channel_id")
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashScreen.class), PendingIntent.FLAG_CANCEL_CURRENT))
                    .setFullScreenIntent(fullScreenIntent, true)
                    .setContentTitle(app)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX);

            // Lollipop and later get the dedicated notification icon, accent color and large icon;
            // older versions fall back to the launcher icon as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.mipmap.ic_noti);
                mBuilder.setColor(getResources().getColor(R.color.notification));
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            } else {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
        }

        // The fixed id 0 means each new message replaces the previous notification instead of
        // stacking a new one.
        mNotificationManager.notify(0, mBuilder.build());
    }


    /**
     * Drops the most recent wake lock, if it is still held, when the service goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
