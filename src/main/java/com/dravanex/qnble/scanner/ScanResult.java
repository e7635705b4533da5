package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One sighting of a device: the device, its rssi and the raw advertisement, a list of AD
 * structures (length, type, data). The scale's manufacturer data (type 0xFF) holds 2 bytes of
 * company id, 2 bytes of internal model and a flag byte whose bit 0 is set while the screen is on.
 */
public class ScanResult implements Parcelable {
    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER = 0xFF;
    private static final String BASE_UUID = "-0000-1000-8000-00805F9B34FB";

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * @return the complete local name, else the shortened one, else null
     */
    public String getLocalName() {
        byte[] name = findField(TYPE_NAME);
        if (name == null) {
            name = findField(TYPE_SHORT_NAME);
        }
        return name == null ? null : new String(name, StandardCharsets.UTF_8);
    }

    /**
     * @return the advertised service UUIDs, 16-bit ones expanded on the Bluetooth base UUID; null
     * when there is no advertisement
     */
    public List<ParcelUuid> parseFromBytes() {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        for (byte[] field : findFields(TYPE_UUID16, TYPE_UUID16_INCOMPLETE)) {
            for (int i = 0; i + 2 <= field.length; i += 2) {
                int uuid16 = (field[i] & 0xFF) | (field[i + 1] & 0xFF) << 8;
                uuids.add(ParcelUuid.fromString(String.format("%08X", uuid16) + BASE_UUID));
            }
        }
        for (byte[] field : findFields(TYPE_UUID128, TYPE_UUID128_INCOMPLETE)) {
            for (int i = 0; i + 16 <= field.length; i += 16) {
                long lsb = 0, msb = 0;
                for (int j = 0; j < 8; j++) {
                    lsb |= (field[i + j] & 0xFFL) << (8 * j);
                    msb |= (field[i + 8 + j] & 0xFFL) << (8 * j);
                }
                uuids.add(new ParcelUuid(new UUID(msb, lsb)));
            }
        }
        return uuids;
    }

    /**
     * @return the model from the manufacturer data as 4 upper-case hex digits, such as "0E01", or
     * null when there is none
     */
    public String getInternalModel() {
        byte[] data = findField(TYPE_MANUFACTURER);
        if (data == null || data.length < 4) {
            return null;
        }
        return String.format("%02X%02X", data[2] & 0xFF, data[3] & 0xFF);
    }

    public boolean isScreenOn() {
        byte[] data = findField(TYPE_MANUFACTURER);
        return data != null && data.length >= 5 && (data[4] & 1) == 1;
    }

    /**
     * @return the data of the first AD structure of the type, or null
     */
    private byte[] findField(int type) {
        List<byte[]> fields = findFields(type);
        return fields.isEmpty() ? null : fields.get(0);
    }

    /**
     * @return the data of every AD structure of the types, in advertisement order
     */
    private List<byte[]> findFields(int... types) {
        List<byte[]> fields = new ArrayList<>();
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length && scanRecord[pos] != 0) {
            int length = scanRecord[pos] & 0xFF;
            int type = scanRecord[pos + 1] & 0xFF;
            for (int wanted : types) {
                if (type == wanted) {
                    fields.add(Arrays.copyOfRange(scanRecord, pos + 2, Math.min(pos + 1 + length, scanRecord.length)));
                }
            }
            pos += 1 + length;
        }
        return fields;
    }

    @Override
    public String toString() {
        return "ScanResult{device=" + device + ", rssi=" + rssi + ", name=" + getLocalName()
                + ", scanRecord=" + QNLogUtils.byte2hex(scanRecord) + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            return new ScanResult(device, in.readInt(), in.createByteArray());
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
