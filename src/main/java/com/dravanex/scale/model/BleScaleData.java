package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.ble.ScaleBleService;

import java.util.Date;

/**
 * One measurement of the scale. Weight is in kg, resistances in ohm; init computes BMI and body
 * fat for a user.
 */
public class BleScaleData implements Parcelable {
    private String mac;
    private Date measureTime;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    private double heartIndex;
    private double bmi;
    private double bodyfat;
    private int gender;

    public BleScaleData() {
    }

    /**
     * BMI from the weight and the user's height; body fat (Sun et al. 2003) from the impedance the
     * algorithm reads: 50 kHz for single frequency, else 500 kHz unless that is 0. Without an
     * impedance the body fat is 0.
     */
    public void init(int algorithm, BleUser user) {
        gender = user.getGender();
        double height = user.getHeight();
        bmi = round1(weight / (height / 100 * height / 100));
        boolean singleFrequency = algorithm == ScaleBleService.SINGLE_FREQUENCY || algorithm == ScaleBleService.SINGLE_FREQUENCY_V2;
        int resistance = singleFrequency || resistance500 == 0 ? resistance50 : resistance500;
        if (resistance <= 0 || weight <= 0) {
            bodyfat = 0;
            return;
        }
        double heightSquareByResistance = height * height / resistance;
        double fatFreeMass = gender == 1
                ? -10.68 + 0.65 * heightSquareByResistance + 0.26 * weight + 0.02 * resistance
                : -9.53 + 0.69 * heightSquareByResistance + 0.17 * weight + 0.02 * resistance;
        bodyfat = round1((weight - fatFreeMass) / weight * 100);
    }

    /**
     * Cardiac index in l/min/m2: heart rate times stroke volume (70 ml for men, 60 ml for women,
     * 0.3 ml less a year past 30) over the Du Bois body surface area.
     */
    public double calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        double strokeVolume = (gender == 1 ? 70 : 60) - 0.3 * Math.max(0, age - 30);
        double bodySurfaceArea = 0.007184 * Math.pow(weight, 0.425) * Math.pow(height, 0.725);
        return round1(heartRate * strokeVolume / 1000 / bodySurfaceArea);
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public int getGender() {
        return gender;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeLong(measureTime == null ? -1 : measureTime.getTime());
        dest.writeDouble(weight);
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeInt(gender);
    }

    private BleScaleData(Parcel in) {
        mac = in.readString();
        long time = in.readLong();
        measureTime = time == -1 ? null : new Date(time);
        weight = in.readDouble();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        gender = in.readInt();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
