/*
 * Holds static helpers for JSON and map conversion and for reading settings from the bundled
 * project.json asset. Each settings getter reads and parses the asset again on every call, and
 * wraps read or parse failures in RuntimeException. getDeepLink calls getSource and getDebugMode,
 * so it reads the file three times.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    public static HashMap<String, String> convertJsonToMap(JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "convertJsonToMap " + jsonObject.toString());
        HashMap<String, String> retMap = new HashMap<>();
        Iterator<String> keysItr = jsonObject.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            // getString turns numbers and booleans into their text form, so {"a":1} becomes "a"
            // mapped to "1".
            String value = jsonObject.getString(key);
            retMap.put(key, value);
        }
        return retMap;
    }

    public static JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // An entry that put rejects is logged and skipped, and the remaining entries are
                // still added.
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.d(TAG, "convertMapToJson error " + e.getMessage(), e);
            }
        }
        return jsonObject;
    }

    /**
     * args must alternate String keys and values, as in mapOf("id", 3, "ok", true). An odd count
     * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    public static Map<String, Object> mapOf(Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        return map;
    }

    public static JSONObject jsonOf(Object... args) {
        return convertMapToJson(mapOf(args));
    }

    public static String loadConfigFile(Context context, String filename) {
        String config = null;
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            config = new String(buffer, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Error loading " + filename, e);
        }
        return config;
    }

    public static String loadProjectJson(Context context) {
        return loadConfigFile(context, "project.json");
    }

    public static final String SOURCE_ANDROID = "android";
    public static final String SOURCE_AMAZON = "amazon";
    public static final String SOURCE_RUSTORE = "rustore";

    public static String getSource(Context context) {
        String config = loadProjectJson(context);
        try {
            JSONObject jsonObj = new JSONObject(config);
            return jsonObj.getString("source");
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static String getDeepLink(Context context) {
        String config = loadProjectJson(context);
        String source = getSource(context);
        try {
            JSONObject jsonObj = new JSONObject(config);
            String appName = jsonObj.getString("name");
            String deepLink = "telsaro://" + appName;

            if (SOURCE_RUSTORE.equals(source)) {
                deepLink += "rustore";
            }

            if (SOURCE_ANDROID.equals(source) && getDebugMode(context)) {
                deepLink += "staging";
            }

            Log.d(TAG, "getDeepLink - " + deepLink);
            return deepLink;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse config", e);
        }
    }

    public static Boolean getDebugMode(Context context) {
        String config = loadProjectJson(context);
        try {
            JSONObject jsonObj = new JSONObject(config);
            // "debugMode" must be present as an integer; only 1 means true, and a missing key
            // throws.
            return jsonObj.getInt("debugMode") == 1;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getAdjustToken(Context context) {
        String config = loadProjectJson(context);
        try {
            JSONObject jsonObj = new JSONObject(config);
            // Returns null when there is no "adjust" object; an "adjust" object without "token"
            // throws.
            return jsonObj.has("adjust") ? jsonObj.getJSONObject("adjust").getString("token") : null;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getExternalIndexHtml(Context context) {
        String config = loadProjectJson(context);
        try {
            JSONObject jsonObj = new JSONObject(config);
            if (jsonObj.has("externalIndexHtml")) {
                String indexHtml = jsonObj.getString("externalIndexHtml");
                indexHtml += (indexHtml.contains("?") ? "&" : "?") + "_t=" + System.currentTimeMillis();
                return indexHtml;
            } else {
                return null;
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static void preparePlayer(MediaPlayer player, AssetFileDescriptor afd) {
        try {
            player.setDataSource(afd);
            // Preparation is asynchronous, so the player is not ready when this method returns;
            // failures are logged rather than thrown.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "prepare player error", e);
        }
    }
}
