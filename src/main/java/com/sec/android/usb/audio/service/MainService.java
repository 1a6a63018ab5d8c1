/*
 * Runs the USB earphone work: on start it finds the attached device, gets USB permission either
 * silently or through the system dialog, then builds a headset manager that matches the model and
 * registers a connection listener on it. Each connected callback attaches a firmware-updater
 * listener, which drives a progress notification and the foreground state; a finished update goes
 * through handleFotaResult, which posts a result notification, stops the service and broadcasts an
 * outcome code. In-app local broadcasts start, cancel or switch the update mode, and detach and
 * attach events arm and disarm a 5000 ms timeout. mModel must be set by onStartCommand before any
 * init path runs, and onDestroy is the only place that destroys and clears mHeadsetManager.
 */
package com.sec.android.usb.audio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.db.feature.HeadsetModelChecker;
import com.sec.android.usb.audio.eventhandler.ConnectionStatusEventHandler;
import com.sec.android.usb.audio.fota.FwUpdateEventHandler;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.IFotaManager;
import com.sec.android.usb.audio.fota.IFwUpdaterBaseListener;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.function.bes.BesFotaManager;
import com.sec.android.usb.audio.function.bq.BqHeadsetManager;
import com.sec.android.usb.audio.function.synaptics.SynapticsFotaManager;
import com.sec.android.usb.audio.notification.FotaNotificationManager;
import com.sec.android.usb.audio.notification.NotificationInfo;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
  private static final String TAG = "MainService";

  private static final String ChannelId = "USBANCSETTING";
  private static final CharSequence ChannelName = "My Notification";
  /**
   * One id serves the progress notification and startForeground, so later progress updates,
   * disconnected(), handleFotaResult and onDestroy all act on that same notification.
   */
  private static final int NOTIFICATION_ID = 8574325;
  /**
   * Milliseconds to wait after a detach during an update before the update counts as failed.
   */
  private static final long TIMEOUT_DURATION = 5 * 1000;

  /**
   * Must match the action of the PendingIntent and the receiver filter in
   * requestPermissionWithPopUp; ServiceLaunchActivity uses the same string.
   */
  private static final String ACTION_USB_PERMISSION = "com.sec.android.usb.audio.USB_PERMISSION";

  /**
   * Set in onStartCommand from the application singleton and read by init, the connected callback
   * and the local receiver to choose the manager type.
   */
  private HeadsetModel mModel;
  /**
   * Null until an init path builds it; every init path keeps an existing manager rather than
   * replacing it. It is also handed to SecTypeCEarphone.
   */
  private HeadsetManager mHeadsetManager;
  /**
   * The updater and its handler are kept so the handler can be unregistered when a new one is
   * attached and in onDestroy.
   */
  private FwUpdaterBase mFwUpdater;
  private ConnectionStatusEventHandler mConnectionStatusEventHandler;
  private FwUpdateEventHandler mFwUpdateEventHandler;
  private NotificationManager mNotificationManager;
  /**
   * Device found in onStartCommand; both permission paths grant or request permission for this
   * device.
   */
  private UsbDevice mUsbDevice;

  private final IBinder mBinder = new ServiceBinder();
  /**
   * A non-null mTimer means the detach timeout is armed; the attach event, the task itself and
   * onDestroy cancel it.
   */
  private TimerTask mTask = null;
  private Timer mTimer = null;

  @Override
  public void onCreate() {
    SLog.d(TAG, "onCreate");
    // Registered here and unregistered in onDestroy, so control events are handled for the whole
    // life of this service instance.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(
            mLocalBroadcastEventReceiver,
            new IntentFilter(LocalBroadcastConfig.LOCAL_INTENT_FILTER));

    super.onCreate();
  }

  /**
   * Does nothing without a manager; otherwise it removes any earlier connection handler before
   * registering a new one, so only one is ever attached to the manager. It runs after every path
   * that sets up a manager.
   */
  private void registerEventListener() {
    SLog.d(TAG, "registerEventListener");

    if (mHeadsetManager != null) {
      if (mConnectionStatusEventHandler != null) {
        mHeadsetManager.unregistListener(mConnectionStatusEventHandler);
        mConnectionStatusEventHandler = null;
      }

      mConnectionStatusEventHandler = new ConnectionStatusEventHandler();
      mHeadsetManager.registListener(
          mConnectionStatusEventHandler,
          new ConnectionStatusEventHandler.ConnectionStatusEventListener() {
            @Override
            public void connected() {
              SLog.d(TAG, "connected earphone");

              // mModel is read at callback time, so unsupported models never get an updater or the
              // ready broadcast.
              if (HeadsetModelChecker.isHeadsetSupported(mModel)) {
                SLog.d(TAG, "connected EARPHONE_BQ");
                // Runs on every connected callback; each time a fresh updater listener replaces
                // the previous one.
                initFwUpdater();
                // The Synaptics model gets no connection event.
                if (mModel != HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                  sendLocalBroadcastEvent(LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY);
                }
              }
            }

            @Override
            public void disconnected() {
              SLog.d(TAG, "disconnected");
              if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mNotificationManager = null;
              }
            }
          });
    }
  }

  /**
   * Picks the manager by model: both BES FMR models get BesFotaManager, the Synaptics model gets
   * SynapticsFotaManager, and models that pass the BQ check get BqHeadsetManager. Any other model
   * leaves the manager null and nothing is registered. If connectDevice fails, stopSelf is
   * requested but the manager stays assigned, so it is still published and registered here until
   * onDestroy clears it.
   */
  private void init() {
    SLog.d(TAG, "init()");

    if (mModel == HeadsetModel.EARPHONE_BES_FMR
        || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) { // FMR only
      initBesManager();

    } else if (mModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) { // Synaptics only
      initSynapManager();

    } else if (mHeadsetManager == null) {
      if (HeadsetModelChecker.isBQHeadsetSupported(
          mModel)) { // supported for BQ based earphone
        mHeadsetManager = new BqHeadsetManager(getApplicationContext());
      }
    }

    if (mHeadsetManager != null) {
      SecTypeCEarphone.getInstance().setHeadsetManager(mHeadsetManager);
      registerEventListener();
    }
  }

  /**
   * The device comes from SecTypeCEarphone rather than mUsbDevice, and the model number is passed
   * as the pid; a failed connection asks the service to stop.
   */
  private void initSynapManager() {
    if (mHeadsetManager == null) {
      UsbDevice usbDevice = SecTypeCEarphone.getInstance().getmUsbDevice();
      int pid = mModel.getNumber();

      mHeadsetManager = new SynapticsFotaManager(getApplicationContext(), pid, usbDevice);

      if (((IFotaManager) mHeadsetManager).connectDevice()) {
        SLog.i(TAG, "Finish to connected for device");
      } else {
        SLog.e(TAG, "do not connected to device");
        stopSelf(); // destroy
      }
    }
  }

  /**
   * Same flow as initSynapManager but builds a BesFotaManager; a manager that already exists is
   * left untouched and not reconnected.
   */
  private void initBesManager() {
    SLog.d(TAG, "init initBesManager");

    if (mHeadsetManager == null) {
      UsbDevice usbDevice = SecTypeCEarphone.getInstance().getmUsbDevice();
      int pid = mModel.getNumber();

      mHeadsetManager = new BesFotaManager(getApplicationContext(), pid, usbDevice);

      if (((IFotaManager) mHeadsetManager).connectDevice()) {
        SLog.i(TAG, "Finish to connected for device");
      } else {
        SLog.e(TAG, "do not connected to device");
        stopSelf(); // destroy
      }
    }
  }

  /**
   * Returns without work when no device is found or the model is unsupported. Without permission
   * it requests it, and init runs later from the grant path; with permission it calls init unless
   * an update is in progress, so a restart during an update keeps the current manager. The start
   * mode returned is the default from Service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Context context = getApplicationContext();
    SLog.d(TAG, "onStartCommand");

    mUsbDevice = DeviceChecker.getUsbDevice(this);

    if (mUsbDevice != null) {

      mModel = SecTypeCEarphone.getInstance().getConnectedEarphoneModel();
      SLog.d(TAG, "onStartCommand : " + mModel);

      if (HeadsetModelChecker.isHeadsetSupported(mModel)) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(mUsbDevice)) {
          SLog.e(TAG, "onStartCommand : Device have not permission.");
          // The silent grant is used only when the SEM API check passes and the CommonUtils option
          // is off; otherwise the system permission dialog is shown.
          if (CommonUtils.isSupportSemApi(context) && !CommonUtils.isNonSamsungPhoneOptionEnalbed())
            requestPermissionAutoCheck(context, usbManager);
          else requestPermissionWithPopUp(context, usbManager);
        } else {
          if (SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
            SLog.e(TAG, "onStartCommand : updating...");
          } else {
            SLog.e(TAG, "onStartCommand : Device have permission.");
            init();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Looks up this app's uid and grants it permission for mUsbDevice, then runs init unless an
   * update is in progress. Only NameNotFoundException from the package lookup falls back to the
   * dialog; any other failure of the grant is not caught here.
   */
  private void requestPermissionAutoCheck(Context context, UsbManager usbManager) {
    SLog.d(TAG, "requestPermissionAutoCheck");
    try {
      ApplicationInfo info =
          context
              .getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

      usbManager.semGrantDevicePermission(mUsbDevice, info.uid);

      if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
        init();
      }
    } catch (PackageManager.NameNotFoundException ex) {
      SLog.d(
          TAG,
          "requestPermissionAutoCheck : exception occurs, so request permission with pop-up");
      requestPermissionWithPopUp(context, usbManager);
    }
  }

  /**
   * The receiver is registered before the request so the result broadcast is not missed; it
   * unregisters itself after handling one result, and init then runs from there.
   */
  private void requestPermissionWithPopUp(Context context, UsbManager usbManager) {
    SLog.d(TAG, "requestPermissionWithPopUp");

    PendingIntent mPermissionIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
            0);
    context.registerReceiver(
        mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));

    usbManager.requestPermission(mUsbDevice, mPermissionIntent);
  }

  /**
   * Cancels a pending timeout, drops the local receiver, removes the progress notification,
   * detaches the connection and updater handlers, and only then destroys the manager. The updater
   * handler is detached only when a manager still exists.
   */
  @Override
  public void onDestroy() {
    SLog.d(TAG, "destroy");

    if (mTimer != null) {
      mTimer.cancel();
    }

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastEventReceiver);

    FotaNotificationManager.destroyNotification(getApplicationContext(), NOTIFICATION_ID);
    if (mHeadsetManager != null) {
      if (mConnectionStatusEventHandler != null) {
        mHeadsetManager.unregistListener(mConnectionStatusEventHandler);
      }

      if (mFwUpdater != null) {
        if (mFwUpdateEventHandler != null) {
          mFwUpdater.unregistListener(mFwUpdateEventHandler);
        }
      }

      mHeadsetManager.destroy();
      mHeadsetManager = null;
    }

    mUsbDevice = null;
    mModel = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    SLog.d(TAG, "onBind");
    // Every client gets the same binder, which hands back this service instance.
    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
    SLog.d(TAG, "onRebind");
    super.onRebind(intent);
  }

  /**
   * Lets clients bound in the same process reach this instance directly through getService.
   */
  public class ServiceBinder extends Binder {
    public MainService getService() {
      return MainService.this;
    }
  }

  /**
   * The event code travels under MESSAGE_KEY on the local filter, so only receivers inside this
   * app process get it.
   */
  private void sendLocalBroadcastEvent(int event) {
    SLog.d(TAG, "sendLocalBroadcastEvent : " + event);

    Intent intent = new Intent(LocalBroadcastConfig.LOCAL_INTENT_FILTER);
    intent.putExtra(LocalBroadcastConfig.MESSAGE_KEY, event);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private BroadcastReceiver mLocalBroadcastEventReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A missing extra reads as 0, which has no case. Codes without a case, including those
          // sent by this service, are ignored.
          int event = intent.getIntExtra(LocalBroadcastConfig.MESSAGE_KEY, 0);
          SLog.d(TAG, "LocalBroadcastEventReceiver onReceive event = " + event);

          switch (event) {
            // If onStartCommand has not built a manager, one is built here for the BES and
            // Synaptics models, and then connectDevice is called again. When the manager was just
            // built, the connection is therefore attempted twice: once inside the init method and
            // once below, and a failure in either place requests a stop.
            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA_SERVICE:
              SLog.d(
                  TAG,
                  "LocalBroadcastEventReceiver onReceive event ="
                      + " LOCAL_BROADCAST_EVENT_START_FOTA_SERVICE");

              if (mHeadsetManager == null) {
                if (mModel == HeadsetModel.EARPHONE_BES_FMR
                    || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) {

                  initBesManager();

                } else if (mModel
                    == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                  initSynapManager();
                }

                if (mHeadsetManager != null) {
                  SecTypeCEarphone.getInstance().setHeadsetManager(mHeadsetManager);
                  registerEventListener();
                }
              }

              if (((IFotaManager) mHeadsetManager).connectDevice()) {
                SLog.i(TAG, "Finish to connected for device");
              } else {
                SLog.e(TAG, "do not connected to device");
                stopSelf(); // destroy
              }
              break;

            // Builds the manager on demand in the same way, then starts the update with an empty
            // Intent; with no manager nothing starts.
            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA:
              SLog.d(TAG, "LocalBroadcastEventReceiver onReceive event = LOCAL_BROADCAST_EVENT_START_FOTA");

              if (mHeadsetManager == null) {
                if (mModel == HeadsetModel.EARPHONE_BES_FMR
                    || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) {

                  initBesManager();

                } else if (mModel
                    == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                  initSynapManager();
                }

                if (mHeadsetManager != null) {
                  SecTypeCEarphone.getInstance().setHeadsetManager(mHeadsetManager);
                  registerEventListener();
                }
              }

              if (mHeadsetManager != null) {
                Intent firmwareIntent = new Intent();
                ((IFotaManager) mHeadsetManager).startFota(firmwareIntent);
              }
              break;

            // Switches the device into download mode through the manager; ignored when no manager
            // exists.
            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_CHANGE_DOWNLOAD_MODE_FOTA:
              SLog.d(TAG, "LocalBroadcastEventReceiver onReceive event = LOCAL_BROADCAST_EVENT_CHANGE_DOWNLOAD_MODE_FOTA");
              if (mHeadsetManager != null) {
                SLog.d(TAG, "BES_FMR deviceChangeDownloadMode");
                ((IFotaManager) mHeadsetManager).deviceChangeDownloadMode();
              }
              break;

            // Stops a running update through the manager; does nothing without a manager.
            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_CANCEL_FOTA:
              if (mHeadsetManager != null) {
                ((IFotaManager) mHeadsetManager).stopFota();
              }
              break;

            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED: // start FOTA timeout timer
              // The timer is armed only while the firmware update state is set. If the attach
              // event does not arrive within 5000 ms, the update is treated as failed.
              if (SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
                SLog.d(TAG, "Wait Timer Start");

                mTask =
                    new TimerTask() {
                      @Override
                      public void run() {
                        // Runs on the Timer thread, not the main thread. It marks the earphone
                        // disconnected and reports failure, which stops the service, then clears
                        // the timer so a later attach event finds nothing to cancel.
                        SLog.d(TAG, "Timed out");
                        SecTypeCEarphone.getInstance()
                            .setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_DISCONNECTED);

                        handleFotaResult(false);
                        stopForeground(true);
                        Timer timer = mTimer;
                        if (timer != null) {
                          timer.cancel();
                        }
                        mTimer = null;
                      }
                    };
                // The attach case and onDestroy cancel the timer through this field.
                mTimer = new Timer();
                mTimer.schedule(mTask, TIMEOUT_DURATION); // max 5 seconds
              }
              break;
            // An attach event within 5000 ms disarms the timeout, so the update continues; without
            // an armed timer it does nothing.
            case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_ATTACHED: // cancel FOTA timeout timer
              if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
              }
              break;
          }
        }
      };

  /**
   * Needs a non-null mHeadsetManager; it is called only from the connected callback of a
   * registered manager. The listener maps update events onto one progress bar of 100, where the
   * download phase covers 0 to 10 and the chip write covers 10 to 100.
   */
  private void initFwUpdater() {
    SLog.d(TAG, "initFwUpdater");

    // The handler of an earlier connected callback is dropped first, so results are handled once.
    if (mFwUpdater != null && mFwUpdateEventHandler != null) {
      mFwUpdater.unregistListener(mFwUpdateEventHandler);
    }
    mFwUpdater = mHeadsetManager.getFwUpdater();

    mFwUpdateEventHandler = new FwUpdateEventHandler();
    mFwUpdater.registListener(
        mFwUpdateEventHandler,
        new IFwUpdaterBaseListener() {
          @Override
          public void onStart(int updateType) {
            SLog.d(TAG, "FwUpdateEventHandler onStart updateType = " + updateType);
            // On a download start, posts the bar at 0 of 100 and promotes the service to the
            // foreground under the same notification id.
            if (updateType == IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER) {
              NotificationInfo info = new NotificationInfo();
              info.setContentTitle(
                  getResources().getString(R.string.fw_update_progress));
              SLog.d(
                  TAG,
                  "FwUpdateEventHandler onStart context : " + getApplicationContext());
              NotificationCompat.Builder builder =
                  FotaNotificationManager.createNotification(
                          getApplicationContext(), FotaNotificationManager.FOTA_PROGRESS_NOTIFICATION, info)
                      .setProgress(100, 0, false);

              NotificationManager notificationManager =
                  FotaNotificationManager.getNotificationManager(getApplicationContext());
              Notification notification = builder.build();
              notificationManager.notify(NOTIFICATION_ID, notification);
              startForeground(NOTIFICATION_ID, notification);
            }
          }

          @Override
          public void onEnd(int updateType, boolean result) {
            SLog.d(
                TAG, "FwUpdateEventHandler onEnd updateType = " + updateType + " isSuccess = " + result);

            // A false result changes nothing here. On success, a download moves the bar to 10 and
            // any other type finishes the update as successful.
            if (result) {
              if (updateType == IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER) {
                NotificationInfo info = new NotificationInfo();
                info.setContentTitle(
                    getResources().getString(R.string.fw_update_progress));
                NotificationCompat.Builder builder =
                    FotaNotificationManager.createNotification(
                            getApplicationContext(), FotaNotificationManager.FOTA_PROGRESS_NOTIFICATION, info)
                        .setProgress(100, 10, false);

                NotificationManager notificationManager =
                    FotaNotificationManager.getNotificationManager(getApplicationContext());
                notificationManager.notify(NOTIFICATION_ID, builder.build());
              } else {
                handleFotaResult(result);
              }
            }
          }

          @Override
          public void onProgress(int updateType, int total, int progress) {
            SLog.d(
                TAG, "FwUpdateEventHandler onProgress updateType = " + updateType + " index = " + progress);

            // Only the chip-write phase moves the bar, and total is ignored: progress 0 gives 10,
            // progress 50 gives (int) 45.0 + 10 = 55, and progress 100 gives 100.
            if (updateType == IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP) {
              NotificationInfo info = new NotificationInfo();
              info.setContentTitle(
                  getResources().getString(R.string.fw_update_progress));

              NotificationCompat.Builder builder =
                  FotaNotificationManager.createNotification(
                          getApplicationContext(), FotaNotificationManager.FOTA_PROGRESS_NOTIFICATION, info)
                      .setProgress(100, (int) (progress * 0.9) + 10, false);

              NotificationManager notificationManager =
                  FotaNotificationManager.getNotificationManager(getApplicationContext());
              notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
          }

          @Override
          public void onError(int updateType, int errorCode) {
            SLog.d(TAG, "FwUpdateEventHandler onError code = " + errorCode);
          }

          @Override
          public void onCheckedFotaUpdateAvailable(
              boolean isAvailable,
              String latestVersion,
              int size,
              ArrayList<HashMap<String, String>> description,
              ArrayList<String> locale) {}
        });
  }

  /**
   * Handles the result of the dialog request. A grant runs init only after it checks the device is
   * present and permission really holds, and only when no manager exists yet; a denial ends the
   * service. Either way it unregisters itself, so it is registered again for each new dialog
   * request.
   */
  final BroadcastReceiver mUsbPermissionReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action.equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
              UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbDevice != null && usbManager != null && usbManager.hasPermission(usbDevice)) {
                  SLog.d(TAG, "USB permission granted");

                  if (mHeadsetManager == null) {
                    init();
                  }
                }
              } else {
                SLog.d(TAG, "USB permission denied for device " + usbDevice);
                // A denial stops the service and broadcasts the permission denial.
                endService(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_PERMISSION_DENY);
              }
              context.unregisterReceiver(this);
            }
          }
        }
      };

  /**
   * Stops the service through an explicit Intent rather than stopSelf, then sends the code to
   * local listeners.
   */
  private void endService(Context context, int subErrorCode) {
    SLog.d(TAG, "endService");

    Intent service = new Intent(context, MainService.class);
    context.stopService(service);
    sendLocalBroadcastEvent(subErrorCode);
  }

  /**
   * The service end means success and a failed FOTA means failure. The result is posted under a
   * separate id, so it stays after the progress notification (NOTIFICATION_ID) is removed below.
   */
  private void handleFotaResult(boolean result) {
    SLog.d(TAG, "handleFotaResult isSuccess = " + result);

    NotificationInfo info = new NotificationInfo();
    int subErrorCode;
    // The title is the same for both outcomes; only the text and the broadcast code differ.
    String title = getResources().getString(R.string.fw_update_title);
    info.setContentTitle(title);

    if (result) {
      subErrorCode = LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_SERVICE_END;
      info.setContentText(getResources().getString(R.string.fw_update_successful));
    } else { // error
      subErrorCode = LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_FOTA_FAILED;
      info.setContentText(getResources().getString(R.string.fw_update_fail));
    }

    NotificationCompat.Builder builder =
        FotaNotificationManager.createNotification(
            getApplicationContext(), FotaNotificationManager.FOTA_DONE_NOTIFICATION, info);

    FotaNotificationManager.getNotificationManager(getApplicationContext())
        .notify(FotaNotificationManager.FOTA_END_ID, builder.build());

    stopForeground(true);
    FotaNotificationManager.destroyNotification(getApplicationContext(), NOTIFICATION_ID);
    endService(getApplicationContext(), subErrorCode);
  }
}
