/*
 * Opens the ibrand.db SQLite file and builds two tables whose columns come from DBConstants. Each
 * table has an autoincrementing _id, and every other column is typed CHAR. The platform helper
 * calls onCreate the first time the file is opened, and onUpgrade when the stored version is below
 * DATABASE_VERSION. onUpgrade drops both tables and runs onCreate again, so an upgrade discards
 * every stored row.
 */
package com.galdeno.ibrand;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "ibrand.db";
    /**
     * Read when the constructor runs; since the field is not final, a change made after a helper
     * is built only affects helpers built later.
     */
    public static int DATABASE_VERSION = 1;
    public static String TABLE_NAME;
    /**
     * INIT_TABLE and DROP_TABLE are static scratch fields reused for each statement, so after
     * onCreate or onUpgrade they hold only the last SQL string run.
     */
    public static String INIT_TABLE;
    public static String DROP_TABLE;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order here matches DBConstants.memberinfoColumns, so cursor index 1 is loginName
        // and index 15 is balance.
        INIT_TABLE = "CREATE TABLE CardCustomerInfoResult (" + DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.loginName + " CHAR, "
                + DBConstants.cardNumber + " CHAR, "
                + DBConstants.registrationDate + " CHAR, "
                + DBConstants.realName + " CHAR, "
                + DBConstants.email + " CHAR, "
                + DBConstants.mobile + " CHAR, "
                + DBConstants.idType + " CHAR, "
                + DBConstants.idNum + " CHAR, "
                + DBConstants.userStatusName + " CHAR, "
                + DBConstants.userStatus + " CHAR, "
                + DBConstants.userStatusName_zh + " CHAR, "
                + DBConstants.cardStatus + " CHAR, "
                + DBConstants.cardStatusName + " CHAR, "
                + DBConstants.cardStatusName_zh + " CHAR, "
                + DBConstants.balance + " CHAR );";
        db.execSQL(INIT_TABLE);


        // Column order matches DBConstants.T2TSummaryColumns, from _id at index 0 to tv at index
        // 7.
        INIT_TABLE = "CREATE TABLE T2TSummaryResult (" + DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.T2TmemberNumber + " CHAR, "
                + DBConstants.T2Tname + " CHAR, "
                + DBConstants.T2Tmobile + " CHAR, "
                + DBConstants.T2Temail + " CHAR, "
                + DBConstants.T2TregistrationDate + " CHAR, "
                + DBConstants.T2Tcert + " CHAR, "
                + DBConstants.T2Ttv + " CHAR );";
        db.execSQL(INIT_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // onCreate issues plain CREATE TABLE for both tables, so both are dropped beforehand.
        DROP_TABLE = "DROP TABLE IF EXISTS CardCustomerInfoResult";
        db.execSQL(DROP_TABLE);
        DROP_TABLE = "DROP TABLE IF EXISTS T2TSummaryResult";
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }
}
