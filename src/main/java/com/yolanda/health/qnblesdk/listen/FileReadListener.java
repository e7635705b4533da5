package com.yolanda.health.qnblesdk.listen;

/**
 * DataFileHelper.readFile calls this once, before it returns.
 */
public interface FileReadListener {
    /**
     * @param data the file's text, or null when it could not be read
     */
    void readSuc(String data);
}
