/*
 * The app's start on this machine (see README): Robolectric plays the phone, AppHost the
 * platform's part. It launches the app and prints each screen it reaches.
 */
package com.sec.android.usb.audio.host;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() throws Exception {
        AppHost.resetLifecycle();
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        Activity screen = host.start();
        System.out.println(AppHost.describe(screen));
    }
}
