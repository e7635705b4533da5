package com.yolanda.health.qnblesdk.constant;

/**
 * Weight units, with the values that ScaleBleService sends to the scale.
 */
public class QNUnit {
    /**
     * Each unit is a distinct power of two.
     */
    public static final int WEIGHT_UNIT_KG = 1;
    public static final int WEIGHT_UNIT_LB = 2;
    public static final int WEIGHT_UNIT_JIN = 4;
    public static final int WEIGHT_UNIT_ST = 8;

    /**
     * @return the unit, or kg for a value that is not a unit
     */
    public static int getRealUnit(int unit) {
        switch (unit) {
            case WEIGHT_UNIT_LB:
            case WEIGHT_UNIT_JIN:
            case WEIGHT_UNIT_ST:
                return unit;
            // This also covers 0 and negative values; kg itself lands here too.
            default:
                return WEIGHT_UNIT_KG;
        }
    }
}
