/*
 * Stand-in for the Android platform's part in running this app, on Robolectric 4.18.1: it attaches
 * the content providers the manifest declares (Robolectric installs none, so ProcessLifecycleOwner
 * would never start), launches the launcher activity, follows the activities the app starts as the
 * platform would, brings the app to the background and back, and prints what a screen shows. It
 * also resets the lifecycle library's statics, which outlive one run inside Robolectric's sandbox.
 */
package com.sec.android.usb.audio.host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    private final Application application;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Earphone> earphones = new ArrayList<>();

    public AppHost(Application application) {
        this.application = application;
    }

    /** Attaches the manifest's providers and launches the launcher activity. */
    public Activity start() throws Exception {
        attachProviders();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return launch(launch);
    }

    private void attachProviders() throws Exception {
        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> providerClass = (Class<? extends ContentProvider>) Class.forName(info.name);
            Robolectric.buildContentProvider(providerClass).create(info);
        }
    }

    /** Launches the activity an intent names, then follows whatever it starts. */
    public Activity launch(Intent intent) throws Exception {
        launchOnly(intent);
        return follow();
    }

    /**
     * Starts each activity the foreground one asked for and destroys the ones that finished, as the
     * platform would, until nothing more is asked; returns the activity in the foreground.
     */
    public Activity follow() throws Exception {
        Intent next;
        while ((next = shadowOf(application).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(application.getPackageName())) {
                continue;
            }
            Activity current = foreground();
            if (current != null && !current.isFinishing()) {
                findController(current).pause().stop();
            }
            launchOnly(next);
        }
        dropFinished();
        return foreground();
    }

    private void launchOnly(Intent intent) throws Exception {
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        activities.add(controller);
        // As on a phone, an activity that finishes in onCreate is not shown; it goes with the
        // other finished ones.
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
    }

    /** Destroys the activities that finished and resumes the one that comes back on top. */
    private void dropFinished() {
        boolean dropped = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                dropped = true;
            }
        }
        Activity top = foreground();
        if (dropped && top != null && !top.isResumed()) {
            findController(top).restart().resume();
        }
        idle();
    }

    /** Presses back on the foreground activity and follows the result. */
    public Activity back() throws Exception {
        foreground().onBackPressed();
        idle();
        return follow();
    }

    /** Stops every activity (the app goes to the background) and destroys them, and the services. */
    public void finishAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        idle();
        ServiceHost.stopAll();
        idle();
    }

    public Activity foreground() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private ActivityController<? extends Activity> findController(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not hosted: " + activity);
    }

    /** Taps a view as a finger would (a disabled view takes no click), then follows the result. */
    public Activity tap(View view) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return follow();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets every looper, the framework's own threads among them, run until nothing is left to do,
     * and follows any activity started meanwhile.
     */
    public Activity settle() throws Exception {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) {
                    continue;
                }
                try {
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                } catch (NullPointerException stillStarting) {
                    // Robolectric has not finished setting up a looper whose thread just started.
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                idle();
                busy = true;
            }
            if (reenumerate()) {
                busy = true;
            }
            if (shadowOf(application).peekNextStartedActivity() != null || anyFinishing()) {
                follow();
                busy = true;
            }
            if (!busy) {
                Thread.sleep(20);
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return foreground();
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    private boolean anyFinishing() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Settles until the condition holds, for work that runs on plain threads (network, file
     * transfers); gives up after 20 seconds.
     */
    public Activity await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out; the screen shows "
                        + (foreground() == null ? "nothing" : describe(foreground())));
            }
            settle();
            Thread.sleep(20);
        }
        return settle();
    }

    /** Lets time pass on the phone's clock, then settles. */
    public Activity advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        return settle();
    }

    /**
     * Plugs the earphone in, as the platform does: the device appears in UsbManager (without
     * permission), the attach broadcast goes out, and the activity whose device filter matches is
     * started with the attach intent.
     */
    public Activity attach(Earphone earphone) throws Exception {
        plug(earphone);
        arrive(earphone.getDevice());
        return settle();
    }

    private void plug(Earphone earphone) {
        earphone.setAttached(true);
        UsbPlatform.plug(earphone);
        earphones.add(earphone);
    }

    /**
     * Has the earphone plugged in already, with USB permission granted earlier, as a caller of the
     * headset framework other than this app finds it: no broadcast, popup or activity.
     */
    public void plugInGranted(Earphone earphone) {
        plug(earphone);
        UsbManager manager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(earphone.getDevice(), true);
    }

    /** Pulls the earphone out: it leaves UsbManager and the detach broadcast goes out. */
    public Activity detach(Earphone earphone) throws Exception {
        earphone.setAttached(false);
        UsbPlatform.unplug(earphone);
        earphones.remove(earphone);
        leave(earphone.getDevice());
        return settle();
    }

    private void arrive(UsbDevice device) throws Exception {
        UsbManager manager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        application.sendBroadcast(attached);
        PackageManager packageManager = application.getPackageManager();
        for (ResolveInfo info : packageManager.queryIntentActivities(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(application.getPackageName()),
                PackageManager.GET_META_DATA)) {
            if (matchesDeviceFilter(info.activityInfo, device)) {
                Activity current = foreground();
                if (current != null) {
                    findController(current).pause().stop();
                }
                launchOnly(new Intent(attached).setClassName(application.getPackageName(), info.activityInfo.name));
            }
        }
    }

    private void leave(UsbDevice device) {
        UsbManager manager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** An earphone that rebooted into another mode leaves as one device and arrives as the other. */
    private boolean reenumerate() throws Exception {
        boolean any = false;
        for (Earphone earphone : new ArrayList<>(earphones)) {
            UsbDevice gone = earphone.takeReenumeration();
            if (gone != null) {
                leave(gone);
                idle();
                arrive(earphone.getDevice());
                any = true;
            }
        }
        return any;
    }

    private boolean matchesDeviceFilter(ActivityInfo activity, UsbDevice device) throws Exception {
        if (activity.metaData == null || !activity.metaData.containsKey(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            return false;
        }
        XmlResourceParser parser = application.getResources().getXml(
                activity.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("usb-device")
                    && Integer.parseInt(parser.getAttributeValue(null, "vendor-id")) == device.getVendorId()
                    && Integer.parseInt(parser.getAttributeValue(null, "product-id")) == device.getProductId()) {
                return true;
            }
        }
        return false;
    }

    /** The user's answer to the system's USB permission popup. */
    public Activity answerUsbPermission(boolean granted) throws Exception {
        UsbPlatform.answerPermission(granted);
        return settle();
    }

    /** What the screen shows: its title, then each visible text, switch and button. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        out.append("[").append(activity.getClass().getSimpleName()).append("] ").append(title).append('\n');
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out, true);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, boolean enabled) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        enabled = enabled && view.isEnabled();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || view instanceof CompoundButton) {
                String kind = view instanceof CompoundButton ? "switch " + (((CompoundButton) view).isChecked() ? "on" : "off")
                        : view instanceof android.widget.Button ? "button" : "text";
                out.append("  ").append(kind).append(enabled ? "" : " (disabled)").append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, enabled);
            }
        }
    }

    /**
     * Gives the lifecycle library's process-wide statics a fresh start for the next application:
     * a new registry, counters at rest, and the dispatcher ready to be initialised again.
     */
    public static void resetLifecycle() throws Exception {
        Class<?> ownerClass = Class.forName("android.arch.lifecycle.ProcessLifecycleOwner");
        Field instanceField = ownerClass.getDeclaredField("sInstance");
        instanceField.setAccessible(true);
        Object owner = instanceField.get(null);
        set(ownerClass, owner, "mRegistry", new android.arch.lifecycle.LifecycleRegistry((android.arch.lifecycle.LifecycleOwner) owner));
        set(ownerClass, owner, "mStartedCounter", 0);
        set(ownerClass, owner, "mResumedCounter", 0);
        set(ownerClass, owner, "mPauseSent", true);
        set(ownerClass, owner, "mStopSent", true);
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
