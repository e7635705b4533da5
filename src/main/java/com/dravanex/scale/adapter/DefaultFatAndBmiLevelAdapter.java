package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * describe: 默认的体脂率和BMI等级适配器
 */
public class DefaultFatAndBmiLevelAdapter extends FatAndBmiLevelAdapter {
    private static final double[] BMI_LIMITS = {18.5, 25, 30};
    private static final double[] MALE_BODYFAT_LIMITS = {8, 20, 25};
    private static final double[] FEMALE_BODYFAT_LIMITS = {21, 33, 39};

    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), data.getGender() == 1 ? MALE_BODYFAT_LIMITS : FEMALE_BODYFAT_LIMITS);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), BMI_LIMITS);
    }

    /**
     * @return 1 below the first limit, one more for each limit reached
     */
    private static int level(double value, double[] limits) {
        int level = 1;
        for (double limit : limits) {
            if (value >= limit) {
                level++;
            }
        }
        return level;
    }
}
