package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.model.DataFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a decrypted init file: {"appId", "version", "packageNames", "forbidCloud",
 * "connectOtherDevice", "models": {"0E01": 4}}. appId and version are required.
 */
public class DataFileParser {

    /**
     * @return the file's settings, or null when the text is absent or malformed
     */
    public static DataFileInfo parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            Map<String, Integer> models = new HashMap<>();
            // models is optional; without it the table is empty, never null.
            JSONObject modelJson = json.optJSONObject("models");
            if (modelJson != null) {
                Iterator<String> keys = modelJson.keys();
                while (keys.hasNext()) {
                    String model = keys.next();
                    // One non-numeric model value makes the whole file unreadable, not just that
                    // entry.
                    models.put(model, modelJson.getInt(model));
                }
            }
            // getString and getInt throw when appId or version is missing, which gives null; the
            // opt fields fall back to "" and 0.
            return new DataFileInfo(json.getString("appId"), json.getInt("version"), json.optString("packageNames"),
                    json.optInt("forbidCloud"), json.optInt("connectOtherDevice"), models);
        } catch (JSONException e) {
            return null;
        }
    }
}
