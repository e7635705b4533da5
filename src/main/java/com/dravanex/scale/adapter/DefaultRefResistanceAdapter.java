/*
 * Supplies fixed reference-resistance settings: the normal and the special lower bounds are both
 * 0, and both offsets above them are 60.
 */
package com.dravanex.scale.adapter;

/**
 * describe: 默认的参考电阻适配器
 */
public class DefaultRefResistanceAdapter extends RefResistanceAdapter {
    @Override
    public int getResistanceRef() {
        return 0;
    }

    @Override
    public int getResistanceRange() {
        return 60;
    }

    @Override
    public int getSecResistanceRef() {
        return 0;
    }

    @Override
    public int getSecResistanceRange() {
        return 60;
    }
}
