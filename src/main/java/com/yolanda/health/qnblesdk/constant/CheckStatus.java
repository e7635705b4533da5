/*
 * Defines every result code the API hands back, each a fixed numeric code paired with a short
 * English message. Codes are banded by hundreds: 0 for success, 10xx for setup, init file and
 * argument errors, 11xx for listeners, Bluetooth, permission and connection state, and 12xx for
 * user fields.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * Result codes of the API's calls, given to QNResultCallback.
 */
public enum CheckStatus {
    /**
     * OK alone has code 0, the value QNResultCallback reads as success; every other entry is a
     * failure.
     */
    OK(0, "OK"),
    ERROR_NOT_INIT_SDK(1001, "SDK is not initialised"),
    ERROR_INVALIDATE_APP_ID(1002, "invalid appId"),
    ERROR_PACKAGE_NAME(1003, "package name not allowed"),
    ERROR_INIT_FILE(1004, "invalid init file"),
    ERROR_FIRST_DATA_FILE_URI(1005, "init file can't be read"),
    ERROR_ILLEGAL_ARGUMENT(1006, "illegal argument"),
    ERROR_MISS_DISCOVERY_LISTENER(1101, "no discovery listener"),
    ERROR_MISS_DATA_LISTENER(1102, "no data listener"),
    ERROR_BLUETOOTH_CLOSED(1103, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1104, "no location permission"),
    ERROR_CONNECT_WHEN_CONNECTING(1105, "a device is connecting"),
    ERROR_CONNECT_WHEN_HAS_CONNECTED(1106, "a device is connected"),
    ERROR_USER_ID_EMPTY(1201, "user id is empty"),
    ERROR_USER_HEIGHT(1202, "height must be 40 to 240 cm"),
    ERROR_USER_GENDER(1203, "gender must be male or female"),
    ERROR_USER_BIRTHDAY(1204, "birthday is in the future");

    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
