/*
 * Drives the SDK through a simulated scale connection. connect() starts the connection, creates
 * the scale service, serves a fake GATT layout and completes the link. After that, notify() feeds
 * protocol frames through the GATT callback and written() reads back the SDK's latest outgoing
 * bytes. Listener callbacks append strings to the shared results.events list, so each test checks
 * both the event order and the exact frames written back. setUp must run first, because it
 * installs the licence table, builds the device from an advertisement and registers both
 * listeners.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.protocol.CommandBuilder;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The test plays the scale: it serves the GATT layout and notifies the frames.
 */
public class ConnectionTest extends SdkTestSupport {
    /**
     * Standard Bluetooth client characteristic configuration descriptor, added to every served
     * characteristic so the SDK can enable notifications or indications on it.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice bluetoothDevice;
    private QNBleDevice device;
    private QNUser user;
    private ServiceController<ScaleBleService> scaleService;
    private BluetoothGatt gatt;
    /**
     * The notify characteristic of the layout served by the last connect(); notify() needs
     * connect() to have set both this and gatt.
     */
    private BluetoothGattCharacteristic read;

    /**
     * Each callback logs a fixed string, and errors and state changes carry their code, so a whole
     * connection can be compared as one list.
     */
    private final QNBleConnectionChangeListener connectionListener = new QNBleConnectionChangeListener() {
        public void onConnecting(QNBleDevice d) { results.events.add("connecting"); }
        public void onConnected(QNBleDevice d) { results.events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { results.events.add("search"); }
        public void onDisconnecting(QNBleDevice d) { results.events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { results.events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int errorCode) { results.events.add("error " + errorCode); }
        public void onScaleStateChange(QNBleDevice d, int state) { results.events.add("state " + state); }
    };

    private final QNDataListener dataListener = new QNDataListener() {
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { results.events.add("weight " + weight); }

        // Logs weight, BMI, body fat, heart rate and heart index of a finished measurement in one
        // string, so the derived values are checked together.
        public void onGetScaleData(QNBleDevice d, QNScaleData data) {
            results.events.add("data " + data.getWeight() + " bmi " + data.getBmi() + " fat " + data.getBodyfat()
                    + " hr " + data.getHeartRate() + " hi " + data.getHeartIndex());
        }

        // Logs one entry per stored record, in list order.
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) {
            for (QNScaleStoreData data : list) {
                results.events.add("stored " + data.getMac() + " " + data.getWeight() + " " + data.getResistance500());
            }
        }
    };

    @Before
    public void setUp() {
        // Model 0E01 is licensed with the double-frequency method and connectOtherDevice is 0, so
        // the device built below counts as a known scale.
        behindLicence(Collections.singletonMap("0E01", ScaleBleService.DOUBLE_FREQUENCY_V1), 0);
        bluetoothDevice = device(MAC, "Scale");
        // The device is parsed from an advertisement with service 0xFFE0, model 0x0E01 and screen
        // on, as discovery would see it.
        device = new QNBleDevice().getBleDevice(new ScanResult(bluetoothDevice, -50,
                DiscoveryTest.advert(0xFFE0, "Scale", 0x0E01, true)));
        // Height 175 and age 30 feed the BMI and body-fat values that connectsAndMeasures asserts.
        user = api.buildUser("u1", 175, "male", DateUtils.getBirthdayByAge(30), results);
        api.setBleConnectionChangeListener(connectionListener);
        api.setDataListener(dataListener);
    }

    /**
     * Adds a characteristic with its configuration descriptor to the service and returns it, so
     * callers can keep the one they notify on.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Connects to a scale serving the holtek layout or the other one, with or without its write
     * characteristic.
     */
    private void connect(boolean holtek, boolean withWrite) {
        api.connectDevice(device, user, results);
        // connectDevice only asks for the scale service; the service must be created here before
        // any GATT connection exists.
        scaleService = startNextService(ScaleBleService.class);
        // The first GATT opened on this device is the one the service just created.
        gatt = shadowOf(bluetoothDevice).getBluetoothGatts().get(0);
        BluetoothGattService service;
        // The first layout has only a read characteristic and an optional write one; the other
        // layout always has its write plus the reader, writer and model characteristics.
        if (holtek) {
            service = new BluetoothGattService(BleConst.UUID_IBT_SERVICES_1, 0);
            read = characteristic(service, BleConst.UUID_IBT_READ_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if (withWrite) {
                characteristic(service, BleConst.UUID_IBT_WRITE_1, BluetoothGattCharacteristic.PROPERTY_WRITE);
            }
        } else {
            service = new BluetoothGattService(BleConst.UUID_IBT_SERVICES, 0);
            read = characteristic(service, BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(service, BleConst.UUID_IBT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
            // The reader characteristic indicates, so it also needs notifications allowed before
            // the SDK can enable it.
            shadowOf(gatt).allowCharacteristicNotification(
                    characteristic(service, BleConst.UUID_IBT_BLE_READER, BluetoothGattCharacteristic.PROPERTY_INDICATE));
            characteristic(service, BleConst.UUID_IBT_BLE_WRITER, BluetoothGattCharacteristic.PROPERTY_WRITE);
            characteristic(service, BleConst.UUID_IBT_BLE_INTERNAL_MODEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection completes only after the services are registered, so discovery finds
        // them; idle then runs the queued callbacks and writes.
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    /**
     * Wraps cmd, model and data bytes into a frame, hands it to the SDK as a
     * changed-characteristic callback, and runs the main looper so that replies are written before
     * the caller checks.
     */
    private void notify(int cmd, int model, int... data) {
        read.setValue(CommandBuilder.buildFrame(cmd, model, data));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        idle();
    }

    /**
     * Only the latest write is visible, so each check must directly follow the frame it answers.
     */
    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void connectsAndMeasures() {
        connect(false, true);
        assertEquals(Arrays.asList("connecting", "connected", "search"), results.events);
        // Listeners set again replace the earlier ones.
        api.setBleConnectionChangeListener(connectionListener);
        api.setDataListener(dataListener);
        // After setup, the last thing written in this layout is the two bytes 0x42 0x04.
        assertArrayEquals(new byte[]{0x42, 0x04}, written());
        // A 0x21 frame is answered by a 0x22 frame for the same model.
        notify(0x21, 0x05);
        assertArrayEquals(CommandBuilder.buildFrame(0x22, 0x05), written());

        // This 0x12 frame is answered by a 0x13 frame whose first data byte is 1, and 300 ms later
        // by a frame starting 0x20.
        notify(0x12, 0x05, 0, 0, 0, 0, 0, 0, 80, 1, 30, 0, 0);
        assertArrayEquals(CommandBuilder.buildFrame(0x13, 0x05, 1, 0x10, 0, 0, 0), written());
        idleFor(300);
        assertEquals(0x20, written()[0]);

        // Weight bytes 0x1B 0x58 are 7000, read as 70.0. The next byte is 0 for a changing weight
        // and 1 for a final one, which adds resistances 0x01F4 (500) and 0x01C2 (450). BMI is 70 /
        // 1.75² = 22.86, shown as 22.9.
        notify(0x10, 0x05, 0x1B, 0x58, 0);
        notify(0x10, 0x05, 0x1B, 0x58, 1, 0x01, 0xF4, 0x01, 0xC2);
        // The final reading is acknowledged with a 0x1F frame.
        assertArrayEquals(CommandBuilder.buildFrame(0x1F, 0x05, 0x10), written());
        assertEquals(Arrays.asList("connecting", "connected", "search", "state 5", "state 6", "weight 70.0",
                "state 9", "data 70.0 bmi 22.9 fat 13.2 hr 0 hi 0.0"), results.events);
    }

    @Test
    public void stableModelGetsLevelsThenHeartRate() {
        connect(false, true);
        results.events.clear();
        // For model 0x21 a final reading raises state 8 and its acknowledgement carries extra
        // bytes; the data arrives only after the next frame.
        notify(0x10, 0x21, 0x1B, 0x58, 1, 0x01, 0xF4, 0x01, 0xC2);
        assertArrayEquals(CommandBuilder.buildFrame(0x1F, 0x21, 0x10, 0, 132, 2, 0, 229, 2), written());

        // Flag 2 with heart rate 72 completes the measurement: state 9, then the data with heart
        // rate 72 and heart index 2.7.
        notify(0x10, 0x21, 0x1B, 0x58, 2, 0x01, 0xF4, 0x01, 0xC2, 72);
        assertEquals(Arrays.asList("state 8", "state 9", "data 70.0 bmi 22.9 fat 13.2 hr 72 hi 2.7"), results.events);
    }

    @Test
    public void storedDataOfTheLastYearIsHanded() {
        connect(false, true);
        results.events.clear();
        // day is the current time in seconds moved back by a fixed offset and one more day; old is
        // 400 days before that, so it falls outside the last year.
        long day = System.currentTimeMillis() / 1000 - 946656000 - 24 * 3600;
        long old = day - 400 * 24 * 3600;
        // Each 0x23 frame carries its index and the total count (1 of 3 here), a little-endian
        // 4-byte time, weight and two resistances. Nothing is delivered until the last frame
        // arrives.
        notify(0x23, 0x05, 1, 3, (int) day, (int) (day >> 8), (int) (day >> 16), (int) (day >> 24), 0x1B, 0x58, 0x01, 0xF4, 0x01, 0xC2);
        notify(0x23, 0x05, 2, 3, (int) old, (int) (old >> 8), (int) (old >> 16), (int) (old >> 24), 0x1B, 0x58, 0x01, 0xF4, 0x01, 0xC2);
        assertTrue(results.events.isEmpty());
        // The third frame has weight 0x1F40 (8000, read as 80.0) and zero resistances. The
        // 400-day-old second record is dropped, which leaves two records.
        notify(0x23, 0x05, 3, 3, (int) day, (int) (day >> 8), (int) (day >> 16), (int) (day >> 24), 0x1F, 0x40, 0x01, 0xF4, 0, 0);
        assertEquals(Arrays.asList("stored " + MAC + " 70.0 450", "stored " + MAC + " 80.0 0"), results.events);

        results.events.clear();
        // A batch of one is delivered at once.
        notify(0x23, 0x05, 1, 1, (int) day, (int) (day >> 8), (int) (day >> 16), (int) (day >> 24), 0x1B, 0x58, 0x01, 0xF4, 0x01, 0xC2);
        assertEquals(Collections.singletonList("stored " + MAC + " 70.0 450"), results.events);
    }

    @Test
    public void unitBroadcastSendsUnitFrame() {
        connect(false, true);
        // The 0x12 frame comes first, as in connectsAndMeasures, so the unit frame has something
        // to rewrite.
        notify(0x12, 0x05, 0, 0, 0, 0, 0, 0, 80, 1, 30, 0, 0);
        // Sending unit 2 through the local broadcast makes the SDK write the 0x13 frame again with
        // first data byte 2 instead of 1.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ScaleBleService.ACTION_BROADCAST_SET_UNIT)
                .putExtra(ScaleBleService.EXTRA_BROADCAST_UNIT, 2));
        idle();
        assertArrayEquals(CommandBuilder.buildFrame(0x13, 0x05, 2, 0x10, 0, 0, 0), written());
    }

    @Test
    public void disconnectsTheCurrentDeviceOnly() {
        connect(false, true);
        // A MAC other than the connected one is refused with ERROR_ILLEGAL_ARGUMENT.
        api.disconnectDevice("C4:7C:8D:00:00:09", results);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), results.last());

        api.disconnectDevice(device, results);
        // Disconnecting sends a new command to the running service; it is delivered with start id
        // 2 to the same controller.
        scaleService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertEquals(Arrays.asList("connecting", "connected", "search", "disconnecting", "disconnected"), results.events);
        assertTrue(shadowOf(scaleService.get()).isStoppedBySelf());

        // After 200 ms of looper time the last result is OK; with no device connected,
        // disconnecting any MAC also reports OK.
        idleFor(200);
        assertEquals(CheckStatus.OK.getCode(), results.last());
        api.disconnectDevice("C4:7C:8D:00:00:09", results);
        assertEquals(CheckStatus.OK.getCode(), results.last());
    }

    @Test
    public void holtekLayoutAnswersTimeRequest() {
        connect(true, true);
        // In this layout the last write after connecting is the notification-enable descriptor
        // value, and a 0x14 frame is answered with a frame starting 0x20.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        notify(0x14, 0x05);
        assertEquals(0x20, written()[0]);
    }

    @Test
    public void otherLayoutIgnoresTimeRequest() {
        connect(false, true);
        notify(0x14, 0x05);
        // Here the 0x14 frame gets no answer, so the latest write is still the one from setup.
        assertArrayEquals(new byte[]{0x42, 0x04}, written());
    }

    @Test
    public void deviceWithoutWriteIsRefused() {
        // Without the write characteristic the connection fails with error 257 and is torn down.
        connect(true, false);
        assertEquals(Arrays.asList("connecting", "connected", "error 257", "disconnecting", "disconnected"), results.events);
    }

    @Test
    public void connectRefusals() {
        // Checks run in this order: missing data listener, then user gender, then a connection
        // already in progress, then one already made.
        api.setDataListener(null);
        api.connectDevice(device, user, results);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), results.last());

        api.setDataListener(dataListener);
        // A user built directly with gender "other" passes construction but is refused at connect.
        api.connectDevice(device, new QNUser().buildUser("u2", 170, "other", user.getBirthday()), results);
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), results.last());

        api.connectDevice(device, user, results);
        startNextService(ScaleBleService.class);
        idle();
        api.connectDevice(device, user, results);
        assertEquals(CheckStatus.ERROR_CONNECT_WHEN_CONNECTING.getCode(), results.last());

        // Completing the pending connection changes the refusal from connecting to connected.
        shadowOf(shadowOf(bluetoothDevice).getBluetoothGatts().get(0)).notifyConnection(MAC);
        idle();
        api.connectDevice(device, user, results);
        assertEquals(CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED.getCode(), results.last());
    }
}
