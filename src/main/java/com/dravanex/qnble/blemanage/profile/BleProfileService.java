package com.dravanex.qnble.blemanage.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Connects to the device whose address the start intent carries, and turns each of the manager's
 * callbacks into a local broadcast tagged with that address. It stops itself once disconnected.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    private BleManager mBleManager;
    protected boolean mConnected;
    protected String mDeviceAddress;

    protected abstract BleManager initializeManager();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        if (address == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mDeviceAddress = address;
        mBleManager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void broadcast(Intent intent) {
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastState(int state) {
        broadcast(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, state));
    }

    @Override
    public void onDeviceConnecting() {
        broadcastState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        broadcastState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        broadcastState(STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        broadcastState(STATE_DISCONNECTED);
        stopSelf();
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        broadcastState(STATE_LINK_LOSS);
        stopSelf();
    }

    @Override
    public void onServicesDiscovered() {
        broadcast(new Intent(BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        broadcast(new Intent(BROADCAST_DEVICE_READY));
    }

    @Override
    public void onError(String message, int errorCode) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_ERROR_CODE, errorCode));
    }

    @Override
    public void onDeviceNotSupported() {
        onError("device not supported", BleManager.ERROR_DEVICE_NOT_SUPPORTED);
    }
}
