package com.cyravik.headsetframework.api;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyravik.headsetframework.dispatch.DispatchQueue;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.DriverManager;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.impl.HeadsetImpl;

/**
 * Headset Service class - central point for the Headset Framework exposed on a client interface.
 * <p>
 * Once this service is connected to, the connected headset can be accessed via {@link #getHeadset()}.
 * <p>
 * The Headset Framework starts scanning for supported audio devices once a connection is added.
 */
public class HeadsetService extends Service
{
    /**
     * Returns the service instance itself, so a bound client calls its methods directly.
     */
    protected class HeadsetServiceBinder extends Binder
    {
        public HeadsetService getService ()
        {
            return HeadsetService.this;
        }
    }

    protected HeadsetServiceBinder mHeadsetServiceBinder = new HeadsetServiceBinder ();
    private FrameworkSession frameworkSession;
    private HeadsetServiceConnection headsetConnection;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private HeadsetImpl headset;

    /**
     * Attaching runs on the FrameworkThread so it is ordered with all other framework work.
     */
    protected void addHeadsetServiceConnection (HeadsetServiceConnection headsetConnection)
    {
        // Use the FrameworkThread as a well defined point to do this from
        frameworkSession.getFrameworkThread ().post (() -> attachConnection (headsetConnection));
    }

    private void attachConnection (HeadsetServiceConnection headsetConnection)
    {
        LogHelper.printInfo ("HeadsetService", "addHeadsetServiceConnection");
        this.headsetConnection = headsetConnection;
        // Must be set before startFramework: from here on, client callbacks are posted to the
        // connection's dispatch queue.
        frameworkSession.setWorkerThread (headsetConnection.getCallbackDispatchQueue ());
        startFramework ();
    }

    protected void removeHeadsetServiceConnection ()
    {
        // Make sure all connection state management for the driver is performed
        // on a well defined thread
        frameworkSession.getFrameworkThread ().post (this::detachConnection);
    }

    private void detachConnection ()
    {
        LogHelper.printInfo ("HeadsetService", "removeHeadsetServiceConnection");
        headsetConnection = null;
        // Clear the worker thread
        frameworkSession.setWorkerThread (null);
        // Clearing the worker thread before stop means callbacks queued after this have no
        // connection dispatch queue.
        stop ();
    }

    /**
     * A null headset is reported as detached, any other as attached.
     */
    private void notifyHeadsetState ()
    {
        if (headset == null)
        {
            headsetConnection.notifyHeadsetDetached ();
        }
        else
        {
            headsetConnection.notifyHeadsetAttached ();
        }
    }

    private void startFramework ()
    {
        LogHelper.printInfo ("HeadsetService", "Starting headset framework - version %s, build %d", "1.0.29", 129);

        // The action string must match the one added to the filter below, or permission broadcasts
        // are not received.
        permissionIntent = PendingIntent.getBroadcast (this, 0, new Intent ("com.cyravik.headsetframework.ACTION_USB_PERMISSION"), 0);
        usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);

        // Register for USB attach/detach/permission intents from Android
        final IntentFilter filter = new IntentFilter ();
        filter.addAction (UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction (UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction ("com.cyravik.headsetframework.ACTION_USB_PERMISSION");
        // Registered on each start; stop unregisters it once.
        registerReceiver (usbReceiver, filter);

        frameworkSession.setUsbManager (usbManager);

        // If USB is disabled for testing, skip the scanning
        if (frameworkSession.isSessionActive ())
        {
            LogHelper.printInfo ("HeadsetService", "*** TESTING - USB is Disabled so don't start USB polling ***");

        }
        else
        {
            // Call into the FrameworkThread to start scanning
            frameworkSession.getFrameworkThread ().post (this::scanForDevices);
        }
    }

    private void scanForDevices ()
    {
        frameworkSession.getDriverManager ().startPolling ();
    }

    /**
     * Stop the Headset Framework and clean up resources
     */
    protected void stop ()
    {
        LogHelper.printInfo ("HeadsetService", "Stop requested");
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // e.g. on a second stop; it is logged and the shutdown still proceeds.
            unregisterReceiver (usbReceiver);
        }
        catch (IllegalArgumentException e)
        {
            LogHelper.printError ("HeadsetService", "Couldn't unregister BroadcastReceiver: %s.", e.getMessage ());
        }

        // Queue up the driver shutdown on the FrameworkThread
        frameworkSession.getFrameworkThread ().post (this::shutdownFramework);
    }

    /**
     * Polling stops before the driver stops.
     */
    private void shutdownFramework ()
    {
        frameworkSession.getDriverManager ().stopPolling ();
        frameworkSession.getDriverManager ().stopDriver ();
    }

    public Headset getHeadset ()
    {
        return headset;
    }

    /**
     * Clients are notified synchronously on the calling thread.
     */
    public void setHeadset (HeadsetImpl headset)
    {
        this.headset = headset;
        notifyHeadsetState ();
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        Log.i ("HeadsetService", "onBind()");
        return mHeadsetServiceBinder;
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        Log.i ("HeadsetService", "onUnbind()");
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        Log.i ("HeadsetService", "onStartCommand()");
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onCreate ()
    {
        Log.i ("HeadsetService", "onCreate");
        super.onCreate ();

        // Each service instance creates its own FrameworkThread; the framework does not start
        // until a connection is added.
        DispatchQueue frameworkThread = new DispatchQueue ("CirrusHeadsetFramework");

        frameworkSession = new FrameworkSession ();
        frameworkSession.setFrameworkThread (frameworkThread);
        frameworkSession.setHeadsetService (this);
        frameworkSession.setContext (getApplicationContext ());
        frameworkSession.setDriverManager (new DriverManager (frameworkSession));

        // Don't start the Framework from here, the connection client
        // hasn't had chance to set up the callback dispatcher yet.
    }

    @Override
    public void onDestroy ()
    {
        Log.i ("HeadsetService", "onDestroy");
        super.onDestroy ();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Work is handed to the FrameworkThread so the driver manager is only touched there.
            frameworkSession.getFrameworkThread ().post (() -> handleUsbIntent (intent));
        }

        private void handleUsbIntent(Intent intent)
        {
            String action = intent.getAction ();
            if (action.equals (UsbManager.ACTION_USB_DEVICE_ATTACHED))
            {
                frameworkSession.getDriverManager ().startPolling ();
            }
            else if (action.equals (UsbManager.ACTION_USB_DEVICE_DETACHED))
            {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra (UsbManager.EXTRA_DEVICE);
                frameworkSession.getDriverManager ().onDeviceDetached (device);
            }
        }
    };

    private UsbDevice usbDevice = null;

    public FrameworkSession getFrameworkSession ()
    {
        return frameworkSession;
    }

    /**
     * Get the build number of this version of the framework.
     *
     * @return Integer build version
     */
    public int getFrameworkBuild ()
    {
        // Must match the build number logged in startFramework.
        return 129;
    }

    /**
     * Get the version number of this version of the framework.
     *
     * @return String version number
     */
    public String getFrameworkVersion ()
    {
        // Must match the version string logged in startFramework.
        return "1.0.29";
    }
}
