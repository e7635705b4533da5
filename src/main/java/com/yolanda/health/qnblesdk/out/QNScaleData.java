/*
 * Builds the result the app receives for a finished measurement by copying time, weight, BMI, body
 * fat, heart rate and heart index out of a BleScaleData and attaching the QNUser it was measured
 * for.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * A finished measurement as the app receives it.
 */
public class QNScaleData {
    private QNUser user;
    private Date measureTime;
    private double weight;
    private double bmi;
    private double bodyfat;
    private int heartRate;
    private double heartIndex;

    /**
     * Fills this object and returns it; values are taken as BleScaleData already computed them,
     * with no unit change or rounding here.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        this.user = user;
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        bmi = data.getBmi();
        bodyfat = data.getBodyfat();
        heartRate = data.getHeartRate();
        heartIndex = data.getHeartIndex();
        return this;
    }

    public QNUser getUser() {
        return user;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }
}
