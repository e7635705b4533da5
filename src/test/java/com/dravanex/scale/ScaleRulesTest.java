/*
 * Tests the scale's protocol and body-composition rules: frame layout and checksum, how a flag
 * from the scale sets the weight divisor, body fat per algorithm, BMI and body-fat levels, and
 * Parcel round trips.
 */
package com.dravanex.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;

import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.protocol.CommandBuilder;
import com.dravanex.scale.protocol.ScaleListener;
import com.dravanex.scale.protocol.ScaleProtocolHandler;
import com.yolanda.health.qnblesdk.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScaleRulesTest {
    /**
     * Both users are 175 cm and exactly 30 today, so only gender differs; BMI at this height is
     * weight / 3.0625.
     */
    private static final BleUser MAN = new BleUser(175, 1, DateUtils.getBirthdayByAge(30));
    private static final BleUser WOMAN = new BleUser(175, 0, DateUtils.getBirthdayByAge(30));

    @Test
    public void framesCarryLengthAndWrappingChecksum() {
        // A frame is command, total length, payload, then the low byte of the sum of all earlier
        // bytes: 0x13+9+5+1+0x10 = 0x32, and 0x1F+5+0xFF+0xFF = 546, which wraps to 0x22.
        assertArrayEquals(new byte[]{0x13, 9, 0x05, 1, 0x10, 0, 0, 0, 0x32}, CommandBuilder.buildFrame(0x13, 0x05, 1, 0x10, 0, 0, 0));
        assertArrayEquals(new byte[]{0x1F, 5, (byte) 0xFF, (byte) 0xFF, 0x22}, CommandBuilder.buildFrame(0x1F, 0xFF, 0xFF));
        // Seconds past 946656000 go out as four little-endian bytes, so an offset of 0x01020304
        // becomes 4,3,2,1; checksum 0x20+8+5+10 = 0x37.
        byte[] time = CommandBuilder.buildTimeFrame(0x05, (946656000L + 0x01020304) * 1000);
        assertArrayEquals(new byte[]{0x20, 8, 0x05, 4, 3, 2, 1, 0x37}, time);
    }

    private static double weightAfter(int flags, int raw) {
        List<Double> weights = new ArrayList<>();
        ScaleProtocolHandler handler = new ScaleProtocolHandler(new ScaleListener() {
            public void onWriteBleData(byte[] value) { }
            public void onWriteModelData(byte[] value) { }
            public void onWriteScaleData(byte[] value) { }
            public void onMeasureStateChange(int state) { }
            public void onGetRealTimeWeight(double weight) { weights.add(weight); }
            public void onGetData(BleScaleData data) { }
            public void onNeedSetFatAndBmiLevel(BleScaleData data) { }
            public void onGetStoreData(List<BleScaleData> data) { }
            public int getCurUnit() { return 1; }
            public boolean isHoltek() { return true; }
        });
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // The 0x12 frame carrying the flag must be handled before the weight frame, since the
        // expected weight depends on it.
        characteristic.setValue(CommandBuilder.buildFrame(0x12, 0x05, 0, 0, 0, 0, 0, 0, 80, flags, 30, 0, 0));
        handler.onNotify(characteristic);
        characteristic.setValue(CommandBuilder.buildFrame(0x10, 0x05, raw >> 8, raw & 0xFF, 0));
        handler.onNotify(characteristic);
        // Takes the first real-time weight; if none was reported, get(0) throws and the test
        // fails.
        return weights.get(0);
    }

    @Test
    public void weightDivisorFollowsTheScaleFlag() {
        // 700 with flag 0 and 7000 with flag 1 both read 70.0, so the flag moves the divisor from
        // 10 to 100; 30000 with flag 1 must read 30.0.
        assertEquals(70.0, weightAfter(0, 700), 1e-9);
        assertEquals(70.0, weightAfter(1, 7000), 1e-9);
        assertEquals(30.0, weightAfter(1, 30000), 1e-9);
    }

    private static BleScaleData measurement(int resistance50, int resistance500) {
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        return data;
    }

    @Test
    public void bodyFatReadsTheImpedanceOfTheAlgorithm() {
        BleScaleData data = measurement(500, 450);
        data.init(ScaleBleService.SINGLE_FREQUENCY, MAN);
        // Calling init again replaces the result: the same readings give 18.1 under
        // SINGLE_FREQUENCY and 13.2 under DOUBLE_FREQUENCY_V2.
        assertEquals(18.1, data.getBodyfat(), 1e-9);
        data.init(ScaleBleService.DOUBLE_FREQUENCY_V2, MAN);
        assertEquals(13.2, data.getBodyfat(), 1e-9);

        data = measurement(500, 0);
        data.init(ScaleBleService.DOUBLE_FREQUENCY_V1, WOMAN);
        // DOUBLE_FREQUENCY_V1 still yields 22.0 for the woman with resistance500 at 0.
        assertEquals(22.0, data.getBodyfat(), 1e-9);

        data = measurement(0, 0);
        data.init(ScaleBleService.DOUBLE_FREQUENCY_V2, MAN);
        assertEquals(0, data.getBodyfat(), 1e-9);
        // With zero impedance body fat is 0 but BMI still computes: 70 / 3.0625 = 22.857, rounded
        // to 22.9.
        assertEquals(22.9, data.getBmi(), 1e-9);
        assertEquals(2.1, data.calcHeartIndex(175, 50, 0, 70, 72), 1e-9);
    }

    private static int[] levels(double weight, int resistance50, BleUser user) {
        BleScaleData data = measurement(resistance50, 0);
        data.setWeight(weight);
        data.init(ScaleBleService.SINGLE_FREQUENCY, user);
        DefaultFatAndBmiLevelAdapter adapter = new DefaultFatAndBmiLevelAdapter();
        return new int[]{adapter.getBmiLevel(data), adapter.getBodyfatLevel(data)};
    }

    @Test
    public void levelThresholds() {
        // BMI 56 / 3.0625 = 18.3 is level 1 and 95 kg gives 31.0, level 4; at 70 kg the woman's
        // fat level drops from 2 to 1 when resistance50 falls from 500 to 400.
        assertArrayEquals(new int[]{1, 1}, levels(56, 500, MAN));
        assertArrayEquals(new int[]{2, 2}, levels(70, 500, MAN));
        assertArrayEquals(new int[]{2, 1}, levels(70, 400, WOMAN));
        assertArrayEquals(new int[]{2, 2}, levels(70, 500, WOMAN));
        assertArrayEquals(new int[]{4, 4}, levels(95, 700, MAN));
    }

    @Test
    public void parcelRoundTrips() {
        BleScaleData data = measurement(500, 450);
        data.setMac("C4:7C:8D:00:00:01");
        data.setMeasureTime(new Date(1700000000000L));
        data.setHeartRate(72);
        data.init(ScaleBleService.DOUBLE_FREQUENCY_V2, WOMAN);
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        MAN.writeToParcel(parcel, 0);
        // Rewinds before reading; the two objects must be read back in the order they were
        // written.
        parcel.setDataPosition(0);

        BleScaleData read = BleScaleData.CREATOR.createFromParcel(parcel);
        assertEquals("C4:7C:8D:00:00:01", read.getMac());
        assertEquals(1700000000000L, read.getMeasureTime().getTime());
        assertEquals(450, read.getResistance500());
        assertEquals(72, read.getHeartRate());
        // A delta of 0 requires the body fat to come back exactly.
        assertEquals(data.getBodyfat(), read.getBodyfat(), 0);
        // Gender 0 shows init took it from WOMAN.
        assertEquals(0, read.getGender());
        BleUser user = BleUser.CREATOR.createFromParcel(parcel);
        assertEquals(175, user.getHeight());
        assertEquals(1, user.getGender());
        // The birthday survives as epoch milliseconds, so age still works out to 30.
        assertEquals(30, user.calcAge());
    }
}
