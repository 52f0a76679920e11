/*
 * Owns the SQLite file VRBike.db at schema version 8, holding two tables: BTRecord rows that
 * mirror SportRecord2 objects and SyncDate rows of integer dates tagged with a name. open lazily
 * creates the database through DatabaseHelper, and every insert, delete and query method works on
 * the handle it stores. open must therefore be called before them, and close ends their use until
 * open is called again.
 */
package com.quasanor.VRSportSimple.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quasanor.VRSportSimple.bean.SportRecord2;

import java.util.ArrayList;
import java.util.List;

public class SQLiteManager {

    private SQLiteDatabase database;
    private Context context;

    /**
     * onCreate runs on a fresh install; onUpgrade runs when the file on disk has a lower version
     * than the one passed to open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context, String databaseName,
                               SQLiteDatabase.CursorFactory factory, int version) {
            super(context, databaseName, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Every BTRecord column is not null, so inserting a record with any null field is
            // rejected by SQLite.
            sqLiteDatabase.execSQL("create table if not exists BTRecord (" +
                    "id integer primary key autoincrement, " +
                    "name text not null, " +
                    "address text not null, " +
                    "userId text not null, " +
                    "timeStamp text not null);");

            sqLiteDatabase.execSQL("create table if not exists SyncDate (" +
                    "id integer primary key autoincrement, " +
                    "date integer not null, " +
                    "name text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            Log.i("SQLiteManager", "Update database, the old version is " + i +
                    " and new version is " + i1);
            // Old versions 5, 6 and 7 share the same steps by falling through to case 8. Version 8
            // and any other old version change nothing.
            switch (i) {
                case 5:
                case 6:
                case 7:
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Version");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS VRScene");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TwoScene");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SportRecord");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BloodRecord");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS StepRecord");
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BootRecord");
                    // Matches the SyncDate definition in onCreate; "if not exists" keeps an
                    // existing table and its rows.
                    sqLiteDatabase.execSQL("create table if not exists SyncDate (" +
                            "id integer primary key autoincrement, " +
                            "date integer not null, " +
                            "name text not null);");
                case 8:
                    break;
            }
        }
    }

    public SQLiteManager(Context context) {
        this.context = context;
    }

    public void open() {
        // Calling open twice reuses the existing handle.
        if (this.database == null) {
            DatabaseHelper databaseHelper =
                    new DatabaseHelper(this.context, "VRBike.db", null, 8);
            try {
                this.database = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.w("SQLiteManager", "Open writable database fail!" +
                        " Try to open readable database.");
                // On failure the handle falls back to read-only, and later writes go to that
                // handle.
                this.database = databaseHelper.getReadableDatabase();
            }
        }
    }

    public void insertSyncDate(int date, String name) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("name", name);
        this.database.insert("SyncDate", null, values);
    }

    public void insertRecord(SportRecord2 sportRecord) {
        ContentValues values = new ContentValues();
        // The columns do not match the record fields by name: name holds the date, address the
        // start time, userId the end time and timeStamp the location. queryRecords reverses the
        // same mapping.
        values.put("name", sportRecord.getDate());
        values.put("address", sportRecord.getStartTime());
        values.put("userId", sportRecord.getEndTime());
        values.put("timeStamp", sportRecord.getLocation());
        this.database.insert("BTRecord", null, values);
    }

    public void deleteRecord(String timeStamp) {
        // Removes every row whose timeStamp column, which holds the record's location value,
        // equals the argument, duplicates included.
        this.database.delete("BTRecord",
                "timeStamp=?", new String[] { timeStamp });
    }

    public List<SportRecord2> queryRecords() {
        Cursor cursor = this.database.query("BTRecord",
                null, null, null, null, null, null);
        int count = cursor.getCount();
        // An empty table yields null rather than an empty list, so callers must check for null.
        if (count != 0 && cursor.moveToFirst()) {
            List<SportRecord2> records = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                SportRecord2 record = new SportRecord2();
                // The row id is stored in sportType.
                record.setSportType(cursor.getInt(cursor.getColumnIndex("id")));
                record.setDate(cursor.getString(cursor.getColumnIndex("name")));
                record.setStartTime(cursor.getString(cursor.getColumnIndex("address")));
                record.setEndTime(cursor.getString(cursor.getColumnIndex("userId")));
                record.setLocation(cursor.getString(cursor.getColumnIndex("timeStamp")));
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
            return records;
        }
        cursor.close();
        return null;
    }

    public List<Integer> querySyncDates(String year) {
        // Only rows whose name column equals the given year string are returned; the null-on-empty
        // rule of queryRecords applies here too.
        Cursor cursor = this.database.query("SyncDate",
                null, "name=?", new String[] { year }, null, null, null);
        int count = cursor.getCount();
        if (count != 0 && cursor.moveToFirst()) {
            List<Integer> array = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                array.add(cursor.getInt(cursor.getColumnIndex("date")));
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }

    public void deleteOldSyncDates() {
        // Removes rows whose date is below the value DateUtil.getDateOffset(-15) returns. SQLite
        // applies numeric affinity to the bound string, so the comparison is numeric.
        this.database.delete("SyncDate", "date<?",
                new String[] { String.valueOf(DateUtil.getDateOffset(-15)) });
    }

    public void close() {
        if (this.database != null) {
            this.database.close();
            // Resetting to null lets a later open create a fresh handle.
            this.database = null;
        }
    }
}
