package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * A measurement stored in the scale while no app was connected; it carries no user, so only the
 * raw values are given.
 */
public class QNScaleStoreData {
    private String mac;
    private Date measureTime;
    private double weight;
    private int resistance50;
    private int resistance500;

    public QNScaleStoreData getStoreData(BleScaleData data, QNBleDevice device) {
        // The mac comes from the device the records were read from, not from the record.
        mac = device.getMac();
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        // Raw impedances are passed on because body fat needs a user, which stored records lack.
        resistance50 = data.getResistance50();
        resistance500 = data.getResistance500();
        return this;
    }

    public String getMac() {
        return mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }
}
