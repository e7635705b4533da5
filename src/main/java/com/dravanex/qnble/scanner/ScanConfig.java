package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Settings of the LE scan that BleScanService runs.
 */
public class ScanConfig {
    private final int scanMode;

    private ScanConfig(int scanMode) {
        this.scanMode = scanMode;
    }

    public int getScanMode() {
        return scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        public ScanConfig build() {
            return new ScanConfig(scanMode);
        }
    }
}
