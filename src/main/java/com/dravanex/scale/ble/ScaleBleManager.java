/*
 * Binds a scale's GATT services to read and write channels and relays each incoming value to the
 * callback. On service discovery, isRequiredServiceSupported picks one of two service layouts,
 * calling setHoltek when the UUID_IBT_SERVICES_1 service exists, and stores the characteristics it
 * finds in shared fields. initGatt then queues notification, indication and model requests for
 * them. The three write methods choose a target from the same fields, and because
 * onDeviceDisconnected clears them, writes made before the next discovery send nothing.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    /**
     * onReceiveData gets every notified, indicated or read value; setHoltek is called on each
     * discovery that finds the UUID_IBT_SERVICES_1 service.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void setHoltek();
    }

    /**
     * Each field is null until discovery finds that characteristic, and again after disconnect;
     * the write methods fall back or skip on null.
     */
    BluetoothGattCharacteristic readCharacteristic,
            dataWriteCharacteristic,
            bleReadCharacteristic,
            bleWriteCharacteristic,
            batteryCharacteristic,
            nameCharacteristic,
            modelCharacteristic;

    public ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * 在连接时配置好指令通道
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        /**
         * This method should return <code>false</code> if required service not found
         * @param gatt the gatt device with services discovered
         * @return <code>true</code> if the device has the required service(s), <code>false</code> otherwise
         */
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService iBTService = gatt.getService(BleConst.UUID_IBT_SERVICES_1); // 根据UUID获取蓝牙通信服务
            boolean holtek = iBTService != null;
            batteryCharacteristic = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            // This branch sets only the read and data-write channels and leaves the BLE, name and
            // model fields null as construction or onDeviceDisconnected left them, so writeBleData
            // and writeModelData fall back to the data-write channel.
            if (holtek) {
                mCallbacks.setHoltek();
                readCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                dataWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                readCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                dataWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                bleReadCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                bleWriteCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                nameCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                modelCharacteristic = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // 读通道和写通道都是必须的，任一为null则为不支持
            return readCharacteristic != null && dataWriteCharacteristic != null;
        }

        /**
         * Called when the device has been successfully connected and is ready.
         */
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Requests go into the list in order, with notifications on the read channel first.
            requests.add(Request.newEnableNotificationsRequest(readCharacteristic));   // 可检测的特征通道
            if (bleReadCharacteristic != null) {
                requests.add(Request.newEnableIndicationsRequest(bleReadCharacteristic));   // 可检测的特征通道
            }
            // 获取型号，新的型号从名字里面获取，老的从内部命令里面获取
            if (nameCharacteristic == null && modelCharacteristic != null) {
                requests.add(Request.newWriteRequest(modelCharacteristic, new byte[]{0x42, 0x04}));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing every channel stops later writes from reaching a closed connection and
            // keeps a reconnection on the other layout from inheriting channels found before.
            readCharacteristic = null;
            dataWriteCharacteristic = null;
            bleReadCharacteristic = null;
            bleWriteCharacteristic = null;
            nameCharacteristic = null;
            modelCharacteristic = null;
            batteryCharacteristic = null;
        }

        // Notified, indicated and read values all take this same path, so the receiver cannot tell
        // which kind of event delivered a characteristic.
        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

    /**
     * 写入BLE通道
     *
     * @param value 要写入的指令byte数组
     */
    public void writeBleData(byte[] value) {
        // Prefers the BLE write channel and otherwise uses the data-write channel, the only write
        // channel on the UUID_IBT_SERVICES_1 layout; when both are null the value is dropped
        // without error.
        BluetoothGattCharacteristic characteristic = bleWriteCharacteristic == null ?
                dataWriteCharacteristic :
                bleWriteCharacteristic;
        if (characteristic != null) {
            characteristic.setValue(value);
            writeCharacteristic(characteristic);
        }
    }

    /**
     * 写入型号的通道，没有型号通道时写入数据通道
     *
     * @param value 要写入的指令byte数组
     */
    public void writeModelData(byte[] value) {
        BluetoothGattCharacteristic characteristic = modelCharacteristic == null ?
                dataWriteCharacteristic :
                modelCharacteristic;
        if (characteristic != null) {
            characteristic.setValue(value);
            writeCharacteristic(characteristic);
        }
    }

    /**
     * 写入体重秤设备的通道
     *
     * @param value 要写入的指令byte数组
     */
    public void writeScaleData(byte[] value) {
        // No fallback here: nothing is sent before discovery or after disconnect.
        if (dataWriteCharacteristic != null) {
            dataWriteCharacteristic.setValue(value);
            writeCharacteristic(dataWriteCharacteristic);
        }

    }
}
