/*
 * Checks how ScanResult reads a raw advertising record into a service UUID list, a local name, and
 * an internal model and screen flag from manufacturer data.
 */
package com.dravanex.qnble.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {
    private static final UUID SERVICE_128 = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    @Test
    public void parsesRecordWithoutManufacturerData() {
        // Each structure is length, type, data, with the length counting the type byte, so 17
        // covers type 0x07 plus a 16-byte UUID written low half first.
        ByteBuffer record = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(SERVICE_128.getLeastSignificantBits()).putLong(SERVICE_128.getMostSignificantBits());
        record.put(new byte[]{5, 0x02, (byte) 0xE0, (byte) 0xFF, 0x0F, 0x18, 4, 0x08, 'Q', 'N', '1'});
        ScanResult result = new ScanResult(null, -40, record.array());

        // 16-bit UUIDs are expected expanded onto the Bluetooth base UUID and listed before the
        // 128-bit one, though that one comes first in the record.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"), new ParcelUuid(SERVICE_128)),
                result.parseFromBytes());
        assertEquals("QN1", result.getLocalName());
        assertNull(result.getInternalModel());
        assertFalse(result.isScreenOn());
        // A null record yields null, whereas a record without UUID structures yields an empty
        // list.
        assertNull(new ScanResult(null, -40, null).parseFromBytes());
    }

    @Test
    public void readsModelAndScreenFromManufacturerData() {
        byte[] record = {3, 0x08, 'Q', 'N', 4, 0x09, 'Q', 'N', '2', 6, (byte) 0xFF, 0x34, 0x12, 0x0E, 0x01, 0x03};
        ScanResult result = new ScanResult(null, -40, record);
        assertEquals("QN2", result.getLocalName());
        assertEquals("0E01", result.getInternalModel());
        assertTrue(result.isScreenOn());
        assertTrue(result.parseFromBytes().isEmpty());

        // Index 15 is the byte after the model; 3 must read as screen on and 2 as off.
        record[15] = 0x02;
        assertFalse(new ScanResult(null, -40, record).isScreenOn());
    }
}
