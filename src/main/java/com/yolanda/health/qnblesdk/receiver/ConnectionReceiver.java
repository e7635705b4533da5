/*
 * Turns BLE profile service broadcasts about one bound device into callbacks on a
 * connection-change listener, and records the last derived connection state, which getState
 * returns. onReceive drops null intents and does nothing until a device is bound, either through
 * the constructor or setDevice. Connection-state broadcasts carry an int extra that picks a
 * listener callback. Scale measurement phases are forwarded as onScaleStateChange while the stored
 * state stays connected, and error broadcasts pass their code to onConnectError.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * ConnectionReceiver (设备连接监听类)
 */
public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * This is the device passed to every listener callback; setDevice can rebind the same receiver
     * to another device.
     */
    private QNBleDevice device;
    private QNBleConnectionChangeListener listener;
    /**
     * Holds Java's default 0 until the first broadcast is handled after a device is bound, and
     * afterwards one of the BleProfileService state constants.
     */
    private int state;

    public ConnectionReceiver(QNBleConnectionChangeListener listener, QNBleDevice device) {
        this.listener = listener;
        this.device = device;
    }

    /**
     * Reflects only the most recent handled broadcast; broadcasts dropped for a null intent or
     * null device leave the previous value in place.
     */
    public int getState() {
        return state;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Checked before state is touched, so an unbound receiver neither changes getState nor
        // calls the listener.
        if (device == null) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // State is reset to disconnected before the switch, so any unmatched action or connection
        // code leaves it there.
        state = BleProfileService.STATE_DISCONNECTED;
        switch (intent.getAction()) {
            // Device ready only updates the stored state; the listener gets no callback for it.
            case BleProfileService.BROADCAST_DEVICE_READY:
                state = BleProfileService.STATE_CONNECTED;
                break;
            // Service discovery stores connecting rather than connected, because the device is not
            // yet ready, and notifies onServiceSearchComplete.
            case BleProfileService.BROADCAST_SERVICES_DISCOVERED:
                state = BleProfileService.STATE_CONNECTING;
                listener.onServiceSearchComplete(device);
                break;
            case BleProfileService.BROADCAST_CONNECTION_STATE:
                // A missing extra is handled as a disconnect.
                int connectionState = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
                // For example, an extra of STATE_CONNECTING stores connecting and calls
                // onConnecting; a code matching no case produces no callback and keeps the
                // disconnected value set before the outer switch.
                switch (connectionState){
                    case BleProfileService.STATE_DISCONNECTED:
                        state = BleProfileService.STATE_DISCONNECTED;
                        listener.onDisconnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTED:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onConnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTING:
                        state = BleProfileService.STATE_CONNECTING;
                        listener.onConnecting(device);
                        break;
                    case BleProfileService.STATE_DISCONNECTING:
                        state = BleProfileService.STATE_DISCONNECTING;
                        listener.onDisconnecting(device);
                        break;
                    // Link loss reports disconnecting to the listener but stores disconnected,
                    // unlike disconnecting itself.
                    case BleProfileService.STATE_LINK_LOSS:
                        state = BleProfileService.STATE_DISCONNECTED;
                        listener.onDisconnecting(device);
                        break;
                    // 5~10: 秤的状态变化
                    case ScaleBleService.STATE_START_MEASURE:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_START_MEASURE);
                        break;
                    case ScaleBleService.STATE_REAL_TIME:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_REAL_TIME);
                        break;
                    case ScaleBleService.STATE_BODYFAT:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_BODYFAT);
                        break;
                    case ScaleBleService.STATE_HEART_RATE:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_HEART_RATE);
                        break;
                    case ScaleBleService.STATE_MEASURE_COMPLETED:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_MEASURE_COMPLETED);
                        break;
                    case ScaleBleService.STATE_HAS_MEASURE_BODYFAT:
                        state = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_HAS_MEASURE_BODYFAT);
                        break;
                }
                break;
            case BleProfileService.BROADCAST_ERROR:
                // Errors store the disconnecting state.
                state = BleProfileService.STATE_DISCONNECTING;
                // A missing error code reads as 0; a missing message is null and is logged as the
                // text null by string concatenation.
                int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                String msg = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: "+ errorCode+";msg:"+msg);
                // The listener receives only the code; the message goes only to the log.
                listener.onConnectError(device, errorCode);
                break;
            // Adapter state changes are received but produce no callback and leave state at
            // disconnected.
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                break;
        }
    }
}
