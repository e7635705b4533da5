/*
 * Static helpers that split an int into big-endian bytes and turn a colon-separated MAC string
 * into its byte values in reverse order.
 */
package com.dravanex.scale.util;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 各种数据类型转换工具类
 *
 */
public class DataConverter {

    /***
     * method describes 将int数据转换成byte数组，原理：通过位运算，截取int类型指定的bit
     * 位,然后强制转换成byte类型;长度不足补0，超出长度，按最低字节取
     *
     * @param n int数据
     * @param length 需要转换位数组长度
     */
    public static byte[] intToBytes(int n, int length) {
        // The last slot gets the lowest byte: n = 0x1234 with length 3 gives {0x00, 0x12, 0x34}.
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[length - i - 1] = (byte) ((n >> 8 * i) & 0xff);
        }
        return b;
    }

    /***
     *
     * method describes 将mac地址转换成int数组
     *
     * @param mac mac地址（如：00:00:7D:89:AD:51）
     * @return int数组
     */
    public static int[] macToInts(String mac) {
        int n;
        String[] strings = mac.split(":");
        int[] ints = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Parts are stored back to front, so "AA:BB:CC" gives {0xCC, 0xBB, 0xAA}; a part that
            // is not hex throws NumberFormatException.
            ints[ints.length - 1 - i] = n = Integer.parseInt(
                    strings[i], 16);
            QNLogUtils.log("convertMacToInts:" + Integer.toHexString(n) + ";i:" + i);
        }
        return ints;
    }
}
