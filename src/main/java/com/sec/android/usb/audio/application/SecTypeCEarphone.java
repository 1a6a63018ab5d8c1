/*
 * Application subclass that holds process-wide earphone state: the connected model, a
 * physical-state code and a firmware-update flag, reached through the static instance stored by
 * the constructor. At creation it reads the attached USB device, observes the process lifecycle
 * and registers a receiver for USB attach and detach broadcasts. Moving to the foreground
 * refreshes the model and starts MainService when the model is known. Moving to the background
 * stops MainService unless a firmware update is in progress. setEarphoneState drives that update
 * flag, so the order of state changes decides whether the service may be stopped.
 */
package com.sec.android.usb.audio.application;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.service.DeviceChecker;
import com.sec.android.usb.audio.service.EarphoneStateManager;
import com.sec.android.usb.audio.service.MainService;
import com.sec.android.usb.audio.util.SLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//TODO setter, getter 접근 제어자 변경
public class SecTypeCEarphone extends Application implements LifecycleObserver {
    public static final String TAG = "SecTypeCEarphone";

    private static SecTypeCEarphone mInstance = null; //생성자에서 저장되며 getInstance를 통해 접근

    //setHeadsetManager 로 전달받은 HeadsetManager
    private HeadsetManager mHeadsetManager = null;
    /**
     * Only set and read through the accessors at the end of the class.
     */
    private UsbDevice mUsbDevice;

    //USB 장치 부착/해제 브로드캐스트를 받는 리시버
    private EarphoneStateManager mEarphoneStateManager;

    //현재 연결된 이어폰 모델, 연결된 장치가 없으면 UNKNOWN_DEVICE
    private HeadsetModel mConnectedEarphoneModel = HeadsetModel.UNKNOWN_DEVICE;

    //펌웨어 업데이트 진행 중 여부, 진행 중에는 MainService 를 중지하지 않음
    private boolean mIsFwUpdating = false;

    /**
     * Holds one of the constants 0 to 6 below and starts disconnected.
     */
    private int mEarphoneState = EARPHONE_PHYSICALLY_STATE_DISCONNECTED;

    public int getEarphoneState(){
        return mEarphoneState;
    }
    /**
     * Only 0, 1 and 6 change the firmware-update flag in setEarphoneState; the other states leave
     * it as it was.
     */
    public static final int EARPHONE_PHYSICALLY_STATE_DISCONNECTED = 0;
    public static final int EARPHONE_PHYSICALLY_STATE_CONNECTED = 1;
    public static final int EARPHONE_PHYSICALLY_STATE_READY_REBOOT_TO_DFU = 2;
    public static final int EARPHONE_PHYSICALLY_STATE_CONNECTED_DFU = 3;
    public static final int EARPHONE_PHYSICALLY_STATE_FIRMWARE_DOWNLOADING = 4;
    public static final int EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FINISHED = 5;
    public static final int EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED = 6;

    //멀티 스레드 상황에서의 경합 상태 방지를 위해 lock 기법을 사용
    private final Lock mLock = new ReentrantLock();

    //앱 프로세스가 포그라운드인지 확인하기 위한 변수
    private boolean mIsForegrounded = false;

    /**
     * Android constructs the Application once per process, so getInstance returns null only before
     * that.
     */
    public SecTypeCEarphone() {
        mInstance = this;
    }

    public static SecTypeCEarphone getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SLog.d(TAG, "onCreate");

        setupLifecycleListener();

        // An attached but unrecognised device records UNKNOWN_DEVICE and leaves the state
        // disconnected.
        UsbDevice usbDevice = DeviceChecker.getUsbDevice(this);
        if (usbDevice != null) {
            mConnectedEarphoneModel = DeviceChecker.getDevice(usbDevice);
            if (mConnectedEarphoneModel != HeadsetModel.UNKNOWN_DEVICE) {
                mEarphoneState = EARPHONE_PHYSICALLY_STATE_CONNECTED;
            }
        }

        // Set here as well as on ON_START, so the flag reads true from creation.
        mIsForegrounded = true;

        registEarphoneStateManager(); //TODO 여기서 사용하는게 맞는지 확인 필요
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SLog.d(TAG, "onTerminate");
        unregistEarphoneStateManager(); //TODO 여기서 사용하는게 맞는지 확인 필요
    }

    public void setHeadsetManager(HeadsetManager headsetManager) {
        SLog.d(TAG, "setHeadsetManager - " + headsetManager);
        mHeadsetManager = headsetManager;
    }

    public HeadsetManager getHeadsetManager() {
        return mHeadsetManager;
    }


    public HeadsetModel getConnectedEarphoneModel() {
        return mConnectedEarphoneModel;
    }

    /**
     * Setting UNKNOWN_DEVICE turns later startMainService calls into no-ops.
     */
    public void setConnectedEarphoneModel(HeadsetModel connectedEarphoneModel) {
        mConnectedEarphoneModel = connectedEarphoneModel;
    }

    /**
     * For example, 6 then 4 then 5 keeps the flag true throughout; only a later 1 or 0 clears it
     * and lets the service stop.
     */
    public void setEarphoneState(int state){
        mEarphoneState = state;
        SLog.d(TAG, "setEarphoneState = " + state);
        if(state == EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED) {
            mIsFwUpdating = true;
        } else if (state == EARPHONE_PHYSICALLY_STATE_CONNECTED ||
                   state == EARPHONE_PHYSICALLY_STATE_DISCONNECTED) {
            mIsFwUpdating = false;
        }
        SLog.d(TAG, "setEarphoneState mIsFwUpdating = " + mIsFwUpdating);
    }


    public boolean isFirmwareUpdatingState() {
        SLog.d(TAG, "isFirmwareUpdatingState, result : " + mIsFwUpdating);
        return mIsFwUpdating;
    }


    private void setupLifecycleListener() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        SLog.d(TAG, "onMoveToForeground");

        mIsForegrounded = true;
        // Unlike onCreate, this does not touch mEarphoneState. With no device attached, the
        // previous model is kept and still decides whether the service starts.
        UsbDevice usbDevice = DeviceChecker.getUsbDevice(this);
        if (usbDevice != null) {
            mConnectedEarphoneModel = DeviceChecker.getDevice(usbDevice);
        }

        startMainService();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        mIsForegrounded = false;

        // The stop call runs while the log message is built, and its result is what gets logged.
        SLog.d(TAG, "onMoveToBackground, result : " + stopMainService());
    }

    public boolean isIsForegrounded() {
        return mIsForegrounded;
    }

    /**
     * Returns true only when the model is known and startService did not throw.
     */
    public boolean startMainService() {
        boolean isStarted = false;

        if (mConnectedEarphoneModel != HeadsetModel.UNKNOWN_DEVICE) {
            SLog.d(TAG, "start MainService");

            try {
                startService(new Intent(this, MainService.class));
                isStarted = true;
            } catch (Exception e) {
                SLog.e(TAG, "Exception when start MainService.");
                e.printStackTrace();
            }
        }

        return isStarted;
    }

    public boolean stopMainService() {
        boolean isStopped = false;

        // Reads the flag through the static instance, which is this same object.
        if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {

            // True means a stop was requested, not that the service was running.
            isStopped = true;

            SLog.d(TAG, "stopMainService");

            stopService(new Intent(this, MainService.class));
        }

        return isStopped;
    }

    private void registEarphoneStateManager() {

        // The lock keeps the null check and the registration from interleaving with
        // unregistEarphoneStateManager. The finally block releases it even when registration
        // throws.
        mLock.lock();

        try{
            SLog.d(TAG, "registEarphoneStateManager");

            if(mEarphoneStateManager == null) {

                //USB 장치 부착 및 해제를 감지하는 리시버
                mEarphoneStateManager = new EarphoneStateManager();

                //리시버 등록에 사용되는 '인텐트 필터' 선언 및 초기화
                IntentFilter intent = new IntentFilter();

                //USB 장치 부착시 및 해제시 브로드캐스트 인텐트 필터에 등록
                intent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                intent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                registerReceiver(mEarphoneStateManager, intent);

            }
        } catch(Exception e)
        {
            e.getStackTrace();
        }
        finally {
            mLock.unlock();
        }

    }

    private void unregistEarphoneStateManager() {

        mLock.lock();

        try{

            SLog.d(TAG, "unregistEarphoneStateManager");

            // The null check makes a repeated call, or a call before registration, do nothing.
            if(mEarphoneStateManager != null) {

                //리시버 등록 해제
                unregisterReceiver(mEarphoneStateManager);
                // Clearing the field lets a later registration create and register a fresh
                // receiver.
                mEarphoneStateManager = null;

            }
        } catch(Exception e)
        {
            e.getStackTrace();
        }
        finally {
            mLock.unlock();
        }
    }

    public UsbDevice getmUsbDevice() {
        return mUsbDevice;
    }

    public void setmUsbDevice(UsbDevice mUsbDevice) {
        this.mUsbDevice = mUsbDevice;
    }
}
