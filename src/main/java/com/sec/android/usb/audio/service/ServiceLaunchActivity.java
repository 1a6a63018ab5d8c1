/*
 * Requests USB permission for the device carried in the launching intent, then closes at once
 * without waiting. When permission is granted, the application-context receiver classifies the
 * device and starts MainService in the foreground for any known model, passing the device and the
 * model as extras; when it is denied, it only logs.
 */
package com.sec.android.usb.audio.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.util.SLog;

public class ServiceLaunchActivity extends Activity {
  private static final String TAG = "ServiceLaunchActivity";
  private static final String ACTION_USB_PERMISSION = "com.sec.android.usb.audio.USB_PERMISSION";

  PendingIntent mPendingIntent;
  UsbManager manager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_launch);
    // The device comes from the EXTRA_DEVICE extra of the intent that launched this activity.
    UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);

    // Scoped to this package so only this app receives the permission result. The receiver is
    // registered before the request, on the application context, because this activity closes at
    // once; it unregisters after its one result.
    mPendingIntent =
        PendingIntent.getBroadcast(
            this,
            0,
            new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
            0);
    getApplicationContext().registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    manager = (UsbManager) getSystemService(Context.USB_SERVICE);
    manager.requestPermission(device, mPendingIntent);

    finish();
  }

  /**
   * The receiver outlives the activity, because it is registered on the application context. It
   * checks again that permission really holds before it starts anything.
   */
  private final BroadcastReceiver mUsbReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
              UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              SLog.e(TAG, "UsbDevice = " + usbDevice);
              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbDevice != null && usbManager != null && usbManager.hasPermission(usbDevice)) {
                  Intent serviceIntent = new Intent(context, MainService.class);
                  // UNKNOWN_DEVICE means the device is not a supported earphone, and no service is
                  // started for it.
                  HeadsetModel model = DeviceChecker.getDevice(usbDevice);

                  SLog.d(
                      TAG,
                      "device : "
                          + usbDevice.getVendorId()
                          + " "
                          + usbDevice.getProductId()
                          + " "
                          + usbDevice.getDeviceClass()
                          + " "
                          + usbDevice.getDeviceId()
                          + " "
                          + usbDevice.getDeviceSubclass()
                          + " "
                          + usbDevice.getManufacturerName()
                          + " "
                          + usbDevice.getDeviceProtocol());
                  if (model != HeadsetModel.UNKNOWN_DEVICE) {
                    serviceIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
                    // The cast selects the Parcelable overload of putExtra.
                    // MainService.onStartCommand takes the device from DeviceChecker and the model
                    // from SecTypeCEarphone, not from these extras.
                    serviceIntent.putExtra("model", (Parcelable) model);
                    context.startForegroundService(serviceIntent);
                  }
                }
              } else {
                SLog.d(TAG, "permission denied for device " + usbDevice);
              }
            }
            // Reached only for the permission action, so other broadcasts leave the receiver
            // registered.
            context.getApplicationContext().unregisterReceiver(this);
          }
        }
      };
}
