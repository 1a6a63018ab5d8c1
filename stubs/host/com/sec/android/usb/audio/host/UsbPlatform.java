/*
 * Stand-in for the phone's USB service (a Robolectric shadow of UsbManager, on top of Robolectric's
 * own): devices are opened only while attached, a connection to the earphone stand-in is wired to
 * it, and a permission request waits for the user's answer to the system's permission popup,
 * which the host gives with answerPermission; the answer goes to each requester's PendingIntent.
 */
package com.sec.android.usb.audio.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class UsbPlatform extends ShadowUsbManager {
    private static final List<Earphone> earphones = new ArrayList<>();
    private static final List<Object[]> pendingRequests = new ArrayList<>();
    /** The application the lists above belong to; each test has a new one, as a new process. */
    private static Object owner;

    private static synchronized void forCurrentApplication() {
        if (owner != RuntimeEnvironment.getApplication()) {
            earphones.clear();
            pendingRequests.clear();
            owner = RuntimeEnvironment.getApplication();
        }
    }

    static synchronized void plug(Earphone earphone) {
        forCurrentApplication();
        earphones.add(earphone);
    }

    static synchronized void unplug(Earphone earphone) {
        earphones.remove(earphone);
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        Earphone earphone = null;
        forCurrentApplication();
        synchronized (UsbPlatform.class) {
            for (Earphone plugged : earphones) {
                if (plugged.getDevice() == device) {
                    earphone = plugged;
                }
            }
        }
        if (earphone == null || !earphone.isAttached() || !getDeviceList().containsValue(device)) {
            return null;
        }
        UsbDeviceConnection connection = super.openDevice(device);
        ((EarphoneConnection) Shadow.extract(connection)).connect(earphone);
        return connection;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (hasPermission(device)) {
            reply(device, pendingIntent, true);
        } else {
            forCurrentApplication();
            synchronized (UsbPlatform.class) {
                pendingRequests.add(new Object[] {device, pendingIntent});
            }
        }
    }

    /** Whether a permission popup is waiting for the user. */
    public static synchronized boolean isAskingPermission() {
        forCurrentApplication();
        return !pendingRequests.isEmpty();
    }

    /** The user's answer to every waiting permission popup. */
    public static void answerPermission(boolean granted) {
        List<Object[]> requests;
        forCurrentApplication();
        synchronized (UsbPlatform.class) {
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbPlatform platform = Shadow.extract(manager);
        for (Object[] request : requests) {
            UsbDevice device = (UsbDevice) request[0];
            if (granted) {
                platform.grantPermission(device, context.getPackageName());
            }
            platform.reply(device, (PendingIntent) request[1], granted);
            // One popup after another: each answer is delivered before the next is given.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void reply(UsbDevice device, PendingIntent pendingIntent, boolean granted) {
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
