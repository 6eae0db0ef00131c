/*
 * Keeps point exchange usage rows, each tied to a voucher number, in its own SQLite file and
 * returns them newest first. The flow mirrors the card transaction store: addData writes each
 * record, and getDataList reads all rows with the first of each mDate flagged as a head.
 * getLastestDate and deleteLastestDateRecords drop the most recent day. There is no unique key, so
 * repeated addData calls for the same voucher store duplicate rows, and an upgrade drops and
 * rebuilds the table.
 */
package com.galdeno.ibrand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallelio.object.iPointUsage;

import java.util.ArrayList;

public class DB_iPointExchangeUsage extends SQLiteOpenHelper {

    Context context;

    // database
    private static final String DATABASE_NAME = "DB_IPointExchangeUsage";
    private static final int DATABASE_VERSION = DB_Config.DB_VERSION;
    public static final String TABLE_NAME = "IPointExchangeUsage";
    public static final String col_voucherNum = "voucherNum";
    public static final String col_datetime = "mDataTime";
    public static final String col_date = "mDate";
    public static final String col_time = "mTime";
    public static final String col_value = "mValue";
    public static final String col_desc = "mDesc";
    public static final String col_desc_zh = "mDesc_zh";
    public static final String col_desc_en = "mDesc_en";


    public DB_iPointExchangeUsage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The trailing numbers are the cursor positions relied on by getDataList and
        // getLastestDate; here mDate sits at index 2.
        String sql = "CREATE TABLE " + TABLE_NAME
                + "(" + col_voucherNum + " CHAR NOT NULL, "//0
                + col_datetime + " DATETIME NOT NULL, "//1
                + col_date + " CHAR NOT NULL, "//2
                + col_time + " CHAR NOT NULL, "//3
                + col_value + " CHAR NOT NULL, "//4
                + col_desc + " CHAR NOT NULL, "//5
                + col_desc_zh + " CHAR NOT NULL, "//6
                + col_desc_en + " CHAR NOT NULL)";//7
        db.execSQL(sql);
    }

    public void addData(String voucherNum, String datetime,
                        String date, String time,
                        String value, String desc,
                        String desc_zh, String desc_en) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(col_voucherNum, voucherNum); //0
        values.put(col_datetime, datetime);
        values.put(col_date, date);
        values.put(col_time, time);
        values.put(col_value, value);
        values.put(col_desc, desc);
        values.put(col_desc_zh, desc_zh);
        values.put(col_desc_en, desc_en);
        // insert returns -1 instead of throwing when a NOT NULL column gets null, so that record
        // is skipped without notice.
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    public ArrayList<iPointUsage> getDataList() {

        ArrayList<iPointUsage> dataList = new ArrayList<iPointUsage>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        String previousDate = "";
        if (cursor.moveToFirst()) {
            do {

                // Values are read by position and then passed in the constructor's own order, with
                // date and time ahead of voucherNum. Index 1 (mDataTime) serves only for sorting
                // and is not read back.
                String date = cursor.getString(2);
                String time = cursor.getString(3);
                String voucherNum = cursor.getString(0);
                String value = cursor.getString(4);
                String desc = cursor.getString(5);
                String desc_zh = cursor.getString(6);
                String desc_en = cursor.getString(7);

                iPointUsage d = new iPointUsage(date,time,voucherNum,value,desc,desc_zh,desc_en);

                // the first record of each date starts a new group
                if (!date.equals(previousDate)) {
                    // Sorted dates D3, D2, D2 give heads true, true, false; the check compares
                    // only with the row just before, so a date that returns later is flagged
                    // again.
                    d.head = true;
                }

                dataList.add(d);
                previousDate = date;

            } while (cursor.moveToNext());
        }

        // return data list
        cursor.close();
        db.close();
        return dataList;
    }

    public String getLastestDate() {
        String date = null;
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            // Index 2 is mDate of the row with the greatest mDataTime; an empty table leaves date
            // null.
            date = cursor.getString(2);
        }
        cursor.close();
        db.close();
        return date;
    }

    public void deleteRecordsByDate(String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // A null date becomes the text null via String.valueOf and matches only rows holding
            // that text. Errors are printed and swallowed, and the connection is closed either
            // way.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE "
                    + col_date + " = ?", new Object[]{String.valueOf(date)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    public void deleteLastestDateRecords() {
        // getLastestDate has already closed its connection, so a new one is opened; all rows on
        // the newest date are deleted, whatever their voucher.
        String date = getLastestDate();
        if (date != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE "
                        + col_date + " = ?", new Object[]{date});
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
        }
    }

    public void clearAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table while keeping its schema.
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change that reaches here wipes all stored usage rows before onCreate
        // rebuilds the table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


}
