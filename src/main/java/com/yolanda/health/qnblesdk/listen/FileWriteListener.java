/*
 * Tells DataFileHelper.writeFile's caller whether saving the local init file succeeded.
 */
package com.yolanda.health.qnblesdk.listen;

public interface FileWriteListener {
    void writeSuc(boolean isSuc);
}
