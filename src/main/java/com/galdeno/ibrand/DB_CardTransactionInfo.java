/*
 * Keeps card transactions in their own SQLite file, one row per transaction keyed by a unique mId,
 * and hands them back newest first. Writers call addData once per record. Readers call
 * getDataList, which reads columns by position and flags the first row of each calendar date as a
 * group head. getLastestDate finds the mDate of the row with the greatest mDatetime, and
 * deleteLastestDateRecords uses it to remove that whole day. The schema version comes from
 * DB_Config, so raising it drops and rebuilds the table.
 */
package com.galdeno.ibrand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallelio.object.CardTransactionInfo;

import java.util.ArrayList;

public class DB_CardTransactionInfo extends SQLiteOpenHelper {

    Context context;

    // database
    private static final String DATABASE_NAME = "DB_CardTransactionInfo";
    /**
     * Shared with the other record helpers through DB_Config; any rise there triggers onUpgrade
     * here, which empties this table.
     */
    private static final int DATABASE_VERSION = DB_Config.DB_VERSION;
    public static final String TABLE_NAME = "CardTransactionInfo";
    public static final String col_recordsId = "mId";
    public static final String col_mid = "mMid";
    public static final String col_date = "mDate";
    public static final String col_time = "mTime";
    public static final String col_postdate = "mPostdate";
    public static final String col_datetime = "mDatetime";
    public static final String col_description = "mDescription";
    public static final String col_amount = "mAmount";
    public static final String col_code = "mCode";
    public static final String col_srcCurrency = "srcCurrency";
    public static final String col_srcAmount = "srcAmount";
    public static final String col_billCurrency = "billCurrency";

    public DB_CardTransactionInfo(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The position of each column in this statement is the index that getDataList and
        // getLastestDate pass to cursor.getString. Reordering, inserting or removing a column here
        // shifts those reads. mId is UNIQUE and every column is NOT NULL.
        String sql = "CREATE TABLE " + TABLE_NAME
                + "(" + col_recordsId + " CHAR NOT NULL UNIQUE, "
                + col_date + " CHAR NOT NULL, "
                + col_time + " CHAR NOT NULL,"//2
                + col_description + " CHAR NOT NULL,"//3
                + col_amount + " CHAR NOT NULL, "//4
                + col_postdate + " CHAR NOT NULL, "//5
                + col_code + " CHAR NOT NULL, "//6
                + col_srcCurrency + " CHAR NOT NULL,"//7
                + col_srcAmount + " CHAR NOT NULL,"//8
                + col_billCurrency + " CHAR NOT NULL,"//9
                + col_mid + " CHAR NOT NULL,"//10
                + col_datetime + " DATETIME NOT NULL)";//11
        db.execSQL(sql);
    }

    public void addData(String recordsId, String date, String time,
                        String description, String amount, String postdate,
                        String code, String srcCurrency, String srcAmount,
                        String billCurrency, String mid, String datetime) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(col_recordsId, recordsId); //0
        values.put(col_date, date);
        values.put(col_time, time);
        values.put(col_description, description);
        values.put(col_amount, amount);  //4
        values.put(col_postdate, postdate);
        values.put(col_code, code);
        values.put(col_srcCurrency, srcCurrency);
        values.put(col_srcAmount, srcAmount); //8
        values.put(col_billCurrency, billCurrency);
        values.put(col_mid, mid);
        values.put(col_datetime, datetime);   //11
        // SQLiteDatabase.insert returns -1 rather than throwing when a constraint fails. A
        // repeated recordsId or any null argument therefore leaves the row out, and no error
        // reaches the caller.
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    public ArrayList<CardTransactionInfo> getDataList() {

        ArrayList<CardTransactionInfo> dataList = new ArrayList<CardTransactionInfo>();
        // Newest first by mDatetime; the head flags below rely on rows of one date being adjacent
        // in this order.
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        String previousDate = "";
        if (cursor.moveToFirst()) {
            do {

                // Index 0 (mId) and index 11 (mDatetime) are not read back; the ten columns in
                // between go to CardTransactionInfo in column order.
                String currentDate = cursor.getString(1);
                String time = cursor.getString(2);
                String description = cursor.getString(3);
                String amount = cursor.getString(4);
                String postdate = cursor.getString(5);
                String code = cursor.getString(6);
                String srcCurrency = cursor.getString(7);
                String srcAmount = cursor.getString(8);
                String billCurrency = cursor.getString(9);
                String mid = cursor.getString(10);

                CardTransactionInfo d = new CardTransactionInfo(currentDate,
                        time, description, amount, postdate, code,
                        srcCurrency, srcAmount, billCurrency, mid);

                // the first record of each date starts a new group
                if (!currentDate.equals(previousDate)) {
                    // Only a change from the previous row counts: dates D1, D1, D2, D1 in sort
                    // order give heads true, false, true, true, so a date that reappears later
                    // starts a second group. mDate is NOT NULL, so equals never sees a null
                    // receiver.
                    d.head = true;
                }

                dataList.add(d);
                previousDate = currentDate;

            } while (cursor.moveToNext());
        }

        // return data list
        cursor.close();
        db.close();
        return dataList;
    }

    public String getLastestDate() {
        // Stays null when the table has no rows, which deleteLastestDateRecords treats as nothing
        // to delete.
        String date = null;
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " ORDER BY " + col_datetime + " desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            // Index 1 is mDate of the row with the greatest mDatetime.
            date = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return date;
    }

    public void deleteRecordsByDate(String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // String.valueOf turns a null date into the text null, so the statement then matches
            // only rows holding that text. Any SQL error is printed and swallowed, and the
            // connection is closed either way.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE "
                    + col_date + " = ?", new Object[]{String.valueOf(date)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    public void deleteLastestDateRecords() {
        // getLastestDate opens and closes its own connection, so a fresh one is taken below. Every
        // row sharing the newest date is removed, not just the newest row.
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
        // Removes every row but keeps the table and its schema.
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change that reaches here discards all stored transactions before the table
        // is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


}
