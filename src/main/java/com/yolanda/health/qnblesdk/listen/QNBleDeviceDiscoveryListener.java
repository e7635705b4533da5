/*
 * Receives scan start and stop events and each scale that discovery reports.
 */
package com.yolanda.health.qnblesdk.listen;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onStartScan();

    void onStopScan();
}
