package com.dravanex.scale.protocol;

import com.dravanex.scale.model.BleScaleData;

import java.util.List;

public interface ScaleListener {
    /**
     * 写电子秤数据
     *
     * @param value value bytes
     */
    void onWriteBleData(byte[] value);

    /**
     * 写电子秤型号
     *
     * @param value value bytes
     */
    void onWriteModelData(byte[] value);

    /**
     * 写电子秤内部数据
     *
     * @param value value bytes
     */
    void onWriteScaleData(byte[] value);

    /**
     * 测量状态变化
     *
     * @param state state
     */
    void onMeasureStateChange(int state);

    /**
     * 实时返回的体重数据
     *
     * @param weight weight
     */
    void onGetRealTimeWeight(double weight);

    /**
     * 最终返回的秤数据（测量完成，已获得所有数据）
     *
     * @param data data
     */
    void onGetData(BleScaleData data);

    /**
     * 还需要继续测量阻抗值
     *
     * @param data data
     */
    void onNeedSetFatAndBmiLevel(BleScaleData data);

    /**
     * 获取所有历史数据
     *
     * @param data data
     */
    void onGetStoreData(List<BleScaleData> data);

    /**
     * 当前单位
     *
     * @return unit
     */
    int getCurUnit();

    boolean isHoltek();
}
