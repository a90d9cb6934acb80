/*
 * Covers MyFirebaseMessagingService and SplashScreen. A push that carries a "message" is stored in
 * MobileActivity's static message string and count, takes a wake lock, and posts a notification
 * whose tap opens SplashScreen. SplashScreen either starts Main or re-sends the running Main's own
 * intent. The remote-image test feeds the service a URL whose HTTPS connection returns the
 * launcher icon's bytes without touching the network.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** The push service and the splash screen that a notification tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The path is relative, so it resolves only when the run starts from the project folder.
     */
    private static final File ICON = new File("src/main/res/mipmap/ic_launcher.png");
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // With me cleared, no Main counts as running unless a test starts one, and that decides
        // which path SplashScreen takes.
        MobileActivity.me = null;
        MobileActivity.messageCount = 0;
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushStoresTheMessageAndNotifies() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Motion detected");
        data.put("i", "3");
        // Only message and i are sent, so k, t and v show as "null" in the joined string.
        service.onMessageReceived(new RemoteMessage("sender", data));

        assertEquals(1, MobileActivity.getMessageCount(false));
        assertEquals("Motion detected|3|null|null|null", MobileActivity.getMessageStr());
        // The wake lock is still held right after the push arrives. It is released once the main
        // looper has run for six seconds.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The notification gets id 0 on the "pa_channel_id" channel, is titled with the app name
        // and shows the message text.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("pa_channel_id", notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion detected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(wakeLock.isHeld());
        service.onDestroy();
    }

    @Test
    public void pushWithoutMessagePostsNothing() {
        Map<String, String> data = new HashMap<>();
        // A push without a message is neither counted nor shown.
        data.put("i", "3");
        service.onMessageReceived(new RemoteMessage("sender", data));

        assertEquals(0, MobileActivity.getMessageCount(false));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void splashStartsMainWhenNoneRuns() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Splash sets exactly one content view and starts Main at once, but finishes only after
        // the main looper has run for a second.
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRelaunchesTheRunningApp() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                new Intent().putExtra("message", "Door opened")).setup();
        // Main's own launch already counted the message. Zeroing it here shows that the count of
        // one below comes from the relaunch.
        MobileActivity.messageCount = 0;

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent relaunch = shadowOf(splash).getNextStartedActivity();
        // With Main running, splash re-sends the very Intent object that Main holds, so the
        // original extras come back.
        assertSame(main.get().getIntent(), relaunch);
        // Delivering that intent through onNewIntent stores the message again: a count of one and
        // "Door opened" with the other four fields null.
        main.pause().newIntent(relaunch).resume();
        assertEquals(1, MobileActivity.getMessageCount(false));
        assertEquals("Door opened|null|null|null|null", MobileActivity.getMessageStr());
    }

    @Test
    public void remoteImageComesOnlyOverHttps() throws Exception {
        byte[] png = Files.readAllBytes(ICON.toPath());
        // This handler's connection does nothing in connect and serves the icon bytes from
        // getInputStream. The certificate and cipher methods are required by the abstract class,
        // and their null answers are never read here.
        URL https = new URL("https", "images.example", 443, "/icon.png", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpsURLConnection(url) {
                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(png);
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }

                    @Override
                    public String getCipherSuite() {
                        return null;
                    }

                    @Override
                    public Certificate[] getLocalCertificates() {
                        return null;
                    }

                    @Override
                    public Certificate[] getServerCertificates() {
                        return null;
                    }
                };
            }
        });
        // An https URL yields a decoded image, while a file: URL to the same bytes yields null.
        assertNotNull(service.getRemoteImage(https));
        assertNull(service.getRemoteImage(ICON.toURI().toURL()));
    }
}
