package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * describe: 体脂率和BMI等级适配器，等级随设置指令发给秤
 */
public abstract class FatAndBmiLevelAdapter {
    /**
     * @return the body-fat level of the measurement, 1 (low) to 4 (high)
     */
    public abstract int getBodyfatLevel(BleScaleData data);

    /**
     * @return the BMI level of the measurement, 1 (low) to 4 (high)
     */
    public abstract int getBmiLevel(BleScaleData data);
}
