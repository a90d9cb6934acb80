/*
 * Exercises the static bridge that MobileActivity exposes to the engine, with a Main set up before
 * each test as the activity those static calls act on. Calls that reach native code are caught by
 * ShadowMobileActivity, so tests read its events list. Platform services such as Wi-Fi,
 * connectivity, the package manager, the content resolver and the activity manager are shaped
 * through Robolectric shadows before the bridge is called. The started intents, dialogs and
 * inserts are then checked.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.fenbedor.engine.ShadowMobileActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDL;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main activity's bridge: what the engine calls on MobileActivity. */
@RunWith(RobolectricTestRunner.class)
public class MobileActivityTest {
    private Main main;

    @Before
    public void startMain() {
        // These statics outlive a test in the same JVM. Resetting them before Main is built keeps
        // counts, tokens, the ADM flag and recorded events from leaking between tests.
        MobileActivity.messageCount = 0;
        MobileActivity.regId = "";
        MobileActivity.admAvailable = false;
        ShadowMobileActivity.events.clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void launchStoresTheMessage() {
        // Only i and v are set; k and t are left out. The stored string joins message, i, k, t and
        // v with "|" in that order, and missing extras appear as "null", giving
        // "Motion|3|null|null|9".
        Intent intent = new Intent().putExtra("message", "Motion").putExtra("i", "3").putExtra("v", "9");
        // Only create() runs, which is already enough to store the message, hide the action bar,
        // keep the screen on and set up SDL.
        Main launched = Robolectric.buildActivity(Main.class, intent).create().get();

        assertFalse(launched.getActionBar().isShowing());
        assertTrue((launched.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(SDL.isSetUp);
        assertEquals("Motion|3|null|null|9", MobileActivity.getMessageStr());
        // A single launch that carries a message counts as one.
        assertEquals(1, MobileActivity.getMessageCount(false));
    }

    @Test
    public void messageCountIsClearedOnRequest() {
        MobileActivity.messageCount = 2;
        assertEquals(2, MobileActivity.getMessageCount(false));
        // Passing true clears the count and returns the cleared value 0, not the earlier 2.
        // Passing false only reads it.
        assertEquals(0, MobileActivity.getMessageCount(true));
        assertEquals(0, MobileActivity.getMessageCount(false));
    }

    @Test
    public void registrationFetchesTheToken() {
        MobileActivity.serverRegister("sender");
        // The bridge keeps the Firebase token as regId, and getRegId returns that same non-empty
        // string.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MobileActivity.regId);
        assertFalse(MobileActivity.regId.isEmpty());
        assertEquals(MobileActivity.regId, MobileActivity.getRegId());
    }

    @Test
    public void registrationWithAdmSkipsTheToken() {
        // With ADM available, registration leaves regId at the empty string that setup put there.
        MobileActivity.admAvailable = true;
        MobileActivity.serverRegister("sender");
        assertEquals("", MobileActivity.regId);
    }

    @Test
    public void messageBoxShowsTitleAndMessage() {
        MobileActivity.showMessageBox("Title", "Text");
        // The dialog is posted to the main looper, so it exists only after the looper has been
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", dialog.getTitle().toString());
        assertEquals("Text", dialog.getMessage().toString());
    }

    @Test
    public void confirmOkTellsTheEngineAndCancelDoesNot() {
        MobileActivity.showConfirmMessageBox("Delete", "Sure?");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must not reach the engine, so the event list stays empty. Pressing OK in the
        // second dialog sends exactly one "UI_Confirm" event.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), ShadowMobileActivity.events);

        MobileActivity.showConfirmMessageBox("Delete", "Sure?");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("UI_Confirm"), ShadowMobileActivity.events);
    }

    @Test
    public void permissionsAreRequestedWithTheirOwnCodesUntilGranted() throws Exception {
        // Each row holds a check method, the permission it asks for and the request code it must
        // use: 1 for storage, 2 for camera, 3 for microphone, 4 for phone and 5 for coarse
        // location.
        Object[][] checks = {
                {(Callable<Boolean>) MobileActivity::checkAlbumPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1},
                {(Callable<Boolean>) MobileActivity::checkCameraPermission, Manifest.permission.CAMERA, 2},
                {(Callable<Boolean>) MobileActivity::checkMicrophonePermission, Manifest.permission.RECORD_AUDIO, 3},
                {(Callable<Boolean>) MobileActivity::checkCallPhonePermission, Manifest.permission.CALL_PHONE, 4},
                {(Callable<Boolean>) MobileActivity::checkLocationPermission, Manifest.permission.ACCESS_COARSE_LOCATION, 5},
        };
        for (Object[] check : checks) {
            Callable<Boolean> method = (Callable<Boolean>) check[0];
            String permission = (String) check[1];
            // Before a grant, each check returns false and requests only its own permission under
            // its own code.
            assertFalse(permission, method.call());
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(permission, check[2], request.requestCode);
            assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));

            // Grants build up over the loop, but each check only looks at its own permission, so
            // once it is granted the same call returns true.
            shadowOf(main.getApplication()).grantPermissions(permission);
            assertTrue(permission, method.call());
        }
    }

    @Test
    public void permissionRationaleIsShownInAMessageBox() {
        // When the platform asks for a rationale, the camera check shows its explanation in a
        // dialog and makes no permission request at all.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(MobileActivity.checkCameraPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This app will use your camera to enable the QR scanner feature.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void wifiAndNetworkState() {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked as connected to "Home", and the scan yields two networks with levels -50
        // and -90.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.level = -50;
        ScanResult shop = new ScanResult();
        shop.SSID = "Shop";
        shop.level = -90;
        shadowOf(wifi).setScanResults(Arrays.asList(home, shop));

        assertTrue(MobileActivity.isWiFiEnabled());
        assertEquals("Home", MobileActivity.getCurrentSsid());
        // getWiFiList returns a JSON array in scan order. Each level is calculateSignalLevel(rssi,
        // 100), written as a string.
        assertEquals("[{\"ssid\":\"Home\",\"level\":\"" + WifiManager.calculateSignalLevel(-50, 100) + "\"},"
                + "{\"ssid\":\"Shop\",\"level\":\"" + WifiManager.calculateSignalLevel(-90, 100) + "\"}]",
                MobileActivity.getWiFiList());
        assertTrue(MobileActivity.hasConnection());

        // With no active network, hasConnection reports false even though the Wi-Fi network info
        // is still set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(MobileActivity.hasConnection());
    }

    @Test
    public void wifiOffOrDisconnectedGivesNoNetworks() {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network gives a null SSID. With Wi-Fi switched off, the list is an
        // empty JSON array.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(MobileActivity.getCurrentSsid());

        wifi.setWifiEnabled(false);
        assertFalse(MobileActivity.isWiFiEnabled());
        assertEquals("[]", MobileActivity.getWiFiList());
    }

    @Test
    public void snapshotAndVideoAreSavedToTheAlbum() throws Exception {
        // mkdirs must succeed, so the album folder starts empty and the count of two saved files
        // below is exact.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(camera.mkdirs());
        File snap = new File(main.getCacheDir(), "snap.jpg");
        File clip = new File(main.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(snap)) {
            out.write(new byte[3000]);
        }
        Files.write(clip.toPath(), new byte[]{1, 2, 3});

        MobileActivity.saveToAlbum(snap.getPath());
        MobileActivity.saveVideoToAlbum(clip.getPath());

        String[] saved = camera.list();
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        // A snapshot is stored with a twelve-digit yyMMddHHmmss prefix before its own name, while
        // a video keeps its name. Digits sort before letters, so the snapshot comes first after
        // sorting.
        assertTrue(saved[0], saved[0].matches("\\d{12}\\.snap\\.jpg"));
        assertEquals("clip.mp4", saved[1]);
        String timestamp = saved[0].substring(0, 12);
        long savedAt = new SimpleDateFormat("yyMMddHHmmss").parse(timestamp).getTime();
        // The prefix has to parse back to within a minute of now, and the copy has to keep all
        // 3000 bytes.
        assertTrue(saved[0], Math.abs(System.currentTimeMillis() - savedAt) < 60_000);
        assertEquals(3000, new File(camera, saved[0]).length());

        // Each save also inserts a media-store row: first the image, with JPEG type and the
        // timestamp as its title, then the video, with MP4 type.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(timestamp, inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertEquals("video/mp4", inserts.get(1).getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    @Test
    public void urlVideoAndCallOpenElsewhere() {
        // Web links open through ACTION_VIEW with the URL as data. Videos open through an intent
        // typed video/mp4.
        MobileActivity.openURL("https://example.com/help");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        MobileActivity.playVideo("https://example.com/clip.mp4");
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("video/mp4", player.getType());
        assertEquals("https://example.com/clip.mp4", player.getDataString());

        // With CALL_PHONE granted, the number goes out on ACTION_CALL as a tel: URI.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MobileActivity.callTheNumber("5551234");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void callWithoutPermissionPlacesNoCall() {
        // Without the permission, exactly one activity is started, it is not a call, and no second
        // intent follows.
        MobileActivity.callTheNumber("5551234");
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shortVideoUrlStillStartsThePlayer() {
        // Even a two-character string is passed to the player unchanged as its data.
        MobileActivity.playVideo("ab");
        assertEquals("ab", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void doorbellOpensTheAppOrTheStore() {
        // Three cases in order. With neither the store nor the app present, the web store page
        // opens. With a store launcher present, a market: link opens. With the app's own launcher
        // present, that package is opened directly.
        MobileActivity.loadRingDoorbell();
        assertEquals("http://play.google.com/store/apps/details?id=com.ringapp",
                shadowOf(main).getNextStartedActivity().getDataString());

        installLauncher("com.android.vending");
        MobileActivity.loadRingDoorbell();
        assertEquals("market://details?id=com.ringapp", shadowOf(main).getNextStartedActivity().getDataString());

        installLauncher("com.ringapp");
        MobileActivity.loadRingDoorbell();
        assertEquals("com.ringapp", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the package, so the package manager resolves launch
     * intents to it and the package appears installed.
     */
    private void installLauncher(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void deviceInfo() {
        // getDeviceName is Build.MODEL. getUUID returns a well-formed UUID that differs on each
        // call.
        assertEquals(Build.MODEL, MobileActivity.getDeviceName());
        String uuid = MobileActivity.getUUID();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, MobileActivity.getUUID());

        // The app's process is first listed as foreground and then as cached, and isBackground
        // follows that importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = main.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager activityManager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Arrays.asList(process));
        assertFalse(MobileActivity.isBackground(main));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(MobileActivity.isBackground(main));
    }
}
