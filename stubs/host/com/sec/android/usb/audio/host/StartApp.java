/*
 * The app's start on this machine (see README): Robolectric plays the phone, AppHost the
 * platform's part. It launches the app and prints the screen it reaches. With -Dearphone=attached
 * it then plugs in the earphone stand-in, grants USB permission at the popup as a user would, and
 * prints the screen again.
 */
package com.sec.android.usb.audio.host;

import android.app.Activity;

import com.sec.android.usb.audio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() throws Exception {
        host.finishAll();
        AppHost.resetLifecycle();
    }

    private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());

    @Test
    public void start() throws Exception {
        Activity screen = host.start();
        System.out.println(AppHost.describe(screen));
        if ("attached".equals(System.getProperty("earphone"))) {
            if (screen.findViewById(R.id.welcome_agree_btn) != null) {
                host.tap(screen.findViewById(R.id.welcome_agree_btn));
            }
            host.attach(new Earphone(Earphone.PRODUCT_ID, 0x01000002));
            screen = host.answerUsbPermission(true);
            System.out.println("-- earphone attached --");
            System.out.println(AppHost.describe(screen));
        }
    }
}
