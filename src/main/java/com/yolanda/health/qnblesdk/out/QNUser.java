package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * A user built by QNBleApi.buildUser; gender is "male" or "female".
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthday;

    public QNUser buildUser(String userId, int height, String gender, Date birthday) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        return this;
    }

    /**
     * @return the user as the scale service takes it, or null when the gender is neither "male"
     * nor "female"
     */
    public BleUser getBleUser(QNUser user) {
        // Reads the fields of user, not of this instance. The match is case-sensitive, so "Male"
        // yields null and callers must handle that.
        if ("male".equals(user.gender)) {
            return new BleUser(user.height, 1, user.birthday);
        }
        if ("female".equals(user.gender)) {
            return new BleUser(user.height, 0, user.birthday);
        }
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }
}
