/*
 * Exposes a singleton entry point for a Bluetooth scale SDK that must be initialised before
 * scanning, connecting or building users. initSdk reads an encrypted config file, checks its appId
 * and package list, applies it to SdkConfig, and unless cloud access is forbidden refreshes it
 * from a remote fetch at most once an hour per appId, re-reading the cached copy. finishCheck then
 * sets hasInitSuc and starts the scan service. Later calls share checkStatus, the current device
 * and user, and the broadcast receivers created by the listener setters. Those setters must run
 * before the matching discovery or connect call.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.RefResistanceAdapter;
import com.dravanex.scale.adapter.ResistanceAdapterManager;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.model.DataFileInfo;
import com.yolanda.health.qnblesdk.receiver.ConnectionReceiver;
import com.yolanda.health.qnblesdk.receiver.DataReceiver;
import com.yolanda.health.qnblesdk.receiver.DiscoveryReceiver;
import com.yolanda.health.qnblesdk.utils.DataFileHelper;
import com.yolanda.health.qnblesdk.utils.DataFileParser;
import com.yolanda.health.qnblesdk.utils.DateUtils;
import com.yolanda.health.qnblesdk.utils.RemoteDataFetcher;
import com.yolanda.health.qnblesdk.config.SdkConfig;
import com.yolanda.health.qnblesdk.utils.SharedPrefsUtils;
import com.yolanda.health.qnblesdk.utils.WeightConverter;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.listen.FileReadListener;
import com.yolanda.health.qnblesdk.listen.FileWriteListener;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class QNBleApi extends com.yolanda.health.qnblesdk.QNBleApi {
    private static final String TAG = "QNBleApi";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms. onlineCheck uses it as the minimum gap between remote fetches
     * for one appId.
     */
    private static final long ONE_HOUR_MILLS = 60 * 60 * 1000;
    /**
     * The same id is passed to startScan and stopScan, so a stop addresses the scan this class
     * started.
     */
    private static final String SCAN_ID = "qn-sdk-scan";
    private Context mContext;
    private DataReceiver mDataEventReceiver;
    private ConnectionReceiver mBleEventReceiver;
    private DiscoveryReceiver mDeviceReceiver;
    private QNUser mCurUser;
    private QNBleDevice mCurDevice;
    private QNConfig mQNConfig;
    private boolean isScanning;
    private SharedPrefsUtils mQNSpUtils;
    /**
     * Only finishCheck sets this true, after offlineCheck reports OK. startBleDeviceDiscovery,
     * connectDevice and disconnectDevice(QNBleDevice, ...) return the stored status while it is
     * false.
     */
    private boolean hasInitSuc;
    /**
     * Holds the outcome of the most recent call. Calls that fail early report this value, so
     * stopBleDeviceDiscovery can report an error left by an earlier call.
     */
    private CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private String mAppId;
    private QNBleDeviceDiscoveryListener mScanStatusListener;
    private QNHandler mQNHandler;
    /**
     * Filled from the comma-separated package names of the config file. When it is empty,
     * offlineCheck accepts any package.
     */
    private List<String> acceptPackageNameList = new ArrayList<>();


    /**
     * The instance is created on the first getInstance call, and later calls return it whatever
     * context they pass.
     */
    private static class QNBleApiSingletonHolder {
        private static QNBleApi instance;

        /**
         * 初始化
         */
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * 用户只能单例获取
     *
     * @param context Context
     */
    private QNBleApi(Context context) {
        // The application context is kept rather than the caller's context, so the singleton does
        // not hold on to the caller's component.
        mContext = context.getApplicationContext();
        // Built with Handler's no-argument constructor, so stopAction and the disconnect delay run
        // on the looper of the thread that first called getInstance.
        mQNHandler = new QNHandler(context);
        mQNSpUtils = SharedPrefsUtils.getInstance(context.getApplicationContext());
    }

    /**
     * 要求单例获取
     *
     * @return QNBleApi
     * @hide
     */
    public static QNBleApi getInstance(Context context) {
        QNBleApiSingletonHolder.init(context.getApplicationContext());
        return QNBleApiSingletonHolder.instance;
    }

    @Override
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback resultCallback) {
        // With no callback nothing can be reported, so the call only logs and returns without
        // touching checkStatus.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Stored before the file is read, because decodeFileData and offlineCheck compare against
        // it later.
        mAppId = appId;
        // isLocal is false on this first pass, so a readable, matching file may lead on to
        // onlineCheck. A second pass with isLocal true always ends in finishCheck.
        loadDataAndCheck(firstDataFilePath, false, resultCallback);
    }

    /**
     * 读取初始化文件数据并校验
     *
     * @param firstDataFilePath 首次数据存储地址
     * @param isLocal           数据是否是网络返回
     * @param resultCallback    回调接口
     */
    private void loadDataAndCheck(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback resultCallback) {
        // An invalid path is reported right away. Otherwise the outcome is delivered from the
        // readSuc callback below.
        if (!DataFileHelper.isValidFilePath(mContext, firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            DataFileHelper.readFile(mContext, firstDataFilePath, new FileReadListener() {
                @Override
                public void readSuc(String data) {
                    QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + data + "；isLocal：" + isLocal);
                    // A null result and an empty string lead to the same status,
                    // ERROR_FIRST_DATA_FILE_URI.
                    if (data == null) {
                        QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                        checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                        resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    } else if (data.isEmpty()) {
                        QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                        checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                        resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    } else {
                        decodeFileData(data, isLocal, resultCallback);
                    }
                }
            });
        }
    }

    /**
     * 解密配置数据，然后对比数据
     *
     * @param data           配置数据
     * @param isLocal        是否是本地文件配置数据
     * @param resultCallback 回调接口
     */
    private void decodeFileData(String data, boolean isLocal, QNResultCallback resultCallback) {
        // The data is decrypted, then parsed. A null parse result means the content did not yield
        // a DataFileInfo and ends with ERROR_INIT_FILE.
        String decodeData = EncryptUtils.decrypt(data);
        QNLogUtils.log(TAG, "decodeFileData：" + decodeData);
        DataFileInfo dataFileInfo = DataFileParser.parse(decodeData);
        if (dataFileInfo == null) {
            QNLogUtils.logAndWrite(TAG, "解析出来的数据异常：" + decodeData);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.log(TAG, "fileData：" + dataFileInfo);
        // Applies only to the cached copy. If SdkConfig already holds a higher version (for
        // example 5 against a cached 4) or a different appId, the cache is ignored and finishCheck
        // runs on the settings already applied. The appId comparison here is case-sensitive.
        if (isLocal && (SdkConfig.version > dataFileInfo.getVersion() || !SdkConfig.appId.equals(dataFileInfo.getAppId()))) {//缓存数据版本低于当前配置或appId不同时，直接结束检查
            finishCheck(resultCallback);
            return;
        }

        // The comparison ignores case, so "abc" in the file matches an appId of "ABC".
        if (!mAppId.equalsIgnoreCase(dataFileInfo.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // This test is a substring match on the whole list string, so an entry "com.a.app" also
        // passes for package "com.a". offlineCheck later matches each split entry exactly.
        if (!TextUtils.isEmpty(dataFileInfo.getPackageNames()) && !dataFileInfo.getPackageNames().contains(mContext.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Must run before finishCheck, because offlineCheck reads SdkConfig.appId.
        SdkConfig.update(dataFileInfo);//更新数据

        // Any non-zero value disables the remote check.
        boolean forbidCloud = dataFileInfo.getForbidCloud() != 0;

        // Cleared first so that entries from an earlier initSdk do not remain. split does not
        // trim, so "a, b" yields "a" and " b".
        acceptPackageNameList.clear();
        if (!TextUtils.isEmpty(dataFileInfo.getPackageNames())) {
            acceptPackageNameList.addAll(Arrays.asList(dataFileInfo.getPackageNames().split(",")));
        }

        // The cached-copy pass (isLocal true) always ends here, which stops the loadDataAndCheck
        // to onlineCheck to loadDataAndCheck loop after one round.
        if (forbidCloud || isLocal) {
            finishCheck(resultCallback);
        } else {
            onlineCheck(mAppId, resultCallback);
        }
    }

    /**
     * 完成检测
     *
     * @param resultCallback 检测结果回调
     */
    private void finishCheck(QNResultCallback resultCallback) {
        // offlineCheck clears hasInitSuc and sets checkStatus. The branch below depends only on
        // that result.
        offlineCheck(mAppId);
        if (checkStatus.equals(CheckStatus.OK)) {
            hasInitSuc = true;
            // Discovery needs the scan service, so it is started only once initialisation has
            // passed, with a default ScanConfig.
            BleScanService.startService(mContext, ScanConfig.builder().build());
            if (resultCallback != null) {
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        } else {
            hasInitSuc = false;
            if (resultCallback != null) {
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }
    }


    @Override
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (firstDataFileUri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        mAppId = appId;

        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
            // URI. That exception, and any exception loadDataAndCheck throws before returning,
            // ends up in the catch below as ERROR_ILLEGAL_ARGUMENT.
            File firstFileData = new File(firstDataFileUri);
            String fileAbsolutePath = firstFileData.getAbsolutePath();
            loadDataAndCheck(fileAbsolutePath, false, resultCallback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    @Override
    public void startBleDeviceDiscovery(QNConfig config, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }

        // Before a successful init this reports the stored status, for example ERROR_NOT_INIT_SDK
        // or the error from the failed init.
        if (!hasInitSuc) {
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //没有设置扫描监听
        if (mScanStatusListener == null || mDeviceReceiver == null) {
            // Both fields come from setBleDeviceDiscoveryListener. Passing null there clears only
            // the receiver, and this check catches that case too.
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBle(resultCallback)) {
            return;
        }

        if (config == null) {
            QNLogUtils.log(TAG, "startBleDeviceDiscovery--config为null");
            config = new QNConfig();
        }


        // Saved so that getConfig can reload it from storage, and handed to the receiver so it
        // sees the settings of this scan.
        mQNConfig = config;
        mQNConfig.save();

        if (mDeviceReceiver != null) {
            mDeviceReceiver.setConfig(mQNConfig);
        }

        // 0 means no automatic stop. Any other value below 3000, including negatives, becomes
        // 3000: 1500 gives 3000, -1 gives 3000, and 5000 stays 5000.
        int duration = mQNConfig.getDuration();
        if (duration == 0 || duration >= 3000) {
            //如果设置为0就代表一直扫描，最低时长是3000ms
        } else {
            duration = 3000;
        }

        // A stop left from an earlier scan is removed, so restarting does not cut the new scan
        // short.
        mQNHandler.removeCallbacks(stopAction);
        if (duration != 0) {
            mQNHandler.postDelayed(stopAction, duration);
        }

        BleScanService.startScan(mContext, mDeviceReceiver, SCAN_ID);

        if (mScanStatusListener != null) {
            mScanStatusListener.onStartScan();
        }

        // The unit chosen for this scan is stored and read back in connectDevice, where kg is the
        // value used when nothing was saved.
        mQNSpUtils.putInt("sp_weight_unit_value", mQNConfig.getUnit());

        // A successful start overwrites whatever error an earlier call left in checkStatus.
        checkStatus = CheckStatus.OK;
        resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    @Override
    public void stopBleDeviceDiscovery(QNResultCallback resultCallback) {
        // The scan is stopped even before init and even when no callback is given. The reply then
        // carries the stored status.
        stopScan();
        if (resultCallback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    @Override
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // When listener is null, mScanStatusListener keeps its old value, so stopScan still calls
        // onStopScan on the previous listener.
        if (listener == null) {
            stopScan();
            mDeviceReceiver = null;
        } else {
            mScanStatusListener = listener;
            // mQNConfig may still be null here if no scan has started yet. startBleDeviceDiscovery
            // pushes the current config into the receiver before each scan.
            mDeviceReceiver = new DiscoveryReceiver(mScanStatusListener, mQNConfig);
        }
    }

    @Override
    public void connectDevice(@NonNull QNBleDevice device, @NonNull QNUser qnUser,
                              @NonNull QNResultCallback resultCallback) {

        // Checks run in a fixed order, and the first failure sets checkStatus and returns:
        // callback, init, device, mac, user, data listener, connection state, Bluetooth, then user
        // conversion.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }

        if (!hasInitSuc) {
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //设备不能为空
        if (device == null) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //设备的mac不能为null
        if (device.getMac() == null || device.getMac().isEmpty()) {
            // A null or empty mac is rejected, because it becomes the address extra sent to
            // ScaleBleService.
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //用户不能为空
        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //没有设置数据监听
        if (mDataEventReceiver == null) {
            // The data listener must be set first, because setDevice and setUser are called on
            // this receiver below.
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //设置了蓝牙事件接收器，先判断下状态
        if (mBleEventReceiver != null) {
            // Connecting and connected are refused; any other state clears the current device so a
            // new connection can be made.
            int state = mBleEventReceiver.getState();
            if (state == BleProfileService.STATE_CONNECTING) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else if (state == BleProfileService.STATE_CONNECTED) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else {
                mCurDevice = null;
            }
        }

        //接下来开始连接，首先判断蓝牙状态、权限
        if (!checkBle(resultCallback)) {
            return;
        }

        //设置QNUser
        BleUser bleUser = qnUser.getBleUser(qnUser);
        // A null BleUser is reported as ERROR_USER_GENDER.
        if (bleUser == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The device and user are stored only after every check has passed, then handed to both
        // receivers so later broadcasts are tied to them.
        mCurDevice = device;
        mCurUser = qnUser;

        if (mBleEventReceiver != null) {
            mBleEventReceiver.setDevice(mCurDevice);
        }

        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(mCurDevice);
            mDataEventReceiver.setUser(mCurUser);
        }

        Intent intent = new Intent(mContext, ScaleBleService.class);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getMac());
        intent.putExtra(ScaleBleService.EXTRA_USER, bleUser);
        intent.putExtra(ScaleBleService.EXTRA_ALGORITHM, device.getMethod());
        // The unit comes from the value saved by the last startBleDeviceDiscovery, defaulting to
        // QNUnit.WEIGHT_UNIT_KG. It is mapped by getRealUnit and narrowed to a byte.
        intent.putExtra(ScaleBleService.EXTRA_UNIT, (byte) QNUnit.getRealUnit(mQNSpUtils.getInt("sp_weight_unit_value", QNUnit.WEIGHT_UNIT_KG)));
        // On this path resultCallback is not called. Connection progress and data arrive through
        // the connection and data receivers.
        mContext.startService(intent);
    }

    @Override
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!hasInitSuc) {
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (device == null) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备为Null");
            return;
        }
        // The mac of the given device must match the current device for disconnectDev to act.
        disconnectDev(device.getMac(), resultCallback);
    }

    @Override
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        // This overload goes straight to disconnectDev, without the init and null checks of the
        // device overload.
        disconnectDev(mac, resultCallback);
    }

    /**
     * 取消扫描停止runnable
     */
    private Runnable stopAction = new Runnable() {
        // Posted by startBleDeviceDiscovery after the chosen duration, and removed again when a
        // new scan starts.
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * 停止扫描
     */
    private void stopScan() {
        // Uses the current receiver and SCAN_ID, matching what startBleDeviceDiscovery passed to
        // startScan.
        BleScanService.stopScan(mContext, mDeviceReceiver, SCAN_ID);
        if (mScanStatusListener != null) {
            mScanStatusListener.onStopScan();
        }
    }

    /**
     * 检测蓝牙设备、权限状态
     *
     * @param resultCallback 回调接口
     * @return check结果
     */
    private boolean checkBle(@NonNull QNResultCallback resultCallback) {
        //没有开启蓝牙
        if (!BleUtils.isEnable(mContext)) {
            // Bluetooth being enabled is checked before location permission. Only the first
            // failure is reported.
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有开启蓝牙");
            return false;
        }

        //没有定位权限
        if (!BleUtils.hasLocationPermission(mContext)) {
            checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有定位权限");
            return false;
        }

        return true;
    }

    @Override
    public QNConfig getConfig() {
        // The in-memory config is replaced by the saved one, so the result reflects the last saved
        // config.
        mQNConfig = new QNConfig().getConfigFromSp();
        return mQNConfig;
    }

    @Override
    public void setDataListener(QNDataListener dataListener) {
        if (dataListener == null) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (mDataEventReceiver != null) {
                // The receiver is unregistered before the field is cleared, so it stops getting
                // data broadcasts.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
                mDataEventReceiver = null;
            }
        } else {
            if (mCurDevice == null) {
                QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了调用数据监听");
            }

            if (mDataEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
            }
            // Any previous receiver was unregistered above, so only one data receiver is active.
            // The new one takes the current device and user, which stay null until connectDevice
            // sets them.
            mDataEventReceiver = new DataReceiver(mCurDevice, mCurUser, dataListener);
            registerDataReceiver();
        }
    }

    @Override
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener bleConnectionChangeListener) {
        if (bleConnectionChangeListener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
                mBleEventReceiver = null;
            }
        } else {
            if (mCurDevice == null) {
                QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了连接设备的状态监听");
            }

            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
            }
            // As with the data receiver, the connection receiver starts with the current device.
            // connectDevice later passes in the device being connected.
            mBleEventReceiver = new ConnectionReceiver(bleConnectionChangeListener, mCurDevice);
            registerBleReceiver();
        }
    }

    @Override
    public String convertWeightWithTargetUnit(double weightKg, int targetUnit) {
        // targetUnit is first mapped through QNUnit.getRealUnit, the same mapping connectDevice
        // applies to the saved unit.
        return WeightConverter.convertWeight(weightKg, QNUnit.getRealUnit(targetUnit));
    }

    @Override
    public void setRefResistanceAdapter(RefResistanceAdapter qnRefResistanceAdapter) {
        // The adapter is set on the shared ResistanceAdapterManager instance, not on this object.
        ResistanceAdapterManager.getInstance().setResistanceAdapter(qnRefResistanceAdapter);
    }

    @Override
    public QNUser buildUser(@NonNull String userUniqueIdentity, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull QNResultCallback qnResultCallback) {

        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        // The init status is reported, but the method continues and may still return a user.
        if (!hasInitSuc) {
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }

        if (userUniqueIdentity == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Height limits are inclusive: 40 and 240 are accepted, 39 and 241 are rejected.
        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Only the exact lowercase strings "male" and "female" pass. "Male" is rejected.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int age = DateUtils.getAge(birthday);

        // A negative age from DateUtils.getAge is rejected as a bad birthday.
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthday));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Ages below 3 are clamped rather than rejected: an age of 1 gets the birthday for age 3,
        // and an age of 85 gets the birthday for age 80. Age is not recomputed after the change.
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + DateUtils.formatDate(birthday));
            birthday = DateUtils.getBirthdayByAge(3);
        }

        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + DateUtils.formatDate(birthday));
            birthday = DateUtils.getBirthdayByAge(80);
        }


        return new QNUser().buildUser(userUniqueIdentity, height, gender, birthday);
    }

    /**
     * 断开连接
     *
     * @param mac         设备mac
     * @param resultCallback 回调接口
     */
    private void disconnectDev(String mac, QNResultCallback resultCallback) {
        // With no current device there is nothing to disconnect, so OK is reported at once.
        if (mCurDevice == null) {
            QNLogUtils.error(TAG, "还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            // The mac comparison is case-sensitive against the device stored by connectDevice.
            if (!mac.equals(mCurDevice.getMac())) {
                checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.error(TAG, "设置断开的设备不是当前连接的设备");
                return;
            }

            // The disconnect itself is requested from ScaleBleService by an action intent carrying
            // the mac.
            Intent intent = new Intent(mContext, ScaleBleService.class);
            intent.setAction(ScaleBleService.ACTION_DISCONNECTED);
            intent.putExtra(ScaleBleService.EXTRA_DISCONNECTED_MAC, mac);
            mContext.startService(intent);

            // After a fixed 200 ms on the handler, the device is cleared and OK is reported. The
            // delay is not tied to any disconnect broadcast.
            mQNHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCurDevice = null;
                    checkStatus = CheckStatus.OK;
                    resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                }
            }, 200);
        }
    }

    /**
     * 注册连接的蓝牙事件监听
     */
    private void registerBleReceiver() {
        // These are the connection actions the ConnectionReceiver is registered for through
        // LocalBroadcastManager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver, intentFilter);
    }

    /**
     * 注册数据监听
     */
    private void registerDataReceiver() {
        // These are the real-time weight, real-time data and stored data broadcasts that
        // DataReceiver gets through LocalBroadcastManager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ScaleBleService.BROADCAST_GET_REAL_TIME_WEIGHT);
        intentFilter.addAction(ScaleBleService.BROADCAST_GET_REAL_TIME_DATA);
        intentFilter.addAction(ScaleBleService.BROADCAST_GET_STORE_DATA);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataEventReceiver, intentFilter);
    }


    /**
     * 离线数据校验，主要校验appid和packageName
     */
    private void offlineCheck(String appId) {
        // hasInitSuc is cleared first. finishCheck sets it again from the checkStatus left here.
        hasInitSuc = false;
        String sdkAppId = SdkConfig.appId;
        // This compares against SdkConfig.appId, which decodeFileData has just updated. The
        // comparison is case-sensitive.
        if (appId == null || !appId.equals(sdkAppId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            if (acceptPackageNameList.isEmpty()) {
                checkStatus = CheckStatus.OK;
            } else {
                String curPackageName = mContext.getPackageName();
                // Each split entry must equal the package name exactly. The first match sets OK
                // and returns.
                for (String packageName : acceptPackageNameList) {
                    if (packageName.equals(curPackageName)) {
                        //有这个包名，就给过
                        checkStatus = CheckStatus.OK;
                        return;
                    }
                }
                checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            }
        }
    }


    /**
     * 经过在线检测，appId、packageName、otaSwitch都没有问题,才能通过此检测
     *
     * @param appId         应用id
     * @param qnResultCallback 回调接口
     */
    private void onlineCheck(final String appId, final QNResultCallback qnResultCallback) {
        // The last fetch time is stored per appId and defaults to 0, so the first init always
        // fetches. A fetch 30 minutes ago gives 1,800,000 < 3,600,000, so the cached file is used.
        long lastRefTime = mQNSpUtils.getLong(appId, 0l);
        long now = System.currentTimeMillis();
        long outTime = now - lastRefTime;
        if (outTime < ONE_HOUR_MILLS) {
            // This pass has isLocal true, so decodeFileData ends in finishCheck without fetching
            // again.
            loadDataAndCheck(DataFileHelper.getLocalFilePath(mContext), true, qnResultCallback);
        } else {
            RemoteDataFetcher.fetch(appId, new RemoteDataFetcher.FetchCallback() {

                @Override
                public void onFailure(Throwable throwable) {
                    QNLogUtils.logAndWrite(TAG, "initSdk--" + throwable.getLocalizedMessage());
                    // On failure the cached file is used if there is one. Otherwise finishCheck
                    // runs on the settings already applied from the first file.
                    if (DataFileHelper.hasLocalFile(mContext)) {
                        loadDataAndCheck(DataFileHelper.getLocalFilePath(mContext), true, qnResultCallback);
                    } else {
                        QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + throwable.toString());
                        finishCheck(qnResultCallback);
                    }
                }

                @Override
                public void onSuccess(String data) {
                    // The response is decrypted here only to read its code. The still-encrypted
                    // data is written to the file below and decrypted again by loadDataAndCheck.
                    String decodeData = EncryptUtils.decrypt(data);
                    QNLogUtils.log(TAG, "请求结果:", decodeData);
                    try {
                        JSONObject json = new JSONObject(decodeData);
                        final String code = json.getString("code");
                        // Code "50000" ends init with ERROR_INVALIDATE_APP_ID, without going
                        // through finishCheck.
                        if (code.equalsIgnoreCase("50000")) {
                            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        } else if (code.equalsIgnoreCase("20001")) {
                            QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                            // Code "20001" is handled like a network failure. The fetch time is
                            // not updated, so the next init fetches again.
                            onFailure(new Throwable("请求服务器数据时，服务器提示频繁"));
                        } else {
                            // The fetch time is recorded before the write. If the write then
                            // fails, onFailure falls back to any cached file still present.
                            mQNSpUtils.putLong(appId, System.currentTimeMillis());
                            //请求成功后写文件
                            DataFileHelper.writeFile(mContext, data, new FileWriteListener() {
                                @Override
                                public void writeSuc(boolean isSuc) {
                                    if (isSuc) {
                                        loadDataAndCheck(DataFileHelper.getLocalFilePath(mContext), true, qnResultCallback);
                                    } else {
                                        QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                                        Throwable e = new Throwable("写文件到本地时出错");
                                        onFailure(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A response that is not JSON or has no "code" string takes the same
                        // fallback as a network failure.
                        e.printStackTrace();
                        QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage() + ";请求结果:", decodeData);
                        onFailure(new Throwable("解析网络数据异常"));
                    }
                }
            });
        }
    }

    /**
     * The context is held weakly. This class only posts Runnables, which Handler runs directly
     * without calling handleMessage.
     */
    private static class QNHandler extends Handler {
        private final WeakReference<Context> contextWeakReference;

        public QNHandler(Context context) {
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextWeakReference.get();
            if (contextWeakReference != null && context == null) {
                // There is no context object, so we can exit the method, and avoid NullPointerExceptions
                return;
            }
        }
    }
}
