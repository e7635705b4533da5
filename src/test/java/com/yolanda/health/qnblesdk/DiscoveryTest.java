/*
 * Tests device discovery from both ends. Whole scans run through the API and the scan service with
 * Robolectric's fake LE scanner, and the DiscoveryReceiver is also tested on its own with
 * hand-made ScanResult intents. Advertisements come from advert(), which packs a service UUID, a
 * name and manufacturer data holding the model and screen flag. The licence table set in setUp
 * decides which models are reported. The listener logs start, stop and each sighting into
 * results.events, which the tests count or compare.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.receiver.DiscoveryReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class DiscoveryTest extends SdkTestSupport {
    /**
     * 0xFFE0 and 0xFFF0 are the service UUIDs the tests treat as scales; a sighting with 0x180F is
     * dropped.
     */
    private static final int SERVICE_FFE0 = 0xFFE0;
    private static final int SERVICE_HOLTEK = 0xFFF0;

    /**
     * A sighting logs MAC, model, method, name, RSSI and screen flag, so one string checks the
     * whole parsed device.
     */
    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        @Override
        public void onDeviceDiscover(QNBleDevice device) {
            results.events.add("discover " + device.getMac() + " " + device.getModel() + " " + device.getMethod()
                    + " " + device.getName() + " " + device.getRssi() + " " + device.isScreenOn());
        }

        @Override
        public void onStartScan() {
            results.events.add("start");
        }

        @Override
        public void onStopScan() {
            results.events.add("stop");
        }
    };

    @Before
    public void setUp() {
        // Only model 0E01 is licensed, with method 3, and connectOtherDevice is 0.
        behindLicence(Collections.singletonMap("0E01", 3), 0);
    }

    /**
     * Advertisement: 16-bit service UUID, complete local name, manufacturer data (company id,
     * model, flags with bit 0 screen on).
     */
    static byte[] advert(int service, String name, int model, boolean screenOn) {
        // Each part is one advertising structure: a length byte counting the type byte and
        // payload, then the type. For service 0xFFE0 the first part is 3, 0x03, 0xE0, 0xFF, with
        // the UUID little-endian.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{3, 0x03, (byte) service, (byte) (service >> 8)});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The name length plus one for the 0x09 type byte; "Scale-A" gives 8.
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        // Length 6 covers type 0xFF, company id 0x1234 little-endian, the model big-endian and the
        // flags byte; model 0x0E01 gives 0x0E, 0x01.
        out.writeBytes(new byte[]{6, (byte) 0xFF, 0x34, 0x12, (byte) (model >> 8), (byte) model, (byte) (screenOn ? 1 : 0)});
        return out.toByteArray();
    }

    private void advertise(String mac, String name, int service, int model, boolean screenOn) {
        BluetoothDevice device = device(mac, name);
        // Queued scan results are returned once the scan service starts scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new android.bluetooth.le.ScanResult(device, ScanRecord.parseFromBytes(advert(service, name, model, screenOn)), -60, 0));
    }

    @Test
    public void discoversKnownScalesThenStops() {
        advertise("C4:7C:8D:00:00:01", "Scale-A", SERVICE_FFE0, 0x0E01, true);
        // Model 0x0F02 is not in the licence table, so only the first scale is reported, with
        // method 3 from the table and the scanner's RSSI of -60.
        advertise("C4:7C:8D:00:00:02", "Scale-B", SERVICE_FFE0, 0x0F02, true);
        api.setBleDeviceDiscoveryListener(listener);

        api.startBleDeviceDiscovery(new QNConfig(), results);
        ServiceController<BleScanService> scanService = startNextService(BleScanService.class);
        idle();

        assertEquals(CheckStatus.OK.getCode(), results.last());
        assertEquals(Arrays.asList("start", "discover C4:7C:8D:00:00:01 0E01 3 Scale-A -60 true"), results.events);

        api.stopBleDeviceDiscovery(results);
        // Stopping goes through a new command to the running scan service, delivered with start id
        // 2; afterwards no scan callback is left registered.
        scanService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("stop", results.events.get(2));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void refusesWithoutInitListenerBluetoothOrPermission() {
        // Checks run in this order: SDK initialised, discovery listener set, Bluetooth on,
        // location permission. No refusal logs any event.
        ReflectionHelpers.setField(api, "hasInitSuc", false);
        api.startBleDeviceDiscovery(null, results);
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), results.last());

        ReflectionHelpers.setField(api, "hasInitSuc", true);
        api.startBleDeviceDiscovery(null, results);
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), results.last());

        api.setBleDeviceDiscoveryListener(listener);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        api.startBleDeviceDiscovery(null, results);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), results.last());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.startBleDeviceDiscovery(null, results);
        assertEquals(CheckStatus.ERROR_LOCATION_PERMISSION.getCode(), results.last());
        assertTrue(results.events.isEmpty());
    }

    @Test
    public void durationUnder3000IsRaisedTo3000() {
        QNConfig config = new QNConfig();
        // A 1500 ms duration is raised to 3000 ms, so stop fires at 3000 ms and not at 2999.
        config.setDuration(1500);
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(config, results);

        idleFor(2999);
        assertEquals(Collections.singletonList("start"), results.events);
        idleFor(1);
        assertEquals(Arrays.asList("start", "stop"), results.events);

        // A scan started again before the earlier timeout gets its own full duration.
        api.startBleDeviceDiscovery(config, results);
        // At 2000 ms the scan is stopped and restarted; the third scan stops exactly 3000 ms after
        // its own start, which is the sixth event.
        idleFor(2000);
        api.stopBleDeviceDiscovery(results);
        api.startBleDeviceDiscovery(config, results);
        idleFor(2999);
        assertEquals(Arrays.asList("start", "stop", "start", "stop", "start"), results.events);
        idleFor(1);
        assertEquals(6, results.events.size());
    }

    @Test
    public void startingAgainReportsEachSightingOnce() {
        QNConfig config = new QNConfig();
        config.setAllowDuplicates(true);
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(config, results);
        // sendBroadcastSync delivers the sighting before returning, so the count covers whatever
        // receivers the two starts left registered.
        api.startBleDeviceDiscovery(config, results);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(BleScanService.ACTION_DEVICE_APPEAR)
                .putExtra(BleScanService.EXTRA_DATA, new ScanResult(device(MAC, "S"), -50, advert(SERVICE_FFE0, "S", 0x0E01, true))));
        assertEquals(3, results.events.size());
    }

    /**
     * Passes a sighting straight to the receiver, bypassing the broadcast manager and the scan
     * service, with RSSI -50.
     */
    private void sight(DiscoveryReceiver receiver, String mac, String name, int service, int model, boolean screenOn) {
        Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
        intent.putExtra(BleScanService.EXTRA_DATA, new ScanResult(device(mac, name), -50, advert(service, name, model, screenOn)));
        receiver.onReceive(app, intent);
    }

    @Test
    public void duplicateAndScreenOnFilters() {
        QNConfig config = new QNConfig();
        DiscoveryReceiver receiver = new DiscoveryReceiver(listener, config);
        // Without duplicates allowed, the second sighting of the same MAC is dropped (1 event). A
        // start-scan intent clears what was seen, so the next sighting is reported (2).
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        assertEquals(1, results.events.size());

        receiver.onReceive(app, new Intent(BleScanService.ACTION_START_SCAN));
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        assertEquals(2, results.events.size());

        // Allowing duplicates reports the repeat (3). With onlyScreenOn, a screen-off sighting is
        // dropped (still 3) and a screen-on one is reported (4).
        config.setAllowDuplicates(true);
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        assertEquals(3, results.events.size());

        config.setOnlyScreenOn(true);
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        assertEquals(3, results.events.size());
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, true);
        assertEquals(4, results.events.size());

        // After a new start with duplicates off, the screen-off sighting is filtered and the
        // screen-on one is the first report, so it counts (5).
        config.setAllowDuplicates(false);
        receiver.onReceive(app, new Intent(BleScanService.ACTION_START_SCAN));
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, false);
        sight(receiver, MAC, "S", SERVICE_HOLTEK, 0x0E01, true);
        assertEquals(5, results.events.size());
    }

    @Test
    public void serviceUuidAndAllowedNameFilters() {
        DiscoveryReceiver receiver = new DiscoveryReceiver(listener, new QNConfig());
        // Service 0x180F is not a scale service, so even the licensed model is ignored.
        sight(receiver, "C4:7C:8D:00:00:03", "S", 0x180F, 0x0E01, true);
        assertTrue(results.events.isEmpty());

        // With connectOtherDevice 1, the unlicensed model 0A0B is reported with method 4 when
        // named "QN-Scale", but a scale named "Other" is not.
        behindLicence(Collections.singletonMap("0E01", 3), 1);
        sight(receiver, "C4:7C:8D:00:00:04", "Other", SERVICE_FFE0, 0x0E01, true);
        assertTrue(results.events.isEmpty());
        sight(receiver, "C4:7C:8D:00:00:05", "QN-Scale", SERVICE_FFE0, 0x0A0B, true);
        assertEquals(Collections.singletonList("discover C4:7C:8D:00:00:05 0A0B 4 QN-Scale -50 true"), results.events);
    }
}
