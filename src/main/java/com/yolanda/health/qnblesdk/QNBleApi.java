package com.yolanda.health.qnblesdk;

import com.dravanex.scale.adapter.RefResistanceAdapter;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.net.URI;
import java.util.Date;

/**
 * Abstract entry point of the SDK: setup, user building, scanning, connecting and listener
 * registration. Implementations decide threading and call order.
 */
public abstract class QNBleApi {
    /**
     * 初始化SDK
     * @param appId app id
     * @param firstDataFilePath path of the init file
     * @param resultCallback {@link QNResultCallback }
     */
    public abstract void initSdk(String appId, String firstDataFilePath, QNResultCallback resultCallback);

    /**
     * Overload of initSdk that takes the init file as a file URI instead of a path; results come
     * back through the same callback.
     */
    public abstract void initSdk(String appId, URI firstDataFileUri, QNResultCallback resultCallback);

    /**
     * 构造user
     * @param userId             用户id
     * @param height             身高
     * @param gender             性别
     * @param birthday           出生年月日
     * @param resultCallback     监听构造结果 {@link QNResultCallback }
     */
    public abstract QNUser buildUser(String userId, int height, String gender, Date birthday, QNResultCallback resultCallback);

    /**
     * 设置设备扫描回调
     */
    public abstract void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener);

    /**
     * 开启蓝牙扫描
     *
     * @param config 配置蓝牙扫描参数
     * @param callback   {@link QNResultCallback }
     */
    public abstract void startBleDeviceDiscovery(QNConfig config, QNResultCallback callback);

    /**
     * 停止扫描
     */
    public abstract void stopBleDeviceDiscovery(QNResultCallback callback);

    /**
     * 获取QNConfig
     */
    public abstract QNConfig getConfig();

    /**
     * 设置连接监听
     */
    public abstract void setBleConnectionChangeListener(QNBleConnectionChangeListener listener);

    /**
     * 设置数据监听
     */
    public abstract void setDataListener(QNDataListener listener);

    /**
     * 设置参考阻抗
     */
    public abstract void setRefResistanceAdapter(RefResistanceAdapter adapter);

    /**
     * 连接设备
     * @param device {@link QNBleDevice }
     * @param user   {@link QNUser}
     * @param callback  {@link QNResultCallback }
     */
    public abstract void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback);

    /**
     * 断开设备连接
     */
    public abstract void disconnectDevice(QNBleDevice bleDevice, QNResultCallback callback);

    /**
     * 断开设备连接
     */
    public abstract void disconnectDevice(String macAddress, QNResultCallback callback);

    /**
     * 将体重值根据给定的单位，转换为该单位的体重值；
     *
     * @param weightKg     公斤的体重值
     * @param targetUnitId 体重的单位
     * @return 目标单位的体重
     */
    public abstract String convertWeightWithTargetUnit(double weightKg, int targetUnitId);
}
