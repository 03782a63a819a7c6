/*
 * Stores feature settings as text key/value rows in one SQLite table, with int and boolean getters
 * and setters built on getStrValue and putStrValue. One shared instance is built when the class
 * loads, and its constructor opens the writable database at once, so onCreate makes the table on
 * first use. Numbers and booleans are kept as their text form and parsed back on read. A missing,
 * empty or unparsable value gives the caller's default.
 */
package com.mivarex.toolbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivarex.toolbox.ExLog;
import com.mivarex.toolbox.ToolkitApp;
import com.mivarex.toolbox.settings.Constant;

import java.util.Map;

public class ExLightSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String CREATE_TABLE = "create table feature(id integer primary key autoincrement,feature_key,feature_value)";
    private static final String DATABASE_TABLE_NAME = "feature";
    private static final String DATABASE_COL_ID = "id";
    private static final String DATABASE_COL_FEATURE_KEY = "feature_key";
    private static final String DATABASE_COL_FEATURE_VALUE = "feature_value";
    private static final String DATABASE_NAME = "exlight.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Built during class initialisation, so ToolkitApp.context() must already return a usable
     * context when instance() is first reached.
     */
    private static ExLightSQLiteOpenHelper sInstance = new ExLightSQLiteOpenHelper(ToolkitApp.context());
    private SQLiteDatabase mDatabase;

    public static ExLightSQLiteOpenHelper instance() {
        return sInstance;
    }

    private ExLightSQLiteOpenHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private ExLightSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                    int version) {
        super(context, name, factory, version);
        mDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Adds the stored value back to the map under the value entry only when it is non-empty; a
     * missing row leaves the map unchanged.
     */
    public void getValueMap(Map<String, String> map) {
        String key = map.get(Constant.Event.KEY_QUERY_DB_COLUMN_KEY);
        String value = getStrValue(key, "");
        if (!TextUtils.isEmpty(value)) {
            map.put(Constant.Event.KEY_QUERY_DB_COLUMN_VAL, value);
        }
    }

    /**
     * Boolean.parseBoolean makes "TRUE" store "true" but "yes" or "1" store "false"; an empty or
     * absent value writes nothing.
     */
    public void setValueMap(Map<String, String> map) {
        String key = map.get(Constant.Event.KEY_QUERY_DB_COLUMN_KEY);
        String value = map.get(Constant.Event.KEY_QUERY_DB_COLUMN_VAL);
        if (!TextUtils.isEmpty(value)) {
            putBoolValue(key, Boolean.parseBoolean(value));
        }
    }

    /**
     * Any exception is printed and swallowed, so callers get no sign that the delete failed.
     */
    public void clearExLightTableData() {
        try {
            ExLog.dlog("ExLightSQLiteOpenHelper@clearExLightTableData is called!");
            mDatabase.execSQL("DELETE FROM " + DATABASE_TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored "42" returns 42; a stored "abc" throws NumberFormatException, which is caught and
     * leaves defaultValue.
     */
    public int getIntValue(String key, int defaultValue) {
        int intValue = defaultValue;
        try {
            String valueStr = getStrValue(key, String.valueOf(defaultValue));
            intValue = Integer.parseInt(valueStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intValue;
    }

    public void putIntValue(String key, int value) {
        String valueStr = String.valueOf(value);
        putStrValue(key, valueStr);
    }

    /**
     * Only the exact text "true" reads as true, so a stored "TRUE" returns false even when
     * defaultValue is true.
     */
    public boolean getBoolValue(String key, boolean defaultValue) {
        boolean boolValue = defaultValue;
        try {
            String valueStr = getStrValue(key, String.valueOf(defaultValue));
            boolValue = String.valueOf(true).equals(valueStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boolValue;
    }

    public void putBoolValue(String key, boolean value) {
        String valueStr = String.valueOf(value);
        putStrValue(key, valueStr);
    }

    /**
     * A null key is bound as the text "null". An empty cursor reports isAfterLast, so defaultValue
     * stays; otherwise the first matching row is read, and a stored null or empty value still
     * returns defaultValue.
     */
    public String getStrValue(String key, String defaultValue) {
        String strValue = defaultValue;
        String selection = DATABASE_COL_FEATURE_KEY + "=?";
        Cursor cursor = mDatabase.query(DATABASE_TABLE_NAME, new String[]{DATABASE_COL_FEATURE_KEY, DATABASE_COL_FEATURE_VALUE}, selection, new String[]{String.valueOf(key)}, null, null, null);
        if (cursor != null && !cursor.isAfterLast()) {
            cursor.moveToFirst();
            strValue = cursor.getString(cursor.getColumnIndex(DATABASE_COL_FEATURE_VALUE));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (TextUtils.isEmpty(strValue)) {
            return defaultValue;
        }
        return strValue;
    }

    /**
     * Updates the key's row in place and inserts only when nothing matched, which keeps one row
     * per key; if several rows already share a key, all of them are updated.
     */
    public void putStrValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(DATABASE_COL_FEATURE_KEY, key);
        values.put(DATABASE_COL_FEATURE_VALUE, value);
        int rows = mDatabase.update(DATABASE_TABLE_NAME, values, DATABASE_COL_FEATURE_KEY + "=?", new String[]{String.valueOf(key)});
        if (0 == rows) {
            mDatabase.insert(DATABASE_TABLE_NAME, null, values);
        }
        values.clear();
    }
}
