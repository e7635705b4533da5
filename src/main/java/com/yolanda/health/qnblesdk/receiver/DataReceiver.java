/*
 * Receives scale service broadcasts for one bound device and user and turns them into
 * QNDataListener callbacks: unsteady real-time weights, a finished measurement converted to
 * QNScaleData together with the user, and stored records converted to QNScaleStoreData. Device and
 * user must both be non-null, set through the constructor or the setters, or every broadcast is
 * logged and dropped. A null listener still lets conversion run but delivers nothing.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * DataReceiver (数据监听类)
 */
public class DataReceiver extends BroadcastReceiver {

    private QNDataListener listener;
    private QNBleDevice device;
    /**
     * Combined with the raw data in convertData for live measurements; stored records are
     * converted without it.
     */
    private QNUser user;

    public DataReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    /**
     * 设置绑定设备
     */
    public void setDevice(QNBleDevice device) {
        // Rebinding without re-registering the receiver; setting null makes onReceive drop all
        // broadcasts until a device is set again.
        this.device = device;
    }

    /**
     * 设置绑定用户
     */
    public void setUser(QNUser user) {
        // Setting null makes onReceive drop all broadcasts, including weight-only ones, until a
        // user is set again.
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (device == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case ScaleBleService.BROADCAST_GET_REAL_TIME_WEIGHT:
                // A missing extra yields 0, which is still forwarded as a weight.
                double weight = intent.getDoubleExtra(ScaleBleService.EXTRA_WEIGHT, 0);
                if (listener != null) {
                    // The sender's address is not compared with the bound device for this action,
                    // so the weight is reported against whichever device is bound.
                    listener.onGetUnsteadyWeight(device, weight);
                }
                break;
            case ScaleBleService.BROADCAST_GET_REAL_TIME_DATA:
                BleScaleData scaleData = intent.getParcelableExtra(ScaleBleService.EXTRA_MEASURED_DATA);
                String parseAddress = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
                // Returning here ends handling just as break would, since nothing follows the
                // switch.
                if (scaleData == null || parseAddress == null) {
                    return;
                }
                // Only measurements whose address equals the bound device's MAC are converted; a
                // mismatch is logged and dropped.
                if (!device.getMac().equals(parseAddress)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + parseAddress+";mCurDevice:"+device.getMac());
                    return;
                }
                QNScaleData qnScaleData = new QNScaleData().convertData(device, scaleData, user);
                if (listener != null) {
                    listener.onGetScaleData(device, qnScaleData);
                }
                break;
            case ScaleBleService.BROADCAST_GET_STORE_DATA:
                // A null or empty list produces no callback, so the listener never receives an
                // empty list.
                List<BleScaleData> storeScaleDataList = intent.getParcelableArrayListExtra(ScaleBleService.EXTRA_STORE_DATA);
                if (storeScaleDataList == null || storeScaleDataList.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> qnScaleStoreDatas = new ArrayList<>();
                // One converted record per raw record, in the same order, each tagged with the
                // bound device.
                for (BleScaleData bleScaleData : storeScaleDataList) {
                    QNScaleStoreData qnScaleStoreData = new QNScaleStoreData().getStoreData(bleScaleData, device);
                    qnScaleStoreDatas.add(qnScaleStoreData);
                }
                if (listener != null) {
                    listener.onGetStoredScale(device, qnScaleStoreDatas);
                }
                break;
        }
    }
}
