/*
 * Filters scan-service device-appear broadcasts into discovery callbacks and keeps a per-scan
 * cache keyed by MAC for de-duplication; start-scan and stop-scan broadcasts empty that cache. A
 * result passes only if its advertised service UUIDs include one of two scale service UUIDs, then
 * a name or model gate chosen by SdkConfig.connectOtherDeviceFlag. Reporting depends on QNConfig:
 * with duplicates allowed every sighting is reported, otherwise only the first sighting of a MAC
 * in the scan, and the only-screen-on option further requires isScreenOn.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.yolanda.health.qnblesdk.config.SdkConfig;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DiscoveryReceiver (蓝牙扫描监听类)
 */
public class DiscoveryReceiver extends BroadcastReceiver {

    /**
     * Consulted only when connectOtherDeviceFlag is 1; List.contains makes this an exact,
     * case-sensitive match.
     */
    private static final List<String> allowedNames = Arrays.asList("QN-Scale", "QN-Scale1");

    private QNBleDeviceDiscoveryListener listener;

    /**
     * Devices seen in the current scan, one entry per MAC, with the latest sighting replacing the
     * earlier one.
     */
    private List<QNBleDevice> devices = new ArrayList<>();

    private boolean scanning;

    /**
     * Read on every device-appear broadcast; while null, devices are still cached but never
     * reported.
     */
    private QNConfig config;

    public DiscoveryReceiver(@NonNull QNBleDeviceDiscoveryListener listener, QNConfig config) {
        this.listener = listener;
        this.config = config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BleScanService.ACTION_DEVICE_APPEAR:
                ScanResult scanResult = intent.getParcelableExtra(BleScanService.EXTRA_DATA);
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                List<ParcelUuid> uuidList = scanResult.parseFromBytes();
                // A null UUID list is rejected the same way as a list without either scale service
                // UUID.
                if (uuidList == null || (
                        !uuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) &&
                                !uuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                )) {
                    QNLogUtils.log("DeviceReceiver", "不是qn设备--scanResult:" + scanResult);
                    return;
                }
                String bleLocalName = scanResult.getDevice().getName();
                boolean isOurName = allowedNames.contains(bleLocalName);
                boolean connectOtherDevice = SdkConfig.connectOtherDeviceFlag == 1;
                boolean isValidModel = SdkConfig.isKnownModel(scanResult.getInternalModel());
                // With the flag at 1 only the name matters, so QN-Scale passes even with an
                // unknown model; with any other value only the model matters and the name is
                // ignored.
                if (connectOtherDevice && !isOurName) {
                    QNLogUtils.error("DeviceReceiver", "能连接其他设备，且扫描的设备不是公司的设备：" + bleLocalName + scanResult.getInternalModel() + ";" + scanResult.getLocalName());
                    return;
                }
                if (!connectOtherDevice && !isValidModel) {
                    QNLogUtils.error("DeviceReceiver", "不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getInternalModel() + ";" + scanResult.getLocalName());
                    return;
                }
                // The device is cached before the config check, so sightings made while config is
                // null still count as already seen afterwards.
                QNBleDevice bleDevice = new QNBleDevice().getBleDevice(scanResult);
                int index = indexOfDevice(bleDevice);
                putDevice(bleDevice, index);
                if (config == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }
                // Allowing duplicates reports every sighting that passes the screen-on filter;
                // otherwise only index -1, the first sighting of that MAC in this scan, is
                // reported.
                if (config.isAllowDuplicates()) {
                    if (config.isOnlyScreenOn()) {
                        if (bleDevice.isScreenOn()) {
                            listener.onDeviceDiscover(bleDevice);
                        }
                    } else {
                        listener.onDeviceDiscover(bleDevice);
                    }
                } else {
                    if (index == -1) {
                        if (config.isOnlyScreenOn()) {
                            if (bleDevice.isScreenOn()) {
                                listener.onDeviceDiscover(bleDevice);
                            } else {
                                // An unreported sighting is not kept, so a later screen-on one is new.
                                devices.remove(bleDevice);
                            }
                        } else {
                            listener.onDeviceDiscover(bleDevice);
                        }
                    }
                }
                break;
            // Clearing on start means a device seen in an earlier scan counts as new again.
            case BleScanService.ACTION_START_SCAN:
                scanning = true;
                devices.clear();
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case BleScanService.ACTION_STOP_SCAN:
                scanning = false;
                devices.clear();
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
        }
    }

    /**
     * Linear search comparing MAC strings; returns the first match or -1, and the cache never
     * holds two entries for one MAC because putDevice replaces instead of adding.
     */
    private int indexOfDevice(QNBleDevice device) {
        int index = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Expects the index from indexOfDevice for this same device; replacing keeps the newest scan
     * data at the old position.
     */
    private void putDevice(QNBleDevice device, int index) {
        if (index > -1) {
            // 替换掉原来的
            devices.set(index, device);
        } else {
            // 新的
            devices.add(device);
        }
    }

}
