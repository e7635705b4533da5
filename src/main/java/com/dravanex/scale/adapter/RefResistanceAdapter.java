package com.dravanex.scale.adapter;

/**
 * describe: 原始电阻适配器
 */
public abstract class RefResistanceAdapter {
    /**
     * 参考电阻下限
     *
     * @return 返回参考电阻的下限
     */
    public abstract int getResistanceRef();

    /**
     * 参考电阻偏移值，相对于下限的偏移值
     *
     * @return 返回参考电阻的偏移
     */
    public abstract int getResistanceRange();

    /**
     * 特殊参考电阻下限
     *
     * @return 返回特殊参考电阻的下限
     */
    public abstract int getSecResistanceRef();


    /**
     * 特殊参考电阻偏移值，相对于下限的偏移值
     *
     * @return 返回特殊参考电阻的偏移
     */
    public abstract int getSecResistanceRange();
}
