package com.dravanex.qnble.blemanage.profile;

/**
 * What a BleManager reports of its connection.
 */
public interface BleManagerCallbacks {
    void onDeviceConnecting();

    void onDeviceConnected();

    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    /**
     * The link was lost without disconnect() being asked for.
     */
    void onLinklossOccur();

    /**
     * The device has the required services; initGatt's requests start now.
     */
    void onServicesDiscovered();

    /**
     * All of initGatt's requests have run.
     */
    void onDeviceReady();

    void onError(String message, int errorCode);

    /**
     * The device lacks a required service or characteristic; it is disconnected next.
     */
    void onDeviceNotSupported();
}
