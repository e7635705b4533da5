/*
 * Decodes notifications from the scale, drives a measurement state machine and sends replies
 * through ScaleListener. onNotify switches on the first byte. A 0x12 handshake reads battery,
 * signal and unit-capability bits, sends the unit config and arranges a time sync. A 0x10 frame
 * carries live or final weight with resistances, and 0x23 carries stored records that are batched
 * before delivery. Every notification overwrites deviceModel from byte 2, and that value becomes
 * the model byte of every outgoing frame. A main-looper Handler times out the live-weight phase.
 */
package com.dravanex.scale.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScaleProtocolHandler {
    // 设备状态
    private int deviceModel;
    private int batteryLevel;
    private int signalLevel;
    // 体重数值的除数
    private double weightDivisor = 100.0;
    private boolean modelSendEnabled;
    // 上次收到的体重
    private double lastWeight;
    // 收到的时间
    private long lastWeightTime;
    private long syncTime;
    private ScaleListener listener;
    /**
     * Together with initialized, this starting value allows the switch to start-measure only once.
     */
    private int measureState = BleProfileService.STATE_CONNECTED;
    private boolean measureDone;

    private boolean initialized;
    private BleUser user;

    private boolean jinSupported;
    private boolean stSupported;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 1.5 s after the last nonzero live reading. If a weight was seen and the state is still
     * real-time, it moves to the body-fat state.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastWeight != 0 && listener != null && measureState == ScaleBleService.STATE_REAL_TIME) {
                updateMeasureState(ScaleBleService.STATE_BODYFAT);
            }
        }
    };
    private String serialNumber;

    /**
     * Unsigned big-endian 16-bit value, e.g. 0x01, 0xF4 gives 500.
     */
    private int bytesToInt(byte b1, byte b2) {
        return ((b1 & 0xFF) << 8) + (b2 & 0xFF);
    }

    /**
     * Holds when byte 2 of the latest notification was 0x21. It sends final readings to
     * onNeedSetFatAndBmiLevel instead of completing at once.
     */
    private boolean isStableState() {
        return deviceModel == 0x21;
    }

    public ScaleProtocolHandler(ScaleListener listener) {
        this.listener = listener;
        this.storedData = new ArrayList<>();
    }

    /**
     * Divides the big-endian raw value by weightDivisor, then keeps dividing by 10 while the
     * result is above 250. Example: raw 5000 with divisor 10 gives 500, then 50.0.
     */
    private double parseWeight(byte b1, byte b2) {
        int num1 = (b1 & 0xFF) << 8;
        int num2 = num1 + (b2 & 0xFF);
        double result = num2 / weightDivisor;
        while (result > 250) {
            result = result / 10;
        }
        return result;
    }

    private List<BleScaleData> storedData;

    public void onNotify(BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        // Byte 2 is read for every notification, so shorter frames are ignored.
        if (bytes == null || bytes.length < 3) {
            return;
        }
        double weight;
        int resistance50, resistance500;
        deviceModel = bytes[2];
        switch (bytes[0]) {
            case 0x12:
                deviceModel = bytes[2];
                // Handshake fields up to index 11 are read only when the frame has at least 15
                // bytes.
                if (bytes.length >= 15) {
                    if (!initialized && measureState == BleProfileService.STATE_CONNECTED) {
                        initialized = true;
                        updateMeasureState(ScaleBleService.STATE_START_MEASURE);
                    }
                    batteryLevel = bytes[9];
                    signalLevel = bytes[11];
                    weightDivisor = (bytes[10] & 1) == 1 ? 100.0 : 10.0;
                    int curInternalUnit = listener.getCurUnit();
                    // Byte 10 is a bitfield: bit 0 chooses the divisor, bit 1 marks jin support
                    // and bit 2 marks st support. These flags must be set before sendUnitConfig so
                    // that its fallbacks use them.
                    jinSupported = ((bytes[10] >> 1) & 1) == 1;
                    stSupported = ((bytes[10] >> 2) & 1) == 1;

                    sendUnitConfig(curInternalUnit);

                    if (!listener.isHoltek()) {
                        // Non-Holtek scales get the time frame 300 ms later. The runnable reads
                        // syncTime when it runs, so it sends the value assigned just below. Holtek
                        // scales get it only after a 0x14 reply.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data = CommandBuilder.buildTimeFrame(deviceModel, syncTime);
                                listener.onWriteBleData(data);
                            }
                        }, 300);
                    }

                    syncTime = System.currentTimeMillis();
                }
                break;
            case 0x14:
                //时间指令回复
                if (listener.isHoltek()) {
                    byte[] data = CommandBuilder.buildTimeFrame(deviceModel, syncTime);
                    listener.onWriteBleData(data);
                }
                break;
            case 0x21:
                modelSendEnabled = false;
                if (!modelSendEnabled) {
                    // Replies with command 0x22, whose only content is the model byte.
                    byte[] data = CommandBuilder.buildFrame(0x22, deviceModel);
                    listener.onWriteBleData(data);
                } else {
                    byte[] data = CommandBuilder.buildQueryFrame(deviceModel);
                    listener.onWriteModelData(data);
                    sendModelData();
                }
                break;
            case 0x10:
                if (bytes.length < 6) {
                    break;
                }
                // Weight is in bytes 3–4. Byte 5 selects the kind: 0 is live, 1 is final with
                // resistances (needs 10 bytes), 2 is final with heart rate at byte 10 (needs 11
                // bytes).
                weight = parseWeight(bytes[3], bytes[4]);
                if (bytes[5] == 0) {
                    updateMeasureState(ScaleBleService.STATE_REAL_TIME);
                    lastWeight = weight;
                    lastWeightTime = System.currentTimeMillis();
                    listener.onGetRealTimeWeight(weight);
                    // Each live reading cancels the pending timeout. Only a nonzero weight
                    // schedules it again, so zero readings leave no timeout.
                    handler.removeCallbacks(timeoutRunnable);
                    if (weight > 0) {
                        handler.postDelayed(timeoutRunnable, 1500);
                    }
                } else if (bytes[5] == 1 && bytes.length >= 10) {
                    if (!isStableState()) {
                        byte[] ack = CommandBuilder.buildAckFrame(deviceModel, 0x10);
                        listener.onWriteScaleData(ack);
                    }
                    BleScaleData data = new BleScaleData();
                    resistance50 = bytesToInt(bytes[6], bytes[7]);
                    resistance500 = bytesToInt(bytes[8], bytes[9]);
                    // If the weight equals the last live reading and at least 4.5 s have passed
                    // since that reading, the state passes through has-measure-bodyfat first.
                    if (lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500) {
                        updateMeasureState(ScaleBleService.STATE_HAS_MEASURE_BODYFAT);
                    }
                    data.setWeight(weight);
                    // Measurement time is cut to whole seconds.
                    data.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    data.setResistance50(resistance50);
                    data.setResistance500(resistance500);
                    if (!isStableState()) {
                        // This guard stops a repeated final frame from calling onGetData twice.
                        if (measureState != ScaleBleService.STATE_MEASURE_COMPLETED) {
                            updateMeasureState(ScaleBleService.STATE_MEASURE_COMPLETED);
                            listener.onGetData(data);
                        }
                    } else {
                        // Sends the data to the listener so it can work out levels; they return to
                        // the scale through sendSettings.
                        measureDone = true;
                        updateMeasureState(ScaleBleService.STATE_HEART_RATE);
                        listener.onNeedSetFatAndBmiLevel(data);
                    }
                } else if (bytes[5] == 2 && bytes.length >= 11) {
                    byte[] ack = CommandBuilder.buildAckFrame(deviceModel, 0x10);
                    listener.onWriteScaleData(ack);

                    BleScaleData data = new BleScaleData();
                    resistance50 = bytesToInt(bytes[6], bytes[7]);
                    resistance500 = bytesToInt(bytes[8], bytes[9]);
                    data.setWeight(weight);
                    data.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    data.setResistance50(resistance50);
                    data.setResistance500(resistance500);
                    data.setHeartRate(bytes[10] & 0xFF);
                    if (measureState != ScaleBleService.STATE_MEASURE_COMPLETED) {
                        updateMeasureState(ScaleBleService.STATE_MEASURE_COMPLETED);
                        listener.onGetData(data);
                    }
                }
                break;
            case 0x41:
                if (bytes.length < 8) {
                    break;
                }
                String token = String.format("", bytes[4], bytes[3]);
                if (token.equalsIgnoreCase("") && bytes[7] == 0) {
                    QNLogUtils.log("" + token);
                }
                break;
            case 0x23:
                if (bytes.length < 15) {
                    break;
                }
                // Stored record: weight in bytes 9–10, little-endian seconds in 5–8 plus the same
                // offset encodeTimestamp subtracts, and resistances in 11–14. Records with zero
                // weight are skipped.
                weight = parseWeight(bytes[9], bytes[10]);
                if (weight != 0) {
                    long num2;
                    long num1 = 0;
                    for (int i = 0; i < 4; i++) {
                        num2 = bytes[5 + i] & 0xFF;
                        num2 = num2 << (i * 8);
                        num1 |= num2;
                    }
                    long time = num1 + 946656000;
                    long currentTime = System.currentTimeMillis();
                    // Only timestamps that are not in the future and at most 365 days old are
                    // kept; others are dropped without being stored.
                    if (currentTime >= time * 1000 && currentTime - time * 1000 <= 365 * 24 * 3600 * 1000L) {
                        Date measureTime = new Date(time * 1000);
                        resistance50 = bytesToInt(bytes[11], bytes[12]);
                        resistance500 = bytesToInt(bytes[13], bytes[14]);

                        BleScaleData scaleData = new BleScaleData();
                        scaleData.setMeasureTime(measureTime);
                        scaleData.setWeight(weight);
                        scaleData.setResistance50(resistance50);
                        scaleData.setResistance500(resistance500);

                        storedData.add(scaleData);
                        // When byte 3 equals byte 4, the collected list is delivered and replaced
                        // with a new one. The listener keeps the list it was given, and the next
                        // batch starts empty.
                        if (bytes[3] == bytes[4] && storedData.size() > 0) {
                            listener.onGetStoreData(storedData);
                            storedData = new ArrayList<>();
                        }
                    }

                }
                break;
        }
    }

    /**
     * Listeners are notified only on a real change, so repeated frames don't cause duplicate
     * callbacks.
     */
    private void updateMeasureState(int state) {
        if (measureState != state) {
            measureState = state;
            if (listener != null) {
                listener.onMeasureStateChange(state);
            }
        }
    }

    /**
     * Maps the requested unit to one the scale supports. Jin falls back to kg and st falls back to
     * lb when their handshake flags are clear, and unknown units become kg. Before any handshake
     * both flags are false.
     */
    private void sendUnitConfig(int unit) {
        int configUnit;
        // 秤不支持时退回到其他单位
        switch (unit) {
            case ScaleBleService.UNIT_LB:
                configUnit = ScaleBleService.UNIT_LB;
                break;
            case ScaleBleService.UNIT_JIN:
                configUnit = jinSupported ? ScaleBleService.UNIT_JIN : ScaleBleService.UNIT_KG;
                break;
            case ScaleBleService.UNIT_ST:
                configUnit = stSupported ? ScaleBleService.UNIT_ST : ScaleBleService.UNIT_LB;
                break;
            default:
                configUnit = ScaleBleService.UNIT_KG;
                break;
        }
        byte[] data = CommandBuilder.buildFrame(
                0x13, deviceModel,
                configUnit, 0x10, 0x00, 0x00, 0);
        listener.onWriteScaleData(data);
    }

    /**
     * Each value is multiplied by 10, cut to an int and sent as two big-endian bytes. The cast
     * binds before the shift. Example: body fat 23.45 becomes 234, sent as 0x00, 0xEA.
     */
    public void sendSettings(double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        bodyfat *= 10;
        bmi *= 10;
        byte[] data = CommandBuilder.buildFrame(
                0x1F, deviceModel,
                0x10,
                (int) bodyfat >> 8,
                (int) bodyfat & 0xFF,
                bodyfatLevel,
                (int) bmi >> 8,
                (int) bmi & 0xFF,
                bmiLevel);
        listener.onWriteScaleData(data);
    }

    /**
     * When enabled, queues the user-info frame at 300 ms and the measure frame at 500 ms on the
     * main looper. The measure frame includes all properties only if the handshake reported
     * battery above 25 and signal above 23.
     */
    private void sendModelData() {
        if (modelSendEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] data = CommandBuilder.buildUserInfoFrame(deviceModel, serialNumber, syncTime);
                    listener.onWriteModelData(data);
                }
            }, 300);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean allProps = batteryLevel > 25 && signalLevel > 23;
                    byte[] data = CommandBuilder.buildMeasureFrame(deviceModel, serialNumber, "", 0, allProps, syncTime);
                    listener.onWriteModelData(data);
                }
            }, 500);
        }
    }

    /**
     * Sends at once, using the current deviceModel and capability flags.
     */
    public void setUnit(int unit) {
        sendUnitConfig(unit);
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    /**
     * This value is passed as the mac argument to the CommandBuilder frame builders.
     */
    public void setSerialNumber(String newMac) {
        this.serialNumber = newMac;
    }
}
