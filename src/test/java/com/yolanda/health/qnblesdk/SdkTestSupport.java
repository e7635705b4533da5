/*
 * Sets up each SDK test. Before each test it clears two process-wide singletons, takes a new
 * QNBleApi for the Robolectric application, and turns Bluetooth on with location granted.
 * Subclasses build on this with behindLicence, device, startNextService and the looper helpers.
 * All result codes and listener events go to one Results object per test.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.yolanda.health.qnblesdk.config.SdkConfig;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.model.DataFileInfo;
import com.yolanda.health.qnblesdk.out.QNBleApi;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Robolectric plays Android: each test starts with a new QNBleApi and LocalBroadcastManager, both
 * process-wide singletons, and with Bluetooth on and location granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected static final String MAC = "C4:7C:8D:00:00:01";
    protected Application app;
    protected QNBleApi api;
    protected final Results results = new Results();

    @Before
    public void setUpSdk() {
        // Nulling both static holders makes getInstance build a new instance, so receivers and
        // listeners do not carry over between tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.yolanda.health.qnblesdk.out.QNBleApi$QNBleApiSingletonHolder"), "instance", null);
        app = RuntimeEnvironment.getApplication();
        api = QNBleApi.getInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Tests begin behind the licence check: the device table is set and the SDK marked
     * initialised, as a passed check would leave them.
     */
    protected void behindLicence(Map<String, Integer> models, int connectOtherDevice) {
        // The app id, version and other fields are fixed; only the model table and
        // connectOtherDevice vary per test.
        SdkConfig.update(new DataFileInfo("test-app", 1, "", 1, connectOtherDevice, models));
        ReflectionHelpers.setField(api, "hasInitSuc", true);
    }

    /**
     * Returns the adapter's device for the MAC with the given name set; both ScanResults and the
     * GATT shadow use it.
     */
    protected BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Fails unless the next started-service intent names serviceClass, then builds, creates and
     * starts that service with start id 1; later commands use id 2.
     */
    protected <T extends Service> ServiceController<T> startNextService(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    protected void idle() {
        // Runs queued main-looper tasks without moving the clock; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Records callback codes, and the events that listeners log into it.
     */
    protected static class Results implements QNResultCallback {
        public final List<Integer> codes = new ArrayList<>();
        /**
         * events is a synchronized list and codes is not; last() throws if no code has been
         * reported yet.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onResult(int code, String msg) {
            codes.add(code);
        }

        public int last() {
            return codes.get(codes.size() - 1);
        }
    }
}
