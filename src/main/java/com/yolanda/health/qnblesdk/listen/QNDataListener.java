/*
 * Receives a scale's readings: unsteady live weights, one finished measurement, and the batch of
 * records the scale stored offline.
 */
package com.yolanda.health.qnblesdk.listen;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

public interface QNDataListener {
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);
}
