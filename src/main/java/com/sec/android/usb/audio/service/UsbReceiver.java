/*
 * Reacts only to USB attach broadcasts: it ignores other actions and a missing device, shows a
 * toast with the product id and the detected model, and starts MainService in the foreground with
 * the device and model extras when the model is known.
 */
package com.sec.android.usb.audio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.util.SLog;
import com.sec.android.usb.audio.util.ToastUtils;

public class UsbReceiver extends BroadcastReceiver {
  private static final String TAG = "BQ_UsbReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    SLog.d(TAG, "onReceive : " + action);

    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
      UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

      if (usbDevice == null) {
        SLog.e(TAG, "UsbDevice is null");
        return;
      }

      SLog.d(
          TAG,
          "device : VID:"
              + usbDevice.getVendorId()
              + " PID:"
              + usbDevice.getProductId()
              + " DeviceClass:"
              + usbDevice.getDeviceClass()
              + " DeviceID:"
              + usbDevice.getDeviceId()
              + " "
              + usbDevice.getManufacturerName());

      HeadsetModel model = DeviceChecker.getDevice(usbDevice);
      // The toast is shown for every attached device, including unknown ones.
      ToastUtils.makeToast(context, usbDevice.getProductId() + " " + model.toString());

      // Unknown devices stop here, so the service runs only for models that DeviceChecker
      // recognizes.
      if (model != HeadsetModel.UNKNOWN_DEVICE) {
        SLog.d(TAG, "model : " + model.getNumber());
        Intent serviceIntent = new Intent(context, MainService.class);
        serviceIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        // The cast selects the Parcelable overload of putExtra, matching ServiceLaunchActivity.
        serviceIntent.putExtra("model", (Parcelable) model);
        context.startForegroundService(serviceIntent);
      }
    }
  }
}
