/*
 * Holds the height, gender code and birthday that body-composition results are computed for, and
 * carries them through an Android Parcel. Age is not stored: calcAge works it out from the
 * birthday on every call, so it can change between calls and goes negative for a future birthday.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.yolanda.health.qnblesdk.utils.DateUtils;

import java.util.Date;

/**
 * The user a measurement is computed for: height in cm, gender 1 male and 0 female, birthday.
 */
public class BleUser implements Parcelable {
    private final int height;
    private final int gender;
    private final Date birthday;

    public BleUser(int height, int gender, Date birthday) {
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
    }

    public int getHeight() {
        return height;
    }

    public int getGender() {
        return gender;
    }

    public int calcAge() {
        return DateUtils.getAge(birthday);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(height);
        dest.writeInt(gender);
        // Birthday goes as epoch milliseconds and must be non-null; CREATOR reads height, gender,
        // then time in this same order.
        dest.writeLong(birthday.getTime());
    }

    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in.readInt(), in.readInt(), new Date(in.readLong()));
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
