/*
 * Tests of the app-update check and the jump to the store page. Each test runs against a local
 * store server whose address goes in a system property. check registers a fresh listener and
 * waits, through the host's settle loop, for the first result; it gives up after 20 seconds.
 * Publishing this package on the server, or clearing the active network, changes the next answer.
 * tearDown stops the server and resets the lifecycle statics.
 */
package com.sec.android.usb.audio.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.host.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's answers as AboutActivity gets them: 0 not registered, 1 latest, 2 update available,
 * 3 no network. AboutActivity itself asks only on that maker's phones.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {
    private Application app;
    private StoreServer store;
    /**
     * Results delivered to the listener; check empties it before each query and returns the first
     * entry.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new StoreServer();
        System.setProperty("app.update.store.url", store.address());
    }

    @After
    public void tearDown() throws Exception {
        store.stop();
        AppHost.resetLifecycle();
    }

    private int check() throws Exception {
        results.clear();
        AppUpdateChecker.setCheckForUpdatesListener(app, (result, reason) -> results.add(result));
        new AppHost(app).await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void theStoresAnswerReachesTheListener() throws Exception {
        // Before anything is published the answer is 0. Publishing with 2 and then 1 changes the
        // next answers to 2 and then 1.
        assertEquals(0, check());
        store.publish(app.getPackageName(), 2);
        assertEquals(2, check());
        store.publish(app.getPackageName(), 1);
        assertEquals(1, check());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check answers 3 instead of asking the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(3, check());
    }

    @Test
    public void updateOpensTheStoresPageForThisApp() {
        AppUpdateChecker.jumpToSamsungApps(app);
        // The activity the call asked to start, read without launching it.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The intent names this app's package on the store's product detail page.
        assertEquals("samsungapps://ProductDetail/com.sec.android.usb.audio", page.getDataString());
    }
}
