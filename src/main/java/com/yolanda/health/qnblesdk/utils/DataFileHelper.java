package com.yolanda.health.qnblesdk.utils;

import android.content.Context;

import com.yolanda.health.qnblesdk.listen.FileReadListener;
import com.yolanda.health.qnblesdk.listen.FileWriteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the init file and keeps the copy that the licence server last sent in the app's files
 * directory.
 */
public class DataFileHelper {
    private static final String LOCAL_FILE_NAME = "qn_sdk_init_file";

    /**
     * @return true when the path names an existing, readable file
     */
    public static boolean isValidFilePath(Context context, String path) {
        // The context is not used; a null path counts as invalid rather than throwing.
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    /**
     * Gives the listener the file's text, or null when it can't be read.
     */
    public static void readFile(Context context, String path, FileReadListener listener) {
        String data;
        try {
            // The whole file is read as UTF-8 at once; any IOException turns into null.
            data = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            data = null;
        }
        // Called synchronously and exactly once, whatever the outcome.
        listener.readSuc(data);
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE_NAME).getAbsolutePath();
    }

    public static boolean hasLocalFile(Context context) {
        return isValidFilePath(context, getLocalFilePath(context));
    }

    public static void writeFile(Context context, String data, FileWriteListener listener) {
        boolean isSuc;
        try {
            // Replaces any earlier local copy. data must not be null, since only IOException is
            // caught.
            Files.write(new File(getLocalFilePath(context)).toPath(), data.getBytes(StandardCharsets.UTF_8));
            isSuc = true;
        } catch (IOException e) {
            isSuc = false;
        }
        listener.writeSuc(isSuc);
    }
}
