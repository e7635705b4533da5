/*
 * Turns a kilogram weight into a display string in one unit, rounded half up to one decimal.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.constant.QNUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class WeightConverter {

    /**
     * @return the weight in the unit (a QNUnit value, kg for any other) to one decimal
     */
    public static String convertWeight(double weightKg, int unit) {
        double weight;
        switch (unit) {
            case QNUnit.WEIGHT_UNIT_LB:
                weight = weightKg * 2.2046226;
                break;
            case QNUnit.WEIGHT_UNIT_JIN:
                weight = weightKg * 2;
                break;
            case QNUnit.WEIGHT_UNIT_ST:
                weight = weightKg * 0.157473;
                break;
            default:
                weight = weightKg;
                break;
        }
        // BigDecimal.valueOf works from the double's shortest decimal form: 70 kg in lb is
        // 154.323582, printed as 154.3; in jin it is 140.0.
        return BigDecimal.valueOf(weight).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }
}
