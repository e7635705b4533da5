package com.yolanda.health.qnblesdk.config;

import com.dravanex.scale.ble.ScaleBleService;
import com.yolanda.health.qnblesdk.model.DataFileInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the last init file that passed the licence check: appId, version, whether
 * other makers' scales may connect, and the table of known models with their algorithm.
 */
public class SdkConfig {
    /**
     * Empty until update has run.
     */
    public static String appId = "";
    public static int version;
    public static int connectOtherDeviceFlag;
    private static final Map<String, Integer> models = new HashMap<>();

    public static void update(DataFileInfo info) {
        appId = info.getAppId();
        version = info.getVersion();
        connectOtherDeviceFlag = info.getConnectOtherDevice();
        // Clearing first makes the table exactly the new file's models; none from an earlier file
        // survive.
        models.clear();
        models.putAll(info.getModels());
    }

    public static boolean isKnownModel(String model) {
        return models.containsKey(model);
    }

    /**
     * @return the algorithm of the model, DOUBLE_FREQUENCY_V2 for a model not in the table
     */
    public static int getMethod(String model) {
        // A null model, as from a sighting without manufacturer data, is not in the table either
        // and gets the default.
        Integer method = models.get(model);
        return method == null ? ScaleBleService.DOUBLE_FREQUENCY_V2 : method;
    }
}
