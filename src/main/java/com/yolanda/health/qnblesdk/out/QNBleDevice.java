/*
 * Describes one scale seen during discovery. getBleDevice overwrites every field from a ScanResult
 * and returns this same object, so one instance can be refilled per sighting.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.yolanda.health.qnblesdk.config.SdkConfig;

/**
 * A scale found by discovery.
 */
public class QNBleDevice {
    private String mac;
    private String name;
    private String model;
    private int rssi;
    private boolean screenOn;
    private int method;

    /**
     * Fills this device from a sighting; the algorithm comes from SdkConfig's model table.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        mac = scanResult.getDevice().getAddress();
        name = scanResult.getLocalName();
        model = scanResult.getInternalModel();
        rssi = scanResult.getRssi();
        screenOn = scanResult.isScreenOn();
        // Depends on model being set just above and on SdkConfig already holding the init file's
        // table; an unknown or null model gets DOUBLE_FREQUENCY_V2.
        method = SdkConfig.getMethod(model);
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public int getMethod() {
        return method;
    }
}
