package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * ConnectionReceiver (设备连接监听类)
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private QNBleDevice device;
    private QNBleConnectionChangeListener listener;
    private int state;

    /**
     * The device may be null here; onReceive then logs and ignores every broadcast until setDevice
     * supplies one.
     */
    public ConnectionReceiver(QNBleConnectionChangeListener listener, QNBleDevice device) {
        this.listener = listener;
        this.device = device;
    }

    /**
     * Last state set by onReceive: 0 disconnected, 1 connected or ready, 2 connecting or services
     * found, 3 disconnecting or error. It starts at 0.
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
        if (device == null) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // State is reset to 0 before the switch, so any unmatched action or connection code leaves
        // it at 0.
        state = 0;
        // A null action would throw here, because switching on a String calls hashCode on it.
        switch (intent.getAction()) {
            case "com.dravanex.ble.DEVICE_READY":
                state = 1;
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                state = 2;
                listener.onServiceSearchComplete(device);
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing extra defaults to 0 and is handled as a disconnect.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (connectionState){
                    case 0:
                        state = 0;
                        listener.onDisconnected(device);
                        break;
                    case 1:
                        state = 1;
                        listener.onConnected(device);
                        break;
                    case 2:
                        state = 2;
                        listener.onConnecting(device);
                        break;
                    case 3:
                        state = 3;
                        listener.onDisconnecting(device);
                        break;
                    // -1 reports disconnecting to the listener but stores state 0, unlike code 3,
                    // which stores 3.
                    case -1:
                        state = 0;
                        listener.onDisconnecting(device);
                        break;
                    // 5~10: 秤的状态变化
                    case 5:
                        state = 1;
                        listener.onScaleStateChange(device, 5);
                        break;
                    case 6:
                        state = 1;
                        listener.onScaleStateChange(device, 6);
                        break;
                    case 7:
                        state = 1;
                        listener.onScaleStateChange(device, 7);
                        break;
                    case 8:
                        state = 1;
                        listener.onScaleStateChange(device, 8);
                        break;
                    case 9:
                        state = 1;
                        listener.onScaleStateChange(device, 9);
                        break;
                    case 10:
                        state = 1;
                        listener.onScaleStateChange(device, 10);
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                // Errors store state 3, the same value as disconnecting.
                state = 3;
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: "+ errorCode+";msg:"+msg);
                listener.onConnectError(device, errorCode);
                break;
            // Adapter state changes are received but produce no callback and leave state at 0.
            case "android.bluetooth.adapter.action.STATE_CHANGED":
                break;
        }
    }
}
