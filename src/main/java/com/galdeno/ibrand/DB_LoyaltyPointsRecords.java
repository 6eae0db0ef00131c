/*
 * Stores loyalty point movements in a separate SQLite file; several lists share one table because
 * every read and targeted delete is scoped to one lpListId. addData writes one row. getDataList
 * returns a list's rows newest first by mDataTime, marking the first row of each mDate as a group
 * head. getLastestDate and deleteLastestDateRecords find and remove that list's most recent day.
 * Rows have no unique key, so adding the same record twice keeps both, and raising
 * DB_Config.DB_VERSION rebuilds the table empty.
 */
package com.galdeno.ibrand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallelio.object.LoyaltyPointsUsage;

import java.util.ArrayList;

public class DB_LoyaltyPointsRecords extends SQLiteOpenHelper {

    Context context;

    // database
    private static final String DATABASE_NAME = "DB_LoyaltyPointsRecords";
    private static final int DATABASE_VERSION = DB_Config.DB_VERSION;
    public static final String TABLE_NAME = "LoyaltyPointsRecords";
    public static final String col_lpListId = "lpListId";
    public static final String col_lpId = "lpId";
    public static final String col_name = "memberName";
    public static final String col_cardId = "cardId";
    public static final String col_partnerId = "partnerId";
    public static final String col_datetime = "mDataTime";
    public static final String col_date = "mDate";
    public static final String col_time = "mTime";
    public static final String col_lpName = "lpName";
    public static final String col_lpName_zh = "lpName_zh";
    public static final String col_lpName_en = "lpName_en";
    public static final String col_value = "mValue";
    public static final String col_desc = "mDesc";
    public static final String col_desc_zh = "mDesc_zh";
    public static final String col_desc_en = "mDesc_en";
    public static final String col_balance = "mBalance";


    public DB_LoyaltyPointsRecords(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The trailing numbers are the cursor positions used by getDataList and getLastestDate, so
        // the column order here must not change without updating those reads. lpListId is not
        // unique, since it groups many rows into one list.
        String sql = "CREATE TABLE " + TABLE_NAME
                + "(" + col_lpListId + " CHAR NOT NULL, "//0
                + col_lpId + " CHAR NOT NULL, "//1
                + col_datetime + " DATETIME NOT NULL,"//2
                + col_date + " CHAR NOT NULL,"//3
                + col_time + " CHAR NOT NULL,"//4
                + col_lpName + " CHAR NOT NULL,"//5
                + col_lpName_zh + " CHAR NOT NULL,"//6
                + col_lpName_en + " CHAR NOT NULL,"//7

                + col_value + " CHAR NOT NULL,"//8
                + col_desc + " CHAR NOT NULL,"//9
                + col_desc_zh + " CHAR NOT NULL,"//10
                + col_desc_en + " CHAR NOT NULL,"//11
                + col_balance + " CHAR NOT NULL)";//12
        db.execSQL(sql);
    }

    public void addData(String lpListId, String lpId, String datetime,
                        String date, String time, String lpName,
                        String lpName_zh, String lpName_en,
                        String value, String desc, String desc_zh,
                        String desc_en, String balance) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(col_lpListId, lpListId); //0
        values.put(col_lpId, lpId);
        values.put(col_datetime, datetime);
        values.put(col_date, date);
        values.put(col_time, time);
        values.put(col_lpName, lpName);
        values.put(col_lpName_zh, lpName_zh);
        values.put(col_lpName_en, lpName_en);
        values.put(col_value, value);
        values.put(col_desc, desc);
        values.put(col_desc_zh, desc_zh);
        values.put(col_desc_en, desc_en);
        values.put(col_balance, balance);
        // insert returns -1 without throwing when a NOT NULL column receives null, so such a
        // record is dropped silently.
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    public ArrayList<LoyaltyPointsUsage> getDataList(String lpListId) {

        ArrayList<LoyaltyPointsUsage> dataList = new ArrayList<LoyaltyPointsUsage>();
        // Filtering by lpListId before ordering means the newest-first order and the head flags
        // are worked out within one list only.
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + col_lpListId + " = ? "
                + "ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        // A null lpListId becomes the text null through String.valueOf, so it selects only rows
        // stored with that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lpListId)});

        // looping through all rows and adding to list
        String previousDate = "";
        if (cursor.moveToFirst()) {
            do {

                // Reads go by position: 3 and 4 are date and time, 5 to 7 the three names, 8 to 11
                // the value and descriptions, and 12 the balance. Positions 0 to 2 are not read
                // back.
                String date = cursor.getString(3);
                String time = cursor.getString(4);
                String value = cursor.getString(8);
                String desc = cursor.getString(9);
                String desc_zh = cursor.getString(10);
                String desc_en = cursor.getString(11);
                String lpName = cursor.getString(5);
                String lpName_zh = cursor.getString(6);
                String lpName_en = cursor.getString(7);
                String balance = cursor.getString(12);

                LoyaltyPointsUsage d = new LoyaltyPointsUsage(
                        date, time, value, desc, desc_zh, desc_en,
                        lpName, lpName_zh, lpName_en, balance);

                // the first record of each date starts a new group
                if (!date.equals(previousDate)) {
                    // For one list with mDate values D2, D2, D1 in sort order, the heads come out
                    // true, false, true. A date that comes back after a different one is flagged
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

    /**
     * Returns null when the list has no rows, including when lpListId matches nothing stored.
     */
    public String getLastestDate(String lpListId) {
        String date = null;
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + col_lpListId + " = ? "
                + "ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lpListId)});
        if (cursor.moveToFirst()) {
            // Index 3 is mDate of the list's row with the greatest mDataTime.
            date = cursor.getString(3);
        }
        cursor.close();
        db.close();
        return date;
    }

    public void deleteRecordsByDate(String lpListId, String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Both conditions must hold, so the same date in another list is left untouched.
            // Errors are printed and ignored, and the connection closes regardless.
            db.execSQL("DELETE FROM " + TABLE_NAME
                    + " WHERE " + col_lpListId + " = ? AND " + col_date + " = ?",
                    new Object[]{String.valueOf(lpListId), String.valueOf(date)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    public void deleteLastestDateRecords(String lpListId) {
        // A separate connection is opened only after getLastestDate has closed its own; a null
        // result means the list is empty and nothing is deleted.
        String date = getLastestDate(lpListId);

        if (date != null) {

            SQLiteDatabase db = this.getWritableDatabase();

            try {
                // Removes every row of this list that shares the newest date, not only the single
                // newest row.
                db.execSQL("DELETE FROM " + TABLE_NAME
                        + " WHERE " + col_lpListId + " = ? AND " + col_date + " = ?",
                        new Object[]{String.valueOf(lpListId), date});
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();

        }
    }

    public void clearAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Unlike the other deletes, this one ignores lpListId and empties every list in the table.
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change that reaches here drops all stored point records for every list
        // before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


}
