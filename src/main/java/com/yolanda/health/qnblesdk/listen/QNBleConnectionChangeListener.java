package com.yolanda.health.qnblesdk.listen;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * Events of one scale: onScaleStateChange reports measuring progress, the other calls the state of
 * the link.
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);

    /**
     * @param scaleState 5 measuring started, 6 real-time weight, 7 body fat, 8 heart rate,
     *                   9 measurement done, 10 body fat already measured
     */
    void onScaleStateChange(QNBleDevice device, int scaleState);
}
