package com.kitnew.ble.utils;

/**
 * Stand-in for the maker's cipher, which can't be had: the init file and the licence server's
 * answers are encrypted with the maker's key. No decoder is written, so decrypt gives null for
 * every input and the licence check refuses every file.
 */
public class EncryptUtils {

    public static String decrypt(String data) {
        return null;
    }
}
