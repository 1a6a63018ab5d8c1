/*
 * The app's start on this machine (see README): Robolectric plays the phone, AppHost the
 * platform's part. It launches the app and prints the screen it reaches. With -Dearphone=attached
 * it then starts the firmware server stand-in with a newer firmware zip that it makes, plugs in the
 * earphone stand-in, grants USB permission at the popup as a user would, and prints the screen
 * again; then it opens the earphone update screen and prints it. With -Dupdate=run as well it
 * presses Update, confirms, grants permission to the earphone's DFU mode and, after the reboot,
 * to the earphone again, and prints the screen the update ends on.
 */
package com.sec.android.usb.audio.host;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.sec.android.usb.audio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() throws Exception {
        host.finishAll();
        if (server != null) {
            server.stop();
        }
        AppHost.resetLifecycle();
    }

    private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
    private FirmwareServer server;

    /**
     * Presses Update on the update screen and confirms, then grants permission to the earphone's
     * DFU mode and, after its reboot, to the earphone again.
     */
    public static void runUpdate(AppHost host, Activity update, Earphone earphone) throws Exception {
        host.tap(update.findViewById(R.id.fw_update_btn));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(earphone::isInDfuMode);
        host.answerUsbPermission(true);
        host.advance(1000);
        host.await(() -> !earphone.isInDfuMode());
        host.answerUsbPermission(true);
        host.advance(1000);
    }

    @Test
    public void start() throws Exception {
        Activity screen = host.start();
        System.out.println(AppHost.describe(screen));
        if ("attached".equals(System.getProperty("earphone"))) {
            server = new FirmwareServer();
            server.publish("OFFICIAL-EO-IC500-BQ-FW", new FirmwareServer.Release("01000003",
                    FirmwareServer.firmwareZip("EO-IC500.dfu", 0x01000003),
                    Collections.singletonMap("ENG", "Better noise cancelling#Longer calls")));
            server.applySettings();
            BatteryManager battery = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);

            if (screen.findViewById(R.id.welcome_agree_btn) != null) {
                host.tap(screen.findViewById(R.id.welcome_agree_btn));
            }
            Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
            host.attach(earphone);
            screen = host.answerUsbPermission(true);
            System.out.println("-- earphone attached --");
            System.out.println(AppHost.describe(screen));

            RecyclerView menu = screen.findViewById(R.id.generic_menu_listview);
            final Activity update = host.tap(menu.getChildAt(0));
            host.await(() -> update.findViewById(R.id.fw_status_title).isShown());
            System.out.println("-- earphone SW update --");
            System.out.println(AppHost.describe(update));

            if ("run".equals(System.getProperty("update")) && update.findViewById(R.id.fw_update_btn).isEnabled()) {
                runUpdate(host, update, earphone);
                host.await(() -> update.findViewById(R.id.fw_done_btn).isShown());
                System.out.println("-- update done --");
                System.out.println(AppHost.describe(update));
            }
        }
    }
}
