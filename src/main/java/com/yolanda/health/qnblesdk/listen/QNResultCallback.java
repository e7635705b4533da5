package com.yolanda.health.qnblesdk.listen;

/**
 * Receives a CheckStatus as its code and message pair.
 */
public interface QNResultCallback {
    /**
     * @param code CheckStatus code, 0 when the call succeeded
     * @param msg  CheckStatus message
     */
    void onResult(int code, String msg);
}
