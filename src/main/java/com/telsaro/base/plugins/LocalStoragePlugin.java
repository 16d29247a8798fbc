/*
 * Backs the page's local storage with a SQLite table of unique text keys and text values. The
 * constructor opens the database once; if that fails, the handle stays null, initialize reports
 * failure, and the other operations fail inside their catch blocks and only log. initialize sends
 * the whole table to the page in one callback. setItem, removeItem and clear change the table
 * without replying, and getItem returns a single value directly.
 */
package com.telsaro.base.plugins;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalStoragePlugin extends AndroidWebViewPlugin {
    private static final String TAG = LocalStoragePlugin.class.getSimpleName();

    private final String databaseName = "jsb.sqlite";
    private final String tableName = "data";
    /**
     * Raising databaseVersion makes SQLiteOpenHelper call onUpgrade, which here only logs.
     */
    private final int databaseVersion = 1;

    private DBOpenHelper databaseOpenHelper = null;
    private SQLiteDatabase database = null;

    public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        try {
            databaseOpenHelper = new DBOpenHelper();
            // getWritableDatabase creates the file and runs onCreate on first use; an SQLException
            // here leaves database null.
            database = databaseOpenHelper.getWritableDatabase();
        } catch (SQLException e) {
            Log.d(TAG, "initialize error", e);
        }
    }

    public void destroy() {
        if (database != null) {
            // After closing, later calls throw, and their catch blocks log the error.
            database.close();
        }
    }

    public void initialize(JsCallContext jsCallContext) {
        Log.d(TAG, "getData start");

        if (database == null) {
            Log.d(TAG, "getData database is null");
            // CODE_FAILED tells the page that storage is unavailable; it gets no data payload.
            callJSCallback(jsCallContext, CODE_FAILED);
            return;
        }

        Map<String, Object> data = new HashMap<>();

        try {
            // Loads the whole table at once so the page gets every entry in one callback. If a
            // read fails partway, the entries read so far are still sent with CODE_SUCCEED.
            Cursor c = database.rawQuery("select key, value from " + tableName, new String[0]);
            while (c.moveToNext()) {
                data.put(c.getString(0), c.getString(1));
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "getData", e);
        }

        Log.d(TAG, "getData finish entries - " + data.size());

        // Values are read as strings, so the page gets a JSON object of string values keyed by
        // storage key.
        callJSCallback(jsCallContext, CODE_SUCCEED, Utils.jsonOf(
            "data", Utils.convertMapToJson(data)
        ));
    }

    public void setItem(JsCallContext jsCallContext, JSONObject params) {
        try {
            String key = params.getString("key");
            String value = params.getString("value");
            // Because key is the primary key, replace into overwrites an existing row rather than
            // adding a second one. A missing key or value throws JSONException, which is caught
            // and logged, so nothing is written and the page is not told.
            database.execSQL("replace into " + tableName + " (key,value) values (?,?)", new Object[] { key, value });
        } catch (Exception e) {
            Log.e(TAG, "setItem", e);
        }
    }

    /**
     * Returns null when the key is absent, the query fails or the database is unavailable; if
     * several rows came back, only the first value is kept.
     */
    public String getItem(String key) {
        String value = null;

        try {
            Cursor c = database.rawQuery("select value from " + tableName + " where key=?", new String[] { key });
            while (c.moveToNext()) {
                if (value != null) {
                    Log.e(TAG, "The key contains more than one value.");
                    break;
                }

                value = c.getString(0);
            }
            c.close();

            return value;
        } catch (Exception e) {
            Log.e(TAG, "getItem", e);
        }

        return value;
    }

    public void removeItem(JsCallContext jsCallContext, JSONObject params) {
        try {
            String key = params.getString("key");
            // Deleting a key that doesn't exist changes nothing and raises no error.
            database.execSQL("delete from " + tableName + " where key=?", new Object[] { key });
        } catch (Exception e) {
            Log.e(TAG, "removeItem", e);
        }
    }

    public void clear(JsCallContext jsCallContext) {
        try {
            // Removes every row but keeps the table itself.
            database.execSQL("delete from " + tableName);
        } catch (Exception e) {
            Log.e(TAG, "clear", e);
        }
    }

    private class DBOpenHelper extends SQLiteOpenHelper {

        DBOpenHelper() {
            super(activity, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            // IF NOT EXISTS keeps this from failing if the table is already in the file.
            String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
        }
    }
}
