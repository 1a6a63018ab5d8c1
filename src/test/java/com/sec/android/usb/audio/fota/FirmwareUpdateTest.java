/*
 * Exercises the app's earphone software update screen end to end. Each test publishes a release on
 * a local FirmwareServer, attaches an earphone, grants USB permission and opens the update screen
 * from the main activity's row. It then checks the status texts, popups, notification and the
 * earphone's firmware version. setUp marks the terms as agreed, applies the server settings and
 * sets the battery to 80%; tearDown finishes activities, resets the lifecycle statics and stops
 * the server. Failure paths share assertFailurePopup, which checks that the earphone neither
 * entered DFU mode nor changed version.
 */
package com.sec.android.usb.audio.fota;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.host.Earphone;
import com.sec.android.usb.audio.host.FirmwareServer;
import com.sec.android.usb.audio.host.StartApp;
import com.sec.android.usb.audio.ui.FwUpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.sec.android.usb.audio.ui.AppScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Product name the releases are published under; the zip name that the failure tests replace
     * is built from it.
     */
    static final String PRODUCT = "OFFICIAL-EO-IC500-BQ-FW";

    private Application app;
    private AppHost host;
    private FirmwareServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        SettingDbBq.setIsTncAgreed(app, true);
        server = new FirmwareServer();
        server.applySettings();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // An 80% charge keeps every test above the low-battery limit that
        // lowBatteryStopsTheUpdateBeforeItStarts goes below.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    @After
    public void tearDown() throws Exception {
        host.finishAll();
        AppHost.resetLifecycle();
        server.stop();
    }

    private void publish(String version, int imageVersion) throws Exception {
        Map<String, String> notes = new LinkedHashMap<>();
        // Notes are keyed by language code, with items separated by '#'; the check test shows the
        // English entry as bullet lines.
        notes.put("ENG", "Better noise cancelling#Longer calls");
        notes.put("FRA", "Meilleure réduction du bruit#Appels plus longs");
        notes.put("KOR", "header#Korean notes");
        server.publish(PRODUCT, new FirmwareServer.Release(version,
                FirmwareServer.firmwareZip("EO-IC500.dfu", imageVersion), notes));
    }

    private Activity openUpdateScreen(Earphone earphone) throws Exception {
        host.start();
        host.attach(earphone);
        final Activity main = host.answerUsbPermission(true);
        // Waits until the update row is enabled before tapping it.
        host.await(() -> row(main, "Earphone SW update").isEnabled());
        // tap returns the activity that the row opens, which the first check test confirms is
        // FwUpdateActivity.
        return host.tap(row(main, "Earphone SW update"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkShowsANewerVersionWithItsSizeAndNotes() throws Exception {
        publish("01000003", 0x01000003);
        final Activity screen = openUpdateScreen(new Earphone(Earphone.PRODUCT_ID, 0x01000002));
        assertTrue(screen instanceof FwUpdateActivity);
        host.await(() -> text(screen, R.id.fw_status_title).length() > 0);

        assertEquals(app.getString(R.string.fw_update_available), text(screen, R.id.fw_status_title));
        assertTrue(text(screen, R.id.fw_information_version_description).endsWith("01000003"));
        assertEquals("\u2022 Size: 4 KB", text(screen, R.id.fw_information_size_description));
        // Each '#' in the English notes becomes a newline, and every item gets a bullet.
        assertEquals("\u2022Better noise cancelling\n\u2022Longer calls", text(screen, R.id.fw_information_description));
        // The action bar's title reads dark on the light fw_bg_color.
        ArrayList<View> titles = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(titles, app.getString(R.string.fw_update_title), View.FIND_VIEWS_WITH_TEXT);
        // A luminance below 0.2 means a dark title colour.
        assertTrue(Color.luminance(((TextView) titles.get(0)).getCurrentTextColor()) < 0.2f);
    }

    @Test
    public void updateWritesTheImageThroughDfuAndEndsOnTheNewVersion() throws Exception {
        publish("01000003", 0x01000003);
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        final Activity screen = openUpdateScreen(earphone);
        host.await(() -> screen.findViewById(R.id.fw_update_btn).isEnabled());

        StartApp.runUpdate(host, screen, earphone);
        host.await(() -> text(screen, R.id.fw_status_title).equals(app.getString(R.string.fw_update_successful)));
        // The earphone now reports the image's version, so the DFU write reached it.
        assertEquals(0x01000003, earphone.getFirmwareVersion());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fw_done_btn).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 88765 is the notification id the update result is read from; the detach test reads the
        // same id for the failure text.
        Notification result = shadowOf(notifications).getNotification(88765);
        assertEquals(app.getString(R.string.fw_update_successful), shadowOf(result).getContentText().toString());
    }

    /** The message of the alert on screen, or null. */
    private static String dialogMessage() {
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so a
        // dismissed popup does not count.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void checkShowsUpToDateWithTheEarphonesVersion() throws Exception {
        // The server and the earphone have the same version, so no update is offered.
        publish("01000002", 0x01000002);
        final Activity screen = openUpdateScreen(new Earphone(Earphone.PRODUCT_ID, 0x01000002));
        host.await(() -> text(screen, R.id.fw_status_title).length() > 0);

        assertEquals(app.getString(R.string.fw_update_up_to_date), text(screen, R.id.fw_status_title));
        assertEquals("\u2022 Current version: 01000002", text(screen, R.id.fw_information_version_description));
        // The update section is hidden when the earphone is up to date.
        assertEquals(View.GONE, screen.findViewById(R.id.fw_update_layout).getVisibility());
    }

    @Test
    public void withoutNetworkTheCheckShowsTheNetworkErrorAndCloses() throws Exception {
        publish("01000003", 0x01000003);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        // Both the default network flag and the active network info are cleared.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity screen = openUpdateScreen(new Earphone(Earphone.PRODUCT_ID, 0x01000002));

        assertEquals(app.getString(R.string.fw_update_network_error_dialog), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs the main-thread work queued by the click before the screen is checked for
        // finishing.
        AppHost.idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * A check, or an update (after beforeUpdate, where given), that goes wrong ends in the failure
     * popup alone, with the earphone untouched.
     */
    private void assertFailurePopup(Runnable beforeUpdate) throws Exception {
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        final Activity screen = openUpdateScreen(earphone);
        // With beforeUpdate, the failure comes during the update: the hook alters the server, then
        // the update is tapped and confirmed. Without it, the failure comes from the check alone.
        if (beforeUpdate != null) {
            host.await(() -> screen.findViewById(R.id.fw_update_btn).isEnabled());
            beforeUpdate.run();
            host.tap(screen.findViewById(R.id.fw_update_btn));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        host.await(() -> app.getString(R.string.fw_update_fail_dialog).equals(dialogMessage()));
        // settle lets any work still queued after the popup finish before the earphone is checked.
        host.settle();
        assertFalse(earphone.isInDfuMode());
        assertEquals(0x01000002, earphone.getFirmwareVersion());
    }

    @Test
    public void anUnknownProductOnTheServerFailsTheCheck() throws Exception {
        // Nothing is published for the product, so the check fails.
        assertFailurePopup(null);
    }

    @Test
    public void aReplyMissingAFieldFailsTheCheck() throws Exception {
        publish("01000003", 0x01000003);
        // The server's reply leaves out the DownloadURL field.
        server.omit("DownloadURL");
        assertFailurePopup(null);
    }

    @Test
    public void aDamagedZipIsRefused() throws Exception {
        publish("01000003", 0x01000003);
        server.replaceFile(PRODUCT + ".zip", "not a zip".getBytes("US-ASCII"));
        // The empty hook still takes the update path, where the damaged zip is met.
        assertFailurePopup(() -> { });
    }

    @Test
    public void aServerGoneBeforeTheDownloadFailsIt() throws Exception {
        publish("01000003", 0x01000003);
        // The server stops after the check has succeeded, so only the download fails.
        assertFailurePopup(server::stop);
    }

    @Test
    public void aDfuImageOfUnknownRecordsIsRefused() throws Exception {
        publish("01000003", 0x01000003);
        server.replaceFile(PRODUCT + ".zip", damagedDfuZip());
        assertFailurePopup(() -> { });
    }

    /** A zip whose .dfu has a record tag the framework does not know. */
    private static byte[] damagedDfuZip() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("EO-IC500.dfu"));
            // Tag XXXX followed by a zero word count: a record with a tag the driver rejects.
            out.write("XXXX\0\0\0\0".getBytes("US-ASCII"));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    @Test
    public void lowBatteryStopsTheUpdateBeforeItStarts() throws Exception {
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // 14% charge, one below the 15 that the popup text names.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 14);
        publish("01000003", 0x01000003);
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        final Activity screen = openUpdateScreen(earphone);
        host.await(() -> screen.findViewById(R.id.fw_update_btn).isEnabled());

        host.tap(screen.findViewById(R.id.fw_update_btn));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fw_update_low_battery_dialog_content, 15), dialogMessage());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(earphone.isInDfuMode());
        // After dismissal, the earphone stays out of DFU mode and the button is enabled again for
        // a retry.
        assertTrue(screen.findViewById(R.id.fw_update_btn).isEnabled());
    }

    @Test
    public void detachingDuringTheUpdateEndsItAsFailedAfterTheTimeout() throws Exception {
        publish("01000003", 0x01000003);
        final Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        final Activity screen = openUpdateScreen(earphone);
        host.await(() -> screen.findViewById(R.id.fw_update_btn).isEnabled());
        host.tap(screen.findViewById(R.id.fw_update_btn));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the update has put the earphone into DFU mode before pulling it.
        host.await(earphone::isInDfuMode);

        // Detaching mid-update ends in the failure popup and the failure notification, with the
        // version left unchanged.
        host.detach(earphone);
        host.await(() -> app.getString(R.string.fw_update_fail_dialog).equals(dialogMessage()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification result = shadowOf(notifications).getNotification(88765);
        assertEquals(app.getString(R.string.fw_update_fail), shadowOf(result).getContentText().toString());
        assertEquals(0x01000002, earphone.getFirmwareVersion());
    }
}
