/*
 * Runs the scale connection as a service. onStartCommand stores the user, algorithm and unit from
 * the start intent, and onDeviceConnected creates a protocol handler that receives every raw value
 * the BLE manager delivers. The handler reports back through the ScaleListener methods, which
 * either write commands through ScaleBleManager or publish results as local broadcasts tagged with
 * the device address. The handler field works as a shared gate: incoming data, unit changes and
 * level settings are ignored while it is null, which is the case before connection and after
 * onDestroy.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.protocol.ScaleListener;
import com.dravanex.scale.protocol.ScaleProtocolHandler;

import java.util.ArrayList;
import java.util.List;

public class ScaleBleService extends BleProfileService implements ScaleBleManager.ScaleBleManagerCallback, ScaleListener {
    /**
     * Algorithm codes; EXTRA_ALGORITHM selects one, and DOUBLE_FREQUENCY_V2 is used when the extra
     * is absent.
     */
    public static final int SINGLE_FREQUENCY = 2;//单频
    public static final int DOUBLE_FREQUENCY_V1 = 3;//多频v1
    public static final int DOUBLE_FREQUENCY_V2 = 4;//多频V2
    public static final int SINGLE_FREQUENCY_V2 = 5;//单频V2

    public static final int STATE_START_MEASURE = 5;
    public static final int STATE_REAL_TIME = 6;
    public static final int STATE_BODYFAT = 7;
    public static final int STATE_HEART_RATE = 8;
    public static final int STATE_MEASURE_COMPLETED = 9;
    public static final int STATE_HAS_MEASURE_BODYFAT = 10;

    /**
     * Unit codes are powers of two; UNIT_KG is the default for both the start intent and the
     * unit-change broadcast.
     */
    public static final byte UNIT_KG = 1;
    public static final byte UNIT_LB = 2;
    public static final byte UNIT_JIN = 4;
    public static final byte UNIT_ST = 8;

    public static final String ACTION_DISCONNECTED = "com.dravanex.ble.ACTION_DISCONNECTED";
    public static final String EXTRA_USER = "com.dravanex.ble.EXTRA_USER";
    public static final String EXTRA_ALGORITHM = "com.dravanex.ble.EXTRA_ALGORITHM";
    public static final String EXTRA_UNIT = "com.dravanex.ble.EXTRA_UNIT";
    public static final String ACTION_BROADCAST_SET_UNIT = "com.dravanex.ble.ACTION_BROADCAST_SET_UNIT";
    public static final String EXTRA_BROADCAST_UNIT = "com.dravanex.ble.EXTRA_BROADCAST_UNIT";
    public static final String EXTRA_DISCONNECTED_MAC = "com.dravanex.ble.EXTRA_DISCONNECTED_MAC";

    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String EXTRA_WEIGHT = "com.dravanex.ble.EXTRA_WEIGHT";
    public static final String EXTRA_MEASURED_DATA = "com.dravanex.ble.EXTRA_MEASURED_DATA";
    public static final String EXTRA_STORE_DATA = "com.dravanex.ble.EXTRA_STORE_DATA";

    private BleUser user; // 用户信息
    private byte unit;
    private ScaleBleManager bleManager;
    private ScaleProtocolHandler protocolHandler;//协议处理类
    private int algorithm;

    /**
     * Only setHoltek writes this, always to true, so once set it stays true for later connections
     * handled by the same service instance.
     */
    private boolean holtekEnabled;

    @Override
    public boolean isHoltek() {
        return holtekEnabled;
    }

    @Override
    public int getCurUnit() {
        return unit;
    }

    @Override
    protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new ScaleBleManager(getApplicationContext());
        }
        return bleManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_BROADCAST_SET_UNIT);
        LocalBroadcastManager.getInstance(this).registerReceiver(unitReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The handler is dropped before disconnecting, so values and unit changes arriving during
        // teardown are ignored.
        protocolHandler = null;
        if (mConnected)
            bleManager.disconnect();
        if (unitReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unitReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver unitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                switch (action) {
                    case ACTION_BROADCAST_SET_UNIT:
                        // A missing extra means kilograms, and the byte cast keeps the codes 1 to
                        // 8 unchanged; the stored unit changes only while a handler exists, so a
                        // change sent before connection is not kept.
                        int unit = intent.getIntExtra(EXTRA_BROADCAST_UNIT, UNIT_KG);
                        if (protocolHandler != null) {
                            protocolHandler.setUnit(unit);
                            ScaleBleService.this.unit = (byte) unit;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mac = intent.getStringExtra(EXTRA_DISCONNECTED_MAC);
        final String action = intent.getAction();
        int returnValue;
        // When the service is bound to one address (say A) and the request names another (B), the
        // service just stops itself; when the addresses match or none is bound yet, the manager
        // disconnects, or the service stops if no manager exists.
        if (action != null && action.equals(ACTION_DISCONNECTED)) {
            // 根据mac地址多次关闭异常处理
            if (mDeviceAddress != null && !mDeviceAddress.equals(mac)) {
                stopSelf();
            } else {
                if (bleManager == null) stopSelf();
                else bleManager.disconnect();
            }
            returnValue = START_NOT_STICKY;
        } else {
            // With no user the connection is closed; START_REDELIVER_INTENT asks the system to
            // deliver this intent again if the process is killed.
            BleUser user = intent.getParcelableExtra(EXTRA_USER); // 获取用户信息
            if (user == null) {// 无用户信息直接关闭
                if (bleManager == null) stopSelf();
                else bleManager.disconnect();
                returnValue = START_REDELIVER_INTENT;
            } else {
                // Stored before delegating because onDeviceConnected passes user to the new
                // handler, and onGetData and onNeedSetFatAndBmiLevel use user and algorithm.
                this.user = user;
                this.algorithm = intent.getIntExtra(EXTRA_ALGORITHM, DOUBLE_FREQUENCY_V2);
                this.unit = intent.getByteExtra(EXTRA_UNIT, UNIT_KG);
                returnValue = super.onStartCommand(intent, flags, startId);
            }
        }
        return returnValue;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new handler per connection, bound to this address and the current user, so state from
        // an earlier connection is not carried over.
        protocolHandler = new ScaleProtocolHandler(this);
        protocolHandler.setSerialNumber(mDeviceAddress);
        protocolHandler.setUser(user);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Values that arrive with no handler are dropped without being logged.
        if (protocolHandler != null) {
            QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
            protocolHandler.onNotify(characteristic);
        }
    }

    @Override
    public void onWriteModelData(byte[] values) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(values));
        bleManager.writeModelData(values);
    }

    @Override
    public void onWriteBleData(byte[] values) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(values));
        bleManager.writeBleData(values);
    }

    @Override
    public void onWriteScaleData(byte[] values) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(values));
        bleManager.writeScaleData(values);
    }

    private FatAndBmiLevelAdapter levelAdapter;//脂肪等级的接口

    @Override
    public void onGetStoreData(List<BleScaleData> scaleDataList) {
        Intent intent = new Intent(BROADCAST_GET_STORE_DATA);
        // The list must be an ArrayList of Parcelable items, or this cast throws
        // ClassCastException.
        intent.putParcelableArrayListExtra(EXTRA_STORE_DATA, (ArrayList<? extends Parcelable>) scaleDataList);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(BleScaleData data) {
        data.setMac(mDeviceAddress);
        // Tagging and init happen before the handler check, so the caller's object is updated even
        // when no settings are sent.
        data.init(algorithm, user);
        if (null == protocolHandler) {
            return;
        }
        // The adapter is looked up on every call, so one registered later with LevelAdapterManager
        // takes effect; without one, the default adapter supplies both levels.
        levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
        if (null == levelAdapter) {
            levelAdapter = new DefaultFatAndBmiLevelAdapter();
        }
        int bodyfatLevel = levelAdapter.getBodyfatLevel(data);
        int bmiLevel = levelAdapter.getBmiLevel(data);
        protocolHandler.sendSettings(data.getBodyfat(), bodyfatLevel, data.getBmi(), bmiLevel);
    }

    @Override
    public void onMeasureStateChange(int status) {
        // Measurement status goes out on the base service's connection-state action and extra, so
        // receivers of connection changes also get these codes.
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, status);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onGetData(BleScaleData data) {
        // A reading with weight exactly 0 is not broadcast at all.
        if (data.getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        data.setMac(mDeviceAddress);
        data.init(algorithm, user);
        // Heart index is set only for a positive heart rate, from the user's height, age and
        // gender plus this weight and rate.
        if (data.getHeartRate() > 0) {
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), data.getWeight(), data.getHeartRate()));
        }
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        intent.putExtra(EXTRA_MEASURED_DATA, data);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        // A fixed STATE_CONNECTED is attached to every real-time weight broadcast.
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(EXTRA_WEIGHT, weight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void setHoltek() {
        holtekEnabled = true;
    }
}
