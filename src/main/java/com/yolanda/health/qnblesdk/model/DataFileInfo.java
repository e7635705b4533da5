/*
 * Holds the settings parsed from one decrypted init file. DataFileParser builds it, giving 0 or an
 * empty string for optional fields that are absent, and SdkConfig.update copies appId, version,
 * connectOtherDevice and the model map out of it into static state.
 */
package com.yolanda.health.qnblesdk.model;

import java.util.Map;

/**
 * The content of a decrypted init file.
 */
public class DataFileInfo {
    private final String appId;
    private final int version;
    private final String packageNames;
    private final int forbidCloud;
    private final int connectOtherDevice;
    /**
     * Kept by reference, not copied, so changes made to the passed map afterwards show through
     * getModels.
     */
    private final Map<String, Integer> models;

    /**
     * @param packageNames the allowed package names, comma separated; empty allows every package
     * @param models       internal model ("0E01") to algorithm
     */
    public DataFileInfo(String appId, int version, String packageNames, int forbidCloud, int connectOtherDevice, Map<String, Integer> models) {
        this.appId = appId;
        this.version = version;
        this.packageNames = packageNames;
        this.forbidCloud = forbidCloud;
        this.connectOtherDevice = connectOtherDevice;
        this.models = models;
    }

    public String getAppId() {
        return appId;
    }

    public int getVersion() {
        return version;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public int getForbidCloud() {
        return forbidCloud;
    }

    public int getConnectOtherDevice() {
        return connectOtherDevice;
    }

    public Map<String, Integer> getModels() {
        return models;
    }

    /**
     * Prints every field including the whole model map, for example models={0E01=4}.
     */
    @Override
    public String toString() {
        return "DataFileInfo{appId=" + appId + ", version=" + version + ", packageNames=" + packageNames
                + ", forbidCloud=" + forbidCloud + ", connectOtherDevice=" + connectOtherDevice + ", models=" + models + "}";
    }
}
