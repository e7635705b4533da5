package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Queue;
import java.util.UUID;

/**
 * One GATT connection: on connect it discovers the services, refuses a device that lacks the
 * required ones, runs the initGatt requests one at a time and then reports the device ready.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int ERROR_DEVICE_NOT_SUPPORTED = BluetoothGatt.GATT_FAILURE;

    private final Context mContext;
    protected E mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected;
    private boolean mUserDisconnected;
    /**
     * The requests of initGatt still to run; null when no initialisation is under way.
     */
    private Queue<Request> mInitQueue;

    public BleManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    public void connect(BluetoothDevice device) {
        mUserDisconnected = false;
        mCallbacks.onDeviceConnecting();
        mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
    }

    /**
     * A connected link is closed and reported once the device has gone; without one the manager
     * is closed and reported disconnected at once.
     */
    public void disconnect() {
        mUserDisconnected = true;
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting();
            mBluetoothGatt.disconnect();
        } else {
            close();
            mCallbacks.onDeviceDisconnected();
        }
    }

    private void close() {
        mConnected = false;
        mInitQueue = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * @return the characteristic, or null when the service or the characteristic is absent
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean enableCccd(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Starts the next init request; one that can't start is skipped. After the last, the device
     * is ready.
     */
    private void nextRequest() {
        if (mInitQueue == null) {
            return;
        }
        Request request = mInitQueue.poll();
        if (request == null) {
            mInitQueue = null;
            mCallbacks.onDeviceReady();
            return;
        }
        boolean started;
        switch (request.type) {
            case ENABLE_NOTIFICATIONS:
                started = enableCccd(request.characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                break;
            case ENABLE_INDICATIONS:
                started = enableCccd(request.characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                break;
            default:
                request.characteristic.setValue(request.value);
                started = writeCharacteristic(request.characteristic);
                break;
        }
        if (!started) {
            nextRequest();
        }
    }

    protected static final class Request {
        private enum Type {
            WRITE, ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS
        }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }
    }

    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mCallbacks.onDeviceConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean linkLoss = mConnected && !mUserDisconnected;
                onDeviceDisconnected();
                close();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mCallbacks.onError("connection state changed with error", status);
                }
                if (linkLoss) {
                    mCallbacks.onLinklossOccur();
                } else {
                    mCallbacks.onDeviceDisconnected();
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("service discovery failed", status);
            } else if (isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered();
                mInitQueue = initGatt(gatt);
                nextRequest();
            } else {
                mCallbacks.onDeviceNotSupported();
                disconnect();
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("descriptor write failed", status);
            }
            nextRequest();
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("characteristic write failed", status);
            }
            nextRequest();
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }
    }
}
