/*
 * Manages a client's binding to HeadsetService and passes service events on to registered
 * listeners. Adding the first listener starts and binds the service, and removing the last one
 * stops and unbinds it. When Android reports the binding, the test flags and supported-device list
 * stored here are handed to the service's session, this connection registers with the service, and
 * a snapshot of listeners is told on the callback queue. Shared fields are guarded by the instance
 * lock, and every listener callback runs on the callback queue outside that lock. Devices and test
 * modes reach the service only when it connects, so they must be set before the first listener is
 * added.
 */
package com.cyravik.headsetframework.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cyravik.headsetframework.dispatch.DispatchQueue;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.SupportedDevice;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HeadsetServiceConnection {
    
    /**
     * Every method here is invoked from a task posted on the callback dispatch queue, not on the
     * binder thread.
     */
    public interface Listener {
        
        void didConnectToService(HeadsetService service);
        /**
         * Fires when the attached state changes, and also for a listener that joins a connected
         * service which already has a headset.
         */
        void didUpdateHeadsetService(HeadsetService service);
        void didDisconnectFromService(HeadsetService service);
        
    }
    
    /**
     * Guards against repeated bind and unbind requests. CONNECTED and DISCONNECTED are set only by
     * the Android callbacks, and CONNECTING and DISCONNECTING only by the start and stop helpers.
     */
    private enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Either the main-thread queue or a wrapper around the Handler given to the constructor.
     */
    private final DispatchQueue callbackDispatchQueue;
    private final Context context;
    private HeadsetService.HeadsetServiceBinder binder;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private HeadsetService service = null;
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Filled by addUsbDevice, cross-checked by validateUsbFilterResource and passed to the driver
     * manager on connect.
     */
    private ArrayList<SupportedDevice> usbDevices = new ArrayList<SupportedDevice>();
    private ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Remembers the last reported state, so only a real attach or detach transition produces an
     * update.
     */
    private boolean headsetAttached = false;
    /**
     * Mode A is forwarded to setTestMode and mode B to setSessionActive when the service connects.
     */
    private boolean unitTestingModeA = false;
    private boolean unitTestingModeB = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder boundService) {
            Log.d("HeadsetServiceConn", "ServiceConnection: onServiceConnected()");
            ArrayList<Listener> listeners;
            HeadsetService service;
            // All field changes happen under the lock, and the listener list is cloned so the
            // later notification iterates a snapshot that concurrent add or remove calls cannot
            // modify.
            synchronized (HeadsetServiceConnection.this) {
                binder = (HeadsetService.HeadsetServiceBinder)boundService;
                service = binder.getService();
                HeadsetServiceConnection.this.service = service;
                service.getFrameworkSession().setTestMode(unitTestingModeA);
                service.getFrameworkSession().setSessionActive(unitTestingModeB);
                service.getFrameworkSession().getDriverManager().setSupportedDevices(usbDevices);
                service.addHeadsetServiceConnection(HeadsetServiceConnection.this);
                state = ConnectionState.CONNECTED;
                listeners = (ArrayList<Listener>)HeadsetServiceConnection.this.listeners.clone();
            }
            // Posting after leaving the lock keeps listener code from running while the lock is
            // held and moves it onto the callback thread.
            callbackDispatchQueue.post(() -> notifyListenersConnected(listeners, service));
        }

        private void notifyListenersConnected(ArrayList<Listener> listeners, HeadsetService service) {
            for (Listener listener: listeners) {
                listener.didConnectToService(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("HeadsetServiceConn", "ServiceConnection: onServiceDisconnected()");
            ArrayList<Listener> listeners;
            HeadsetService service;
            synchronized (HeadsetServiceConnection.this) {
                // The listener list is emptied on disconnect. Callers must add their listeners
                // again, and the next addListener then sees a size of 1 and rebinds.
                state = ConnectionState.DISCONNECTED;
                service = HeadsetServiceConnection.this.service;
                listeners = (ArrayList<Listener>)HeadsetServiceConnection.this.listeners.clone();
                HeadsetServiceConnection.this.service = null;
                HeadsetServiceConnection.this.listeners.clear();
            }
            callbackDispatchQueue.post(() -> notifyListenersDisconnected(listeners, service));
        }

        private void notifyListenersDisconnected(ArrayList<Listener> listeners, HeadsetService service) {
            for (Listener listener: listeners) {
                listener.didDisconnectFromService(service);
            }
        }
        
    };
    
    /**
     * A null handler selects the main-thread queue.
     */
    public HeadsetServiceConnection( Context context, Handler serviceResponseHandler ) {
        this.context = context;
        if ( serviceResponseHandler == null ) {
            this.callbackDispatchQueue = DispatchQueue.createMain();
        } else {
            this.callbackDispatchQueue = new DispatchQueue( serviceResponseHandler );
        }
    }
    
    /**
     * Not synchronized and not checked for duplicates.
     */
    public void addUsbDevice(ProductId productId, ProductId dfuProductId, HeadsetType headsetType) {
        SupportedDevice device = new SupportedDevice( productId, dfuProductId, headsetType);
        usbDevices.add( device );
    }
    
    /**
     * Reads every usb-device element of the filter resource and checks it against usbDevices in
     * both directions. Example: the XML lists VID 1234, PID 5 but no supported device has that id,
     * so the first loop reports it. A supported device whose DFU id is absent from the XML is
     * reported by the second loop. Ids are parsed with Integer.parseInt, so only decimal text
     * parses, and hex text such as 0x4d2 lands in the NumberFormatException handler.
     */
    public void validateUsbFilterResource(int xmlResId) {
        XmlResourceParser xmlParser = context.getResources().getXml(xmlResId);
        ArrayList<ProductId> productIds = new ArrayList<ProductId>();
        try {
            // Advances with next() until END_DOCUMENT. Only START_TAG events named usb-device are
            // used, and all other tags are skipped.
            while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if ((xmlParser.getEventType() == XmlPullParser.START_TAG) &&
                    (xmlParser.getName().equals("usb-device"))) {
                    
                    String vendorIdStr = xmlParser.getAttributeValue(null, "vendor-id");
                    if (vendorIdStr == null) {
                        LogHelper.printFatal("HeadsetServiceConn", "No vendor-id attribute specified in <usb-device> definition");
                    }
                    int vendorId = Integer.parseInt(vendorIdStr);
                    
                    String productIdStr = xmlParser.getAttributeValue(null, "product-id");
                    if (productIdStr == null) {
                        LogHelper.printFatal("HeadsetServiceConn", "No product-id attribute specified in <usb-device> definition");
                    }
                    int productId = Integer.parseInt(productIdStr);
                    // The contains checks below match entries through ProductId.equals.
                    productIds.add(new ProductId(vendorId, productId));
                }
                xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            LogHelper.printFatal("HeadsetServiceConn", "Could not parse vendor/product id XML resource file");
        } catch (NumberFormatException e) {
            LogHelper.printFatal("HeadsetServiceConn", "Could not parse integer value in vendor/product id XML resource file");
        } catch (IOException e) {
            LogHelper.printFatal("HeadsetServiceConn", "IO exception reading vendor/product id XML resource file");
        } finally {
            // Closes the parser on the success path and on every caught failure.
            xmlParser.close();
        }
        
        // Check for missing entries
        for ( ProductId productId : productIds ) {
            // An XML entry counts as covered if it matches either a device's normal id or its DFU
            // id.
            if( SupportedDevice.findSupported(this.usbDevices, productId.getVendorIdInt(), productId.getProductIdInt()) == null
                    && SupportedDevice.findDfu(this.usbDevices, productId.getVendorIdInt(), productId.getProductIdInt()) == null) {
                LogHelper.printFatal("HeadsetServiceConn", "Could not find VID %d, PID %d declared in filter XML in list of supported devices", 
                        productId.getVendorIdInt(), productId.getProductIdInt());
            }
        }
        
        // Check for extraneous entries
        for ( SupportedDevice supportedDevice : this.usbDevices ) {

            if ( !productIds.contains( supportedDevice.getProductId()) ) {

                LogHelper.printFatal(
                    "HeadsetServiceConn",
                    "Could not find VID %d, PID %d declared in list of supported"
                        + " devices in filter XML list",
                    supportedDevice.getProductId().getVendorIdInt(),
                    supportedDevice.getProductId().getProductIdInt()
                );
                
            }

            ProductId dfuProductId = supportedDevice.getDfuProductId();
            // The DFU id is optional, and a null one is not checked.
            if (dfuProductId != null && !productIds.contains(dfuProductId)) {
                LogHelper.printFatal(
                    "HeadsetServiceConn",
                    "Could not find DFU VID %d, PID %d declared in list of supported"
                        + " devices in filter XML list",
                    supportedDevice.getDfuProductId().getVendorIdInt(),
                    supportedDevice.getDfuProductId().getProductIdInt()
                );
            }
        }
    }
    
    /**
     * Only stored. The flags take effect the next time the service connects.
     */
    public void setUnitTestingModes(boolean testModeA,  boolean testModeB ){
        this.unitTestingModeA = testModeA;
        this.unitTestingModeB = testModeB;
    }
    
    /**
     * A duplicate listener is reported through printFatal. The new listener alone gets an
     * immediate connect callback if the service is already connected. While CONNECTING it gets
     * none here, because the onServiceConnected snapshot will include it.
     */
    public void addListener(Listener listener) {
        boolean shouldStart = false;
        HeadsetService connectedService;
        synchronized (this) {
            if (listeners.contains(listener)) {
                LogHelper.printFatal("HeadsetServiceConn", "Listener has already been added");
            }
            listeners.add(listener);
            // Only the change from zero to one listener starts the service. Adding a second
            // listener to a list of one gives a size of 2, so nothing is started.
            if (listeners.size() == 1) {
                shouldStart = true;
            }
            if (state == ConnectionState.CONNECTED) {
                connectedService = service;
            } else {
                connectedService = null;
            }
        }
        if (connectedService != null) {
            callbackDispatchQueue.post(() -> notifyListenerConnected(listener, connectedService));
        }
        if (shouldStart) {
            // Called outside the lock because startAndBindService takes the lock itself.
            startAndBindService();
        }
    }

    /**
     * Replays the connect callback and, if a headset is present, the update callback, so a late
     * listener catches up with earlier ones.
     */
    private void notifyListenerConnected(Listener listener, HeadsetService connectedService) {
        listener.didConnectToService(connectedService);
        if (connectedService.getHeadset() != null) {
            LogHelper.info("HeadsetServiceConn", "Headset already connected so notify service of current headset");
            listener.didUpdateHeadsetService(connectedService);
        }
    }

    
    public void removeListener(Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
            // Also true when the removed listener was never present but the list was already
            // empty. The DISCONNECTING check in unbindAndStopService keeps that from unbinding
            // twice.
            if (listeners.isEmpty()) {
                unbindAndStopService();
            }
        }
    }

    private void startAndBindService() {
        LogHelper.info("HeadsetServiceConn", "Start requested");
        synchronized (this) {
            // Skips a second request while one is pending. startService keeps the service running
            // apart from the binding, and BIND_AUTO_CREATE creates it if needed.
            if (state != ConnectionState.CONNECTING) {
                LogHelper.info("HeadsetServiceConn", "Binding to Service %s", HeadsetService.class);
                state = ConnectionState.CONNECTING;
                Intent service = new Intent(context, HeadsetService.class);
                context.startService(service);
                context.bindService( service, serviceConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }
    
    private void unbindAndStopService() {
        Log.d("HeadsetServiceConn", "Stop requested");
        synchronized (this) {
            // The state stays DISCONNECTING until a new start or a disconnect callback. The
            // service is told to stop before it is stopped and unbound.
            if (state != ConnectionState.DISCONNECTING) {
                Log.d("HeadsetServiceConn", "Unbinding from service");
                state = ConnectionState.DISCONNECTING;
                if (service != null) {
                    service.stop();
                }
                context.stopService(new Intent(context, HeadsetService.class));
                context.unbindService(serviceConnection);
            }
        }
    }
    
    /**
     * Protected, and only the change from detached to attached triggers a notification.
     */
    protected void notifyHeadsetAttached(){
        if ( !headsetAttached ) {
            headsetAttached = true;
            notifyHeadsetChanged();
        }
    }
    
    protected void notifyHeadsetDetached(){
        if ( headsetAttached ) {
            headsetAttached = false;
            notifyHeadsetChanged();
        }
    }

    private void notifyHeadsetChanged() {
        // Posted so that update callbacks share the callback queue with the connect and disconnect
        // callbacks.
        callbackDispatchQueue.post(this::notifyListenersHeadsetUpdated);
    }

    /**
     * Runs on the callback queue and passes the current service field, which is null after a
     * disconnect. It iterates a copy taken under the lock, as the connection callbacks do.
     */
    private void notifyListenersHeadsetUpdated() {
        ArrayList<Listener> listeners;
        synchronized (this) {
            listeners = (ArrayList<Listener>) this.listeners.clone();
        }
        LogHelper.info("HeadsetServiceConn", "Notify %d listeners that headset has been updated", listeners.size());
        for (Listener listener: listeners) {
            listener.didUpdateHeadsetService( service );
        }
    }
    
    public DispatchQueue getCallbackDispatchQueue() {
        return callbackDispatchQueue;
    }
}
