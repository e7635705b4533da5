package com.yolanda.health.qnblesdk.utils;

import java.io.IOException;

/**
 * Stand-in for the maker's licence server, which can't be reached: every fetch is refused
 * through onFailure, so the online check falls back to the cached file or to the offline check.
 */
public class RemoteDataFetcher {

    public interface FetchCallback {
        void onFailure(Throwable throwable);

        void onSuccess(String data);
    }

    public static void fetch(String appId, FetchCallback callback) {
        callback.onFailure(new IOException("licence server for " + appId + " is not available"));
    }
}
