/*
 * Holds four discovery settings and persists each as an int in the SDK's preferences file,
 * booleans as 1 or 0. Both save and getConfigFromSp use the no-argument
 * SharedPrefsUtils.getInstance, so SharedPrefsUtils.getInstance(Context) must have run first,
 * otherwise that instance is null.
 */
package com.yolanda.health.qnblesdk.out;

import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.utils.SharedPrefsUtils;

/**
 * Discovery settings; startBleDeviceDiscovery saves them and getConfig reads them back.
 */
public class QNConfig {
    private static final String SP_ALLOW_DUPLICATES = "config_allow_duplicates";
    private static final String SP_ONLY_SCREEN_ON = "config_only_screen_on";
    private static final String SP_DURATION = "config_duration";
    private static final String SP_UNIT = "config_unit";

    private boolean allowDuplicates;
    private boolean onlyScreenOn;
    /**
     * Scan time in ms; 0 scans until stopped.
     */
    private int duration;
    /**
     * setUnit stores any int unchecked; QNUnit.getRealUnit is what maps a value that is not a unit
     * to kg.
     */
    private int unit = QNUnit.WEIGHT_UNIT_KG;

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void save() {
        SharedPrefsUtils sp = SharedPrefsUtils.getInstance();
        sp.putInt(SP_ALLOW_DUPLICATES, allowDuplicates ? 1 : 0);
        sp.putInt(SP_ONLY_SCREEN_ON, onlyScreenOn ? 1 : 0);
        sp.putInt(SP_DURATION, duration);
        sp.putInt(SP_UNIT, unit);
    }

    /**
     * Overwrites this object's fields; keys never saved give no duplicates, all screens, duration
     * 0 (scan until stopped) and kg.
     */
    public QNConfig getConfigFromSp() {
        SharedPrefsUtils sp = SharedPrefsUtils.getInstance();
        // Only a stored 1 reads as true, matching save's encoding.
        allowDuplicates = sp.getInt(SP_ALLOW_DUPLICATES, 0) == 1;
        onlyScreenOn = sp.getInt(SP_ONLY_SCREEN_ON, 0) == 1;
        duration = sp.getInt(SP_DURATION, 0);
        unit = sp.getInt(SP_UNIT, QNUnit.WEIGHT_UNIT_KG);
        return this;
    }
}
