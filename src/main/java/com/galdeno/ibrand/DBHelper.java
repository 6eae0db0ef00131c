package com.galdeno.ibrand;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "ibrand.db";
    public static int DATABASE_VERSION = 1;
    public static String TABLE_NAME;
    public static String INIT_TABLE;
    public static String DROP_TABLE;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // INIT_TABLE is a static field reused for both statements, so after onCreate it holds only
        // the second one.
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

        // TABLE_NAME is never assigned in this class, so the statement is built from whatever
        // value other code has stored in the static field.
        DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(DROP_TABLE);
        // onCreate issues plain CREATE TABLE for both tables, so it only succeeds if both were
        // dropped beforehand; otherwise execSQL throws because the table already exists.
        onCreate(db);
    }
}
