/*
 * Stores recordings, categories and string settings in an SQLite file kept under
 * MainActivity.mainFolder, through one SQLiteOpenHelper. Each query and update method opens the
 * database, runs its statements and closes it before returning, so callers can create short-lived
 * instances and hold no connection between calls. Recordings are found by their name column, and
 * each recording points at its category by integer category id, while callers mostly name
 * categories by their text name. onCreate builds schema version 3 and seeds a record_count
 * setting; onUpgrade brings older files forward and tries to add the unique category-name index.
 */
package com.dornefen.audiofield;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes the helper call onUpgrade with the file's stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * The helper gets a full path, in a ".sqlite" folder under MainActivity.mainFolder, instead of
     * a bare database name.
     */
    private static final String DATABASE_PATH = MainActivity.mainFolder +
            File.separator + ".sqlite" + File.separator + "audiofield.db";

    // Table names
    private static final String TABLE_RECORDINGS = "recordings";
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_SETTINGS = "settings";

    // Recording Table Columns
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_AUDIO_CODEC = "audio_codec";
    public static final String KEY_BIT_RATE = "bit_rate";
    public static final String KEY_SAMPLE_RATE = "sample_rate";
    public static final String KEY_BIT_DEPTH = "bit_depth";
    public static final String KEY_DATE_CREATED = "date_created";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_RECENT = "recent";
    public static final String KEY_FAVORITE = "favorite";
    public static final String KEY_DATE_UPLOADED = "date_uploaded";
    /**
     * Not a column: this is the settings key under which onCreate seeds the record count.
     */
    public static final String RECORD_COUNT = "record_count";

    // Category Table Columns
    public static final String CAT_ID = "id";
    public static final String CAT_NAME = "name";

    // Settings Columns
    private static final String PREF_KEY = "pref_key";
    private static final String PREF_VALUE = "pref_value";

    /**
     * Unique on the name column. SQLite's default binary comparison treats "Birds" and "birds" as
     * different, so case-insensitive clashes are left to callers such as the category rename
     * dialog.
     */
    private static final String CREATE_CATEGORY_NAME_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS  index_name ON " + TABLE_CATEGORIES + "(" + CAT_NAME + ")";

    public DatabaseHandler(Context context) {
        // No database is opened here; the file is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_PATH, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is relied on: the readers below take id at 0, name 1, duration 2, codec 3,
        // bit rate 4, sample rate 5, bit depth 6, date created 7 and category 8 by position.
        String CREATE_RECORDS_TABLE = "CREATE TABLE " + TABLE_RECORDINGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_DURATION + " TEXT,"
                + KEY_AUDIO_CODEC + " INTEGER," + KEY_BIT_RATE + " INTEGER," + KEY_SAMPLE_RATE + " INTEGER,"
                + KEY_BIT_DEPTH + " INTEGER, " + KEY_DATE_CREATED + " INTEGER, "
                + KEY_CATEGORY + " INTEGER, " + KEY_RECENT + " INTEGER, " + KEY_FAVORITE + " INTEGER, "
                + KEY_DATE_UPLOADED + " INTEGER DEFAULT NULL)";
        db.execSQL(CREATE_RECORDS_TABLE);
        String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_CATEGORIES + "("
                + CAT_ID + " INTEGER PRIMARY KEY," + CAT_NAME + " TEXT)";
        db.execSQL(CREATE_CATEGORIES_TABLE);
        // Created right after the table on fresh files; onUpgrade covers files that started at an
        // older version.
        db.execSQL(CREATE_CATEGORY_NAME_INDEX);
        String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTINGS + "("
                + PREF_KEY + " TEXT," + PREF_VALUE + " TEXT)";
        db.execSQL(CREATE_SETTINGS_TABLE);
        // Create record count default
        ContentValues values = new ContentValues();
        values.put(PREF_KEY, RECORD_COUNT);
        // Stored as the text "1", like every settings value.
        values.put(PREF_VALUE, String.valueOf(1)); // Set the next record start
        db.insert(TABLE_SETTINGS, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 file gains date_uploaded; a version 2 file already has it, so nothing runs
        // before the index step. A jump from 1 to 3 takes only case 1.
        switch (oldVersion) {
            case 1:
                // Existing rows get NULL here, so they all show up in getRecordingsForUpload.
                db.execSQL("ALTER TABLE " + TABLE_RECORDINGS + " ADD COLUMN " + KEY_DATE_UPLOADED + " INTEGER DEFAULT NULL");
                break;
            case 2:
            default:
                break;
        }
        // Runs after every upgrade; IF NOT EXISTS makes repeats harmless. SQLite refuses to build
        // a unique index while duplicate names are already stored; such a table is left without
        // it, so the upgrade still completes.
        try {
            db.execSQL(CREATE_CATEGORY_NAME_INDEX);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A category of 0 or below drops the WHERE clause and returns every recording, while 4 gives
     * "WHERE category=4". Rows come newest first by date_created, each as a map without id,
     * recent, favorite or date_uploaded. No match gives an empty list.
     */
    public ArrayList<Map<String, Object>> getRecordings(int category) {
        SQLiteDatabase db = this.getReadableDatabase();
        String searchQuery = "SELECT * FROM " + TABLE_RECORDINGS +
                ((category > 0) ? (" WHERE " + KEY_CATEGORY + "=" + category) : "") +
                " ORDER BY " + KEY_DATE_CREATED + " DESC";
        Cursor cursor = db.rawQuery(searchQuery, null);
        ArrayList<Map<String, Object>> recordings = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Create the new recording
                    Map<String, Object> recording = new HashMap<>();
                    // Read the recording's name
                    recording.put(KEY_NAME, cursor.getString(1));
                    // Read the recording's duration
                    recording.put(KEY_DURATION, cursor.getString(2));
                    // Positions follow the column order fixed in onCreate; date_created is read as
                    // a long.
                    recording.put(KEY_AUDIO_CODEC, cursor.getInt(3));
                    recording.put(KEY_BIT_RATE, cursor.getInt(4));
                    recording.put(KEY_SAMPLE_RATE, cursor.getInt(5));
                    recording.put(KEY_BIT_DEPTH, cursor.getInt(6));
                    recording.put(KEY_DATE_CREATED, cursor.getLong(7));
                    recording.put(KEY_CATEGORY, cursor.getInt(8));
                    // Add the recording to our list
                    recordings.add(recording);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return recordings;
    }

    /**
     * recent and favorite start at 0 and date_uploaded is left NULL, so a new recording waits in
     * getRecordingsForUpload until uploadRecording marks it.
     */
    public void addRecording(String name, String duration, int audioCodec, int bitRate, int sampleRate,
                             int bitDepth, long dateCreated, int category) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_DURATION, duration);
        values.put(KEY_AUDIO_CODEC, audioCodec);
        values.put(KEY_BIT_RATE, bitRate);
        values.put(KEY_SAMPLE_RATE, sampleRate);
        values.put(KEY_BIT_DEPTH, bitDepth);
        values.put(KEY_DATE_CREATED, dateCreated);
        values.put(KEY_CATEGORY, category);
        values.put(KEY_RECENT, 0);
        values.put(KEY_FAVORITE, 0);
        db.insert(TABLE_RECORDINGS, null, values);
        db.close();
    }

    /**
     * Only the first row with this exact name is read. The map has no name entry, and with no
     * match it comes back empty rather than null.
     */
    public Map<String, Object> getRecording(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_RECORDINGS, new String[]{KEY_ID, KEY_NAME, KEY_DURATION,
                KEY_AUDIO_CODEC, KEY_BIT_RATE, KEY_SAMPLE_RATE, KEY_BIT_DEPTH, KEY_DATE_CREATED,
                KEY_CATEGORY}, KEY_NAME + "=?", new String[]{name}, null, null, null, null);
        Map<String, Object> recording = new HashMap<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recording.put(KEY_DURATION, cursor.getString(2));
                recording.put(KEY_AUDIO_CODEC, cursor.getInt(3));
                recording.put(KEY_BIT_RATE, cursor.getInt(4));
                recording.put(KEY_SAMPLE_RATE, cursor.getInt(5));
                recording.put(KEY_BIT_DEPTH, cursor.getInt(6));
                recording.put(KEY_DATE_CREATED, cursor.getLong(7));
                recording.put(KEY_CATEGORY, cursor.getInt(8));
            }
            cursor.close();
        }
        db.close();
        return recording;
    }

    /**
     * Returns null when no recording has this name.
     */
    public String getDuration(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_RECORDINGS, new String[]{KEY_ID, KEY_NAME, KEY_DURATION},
                KEY_NAME + "=?", new String[]{name}, null, null, null, null);
        String duration = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                duration = cursor.getString(cursor.getColumnIndex(KEY_DURATION));
            }
            cursor.close();
        }
        db.close();
        return duration;
    }

    /**
     * Counts by loading every recording row into a cursor and taking its size.
     */
    public int getNumOfRecords() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_RECORDINGS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Matches by name, so every row named oldName is renamed; with no match nothing changes.
     */
    public void renameRecording(String oldName, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, newName);
        db.update(TABLE_RECORDINGS, cv, KEY_NAME + "=?", new String[]{oldName});
        db.close();
    }

    /**
     * Like the other name-keyed updates, this changes every row with this name and does nothing
     * when none exists.
     */
    public void updateDuration(String name, String duration) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_DURATION, duration);
        db.update(TABLE_RECORDINGS, cv, KEY_NAME + "=?", new String[]{name});
        db.close();
    }

    public void updateCategory(String name, int category) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_CATEGORY, category);
        db.update(TABLE_RECORDINGS, cv, KEY_NAME + "=?", new String[]{name});
        db.close();
    }

    public void uploadRecording(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The time in milliseconds is passed as text, and the INTEGER column's affinity stores it
        // as a number. Any non-NULL value takes the row out of getRecordingsForUpload.
        cv.put(KEY_DATE_UPLOADED, String.valueOf(System.currentTimeMillis()));
        db.update(TABLE_RECORDINGS, cv, KEY_NAME + "=?", new String[]{name});
        db.close();
    }

    public void deleteRecording(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_RECORDINGS, KEY_NAME + "=?", new String[]{name});
        db.close();
    }

    /**
     * Selects rows whose date_uploaded is still NULL, newest first; unlike getRecordings, these
     * maps carry no category.
     */
    public ArrayList<Map<String, Object>> getRecordingsForUpload() {
        SQLiteDatabase db = this.getReadableDatabase();
        String searchQuery = "SELECT * FROM " + TABLE_RECORDINGS +
                " WHERE " + KEY_DATE_UPLOADED + " IS NULL" +
                " ORDER BY " + KEY_DATE_CREATED + " DESC";
        Cursor cursor = db.rawQuery(searchQuery, null);
        ArrayList<Map<String, Object>> recordings = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Create the new recording
                    Map<String, Object> recording = new HashMap<>();
                    // Read the recording's name
                    recording.put(KEY_NAME, cursor.getString(1));
                    // Read the recording's duration
                    recording.put(KEY_DURATION, cursor.getString(2));
                    recording.put(KEY_AUDIO_CODEC, cursor.getInt(3));
                    recording.put(KEY_BIT_RATE, cursor.getInt(4));
                    recording.put(KEY_SAMPLE_RATE, cursor.getInt(5));
                    recording.put(KEY_BIT_DEPTH, cursor.getInt(6));
                    recording.put(KEY_DATE_CREATED, cursor.getLong(7));
                    // Add the recording to our list
                    recordings.add(recording);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return recordings;
    }

    // Category Methods

    public ArrayList<CategoryItem> getCategories() {
        // Sorted by id ascending. Each row costs one extra count query through
        // getCategoryItemCount, so an empty table gives an empty list with no counts run.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORIES + " ORDER BY " + CAT_ID + " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<CategoryItem> categories = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    int count = getCategoryItemCount(id);
                    CategoryItem category = new CategoryItem(name, id, count);
                    categories.add(category);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return categories;
    }

    /**
     * Counts recordings whose category column equals catID, returning 0 when none do.
     */
    public int getCategoryItemCount(int catID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_RECORDINGS +
                " WHERE " + KEY_CATEGORY + "=" + catID, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Exact, case-sensitive name match; returns 0 when no category has this name.
     */
    public int getCategoryIdByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{CAT_ID},
                CAT_NAME + "=?", new String[]{name}, null, null, null, null);
        int id = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(CAT_ID));
            }
            cursor.close();
        }
        db.close();
        return id;
    }

    /**
     * Returns null when no category has this id.
     */
    public String getCategoryNameById(int catId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CATEGORIES, new String[]{CAT_NAME},
                CAT_ID + "=?", new String[]{String.valueOf(catId)}, null, null, null, null);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(CAT_NAME));
            }
            cursor.close();
        }
        db.close();
        return name;
    }

    /**
     * Where the unique index exists, a duplicate name makes insert return -1 without throwing, and
     * no row is added.
     */
    public void addCategory(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CAT_NAME, name);
        db.insert(TABLE_CATEGORIES, null, values);
        db.close();
    }

    /**
     * Counts every category row by loading them all into a cursor.
     */
    public int getNumOfCategories() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORIES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Recordings store the category id, not its name, so they stay attached after a rename.
     */
    public void renameCategory(String oldName, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CAT_NAME, newName);
        db.update(TABLE_CATEGORIES, cv, CAT_NAME + "=?", new String[]{oldName});
        db.close();
    }

    public void deleteCategory(String cat) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the categories table changes here; recording rows keep whatever category id they
        // hold.
        db.delete(TABLE_CATEGORIES, CAT_NAME + "=?", new String[]{cat});
        db.close();
    }

    // Methods to read, write, and update data
    public void writeSetting(String key, String newValue) {
        // Updates the row when the key exists and its value differs, skips the write when the
        // value is equal, and inserts a new row otherwise. For example,
        // writeSetting("record_count", "2") on a fresh file replaces the seeded "1".
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_SETTINGS, new String[]{PREF_KEY, PREF_VALUE},
                PREF_KEY + "=?", new String[]{key}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex(PREF_VALUE));
                if (!value.equals(newValue)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(PREF_VALUE, newValue);
                    db.update(TABLE_SETTINGS, contentValues, PREF_KEY + "=?", new String[]{key});
                }
            } else { // No match
                ContentValues contentValues = new ContentValues();
                contentValues.put(PREF_KEY, key);
                contentValues.put(PREF_VALUE, newValue);
                db.insert(TABLE_SETTINGS, null, contentValues);
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns defaultVal when no row has this key; otherwise returns the first matching row's
     * value.
     */
    public String readSetting(String key, String defaultVal) {
        SQLiteDatabase db = this.getReadableDatabase();
        String value = defaultVal;
        Cursor cursor = db.query(TABLE_SETTINGS, new String[]{PREF_KEY, PREF_VALUE},
                PREF_KEY + "=?", new String[]{key}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(PREF_VALUE));
            }
            cursor.close();
        }
        db.close();
        return value;
    }
}
