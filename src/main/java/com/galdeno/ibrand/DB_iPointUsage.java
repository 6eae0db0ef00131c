/*
 * Stores point usage records in a local SQLite table and reads them back for display. addData
 * inserts one row per call, and getDataList returns every row newest first as iPointUsage objects,
 * flagging the first row of each run of equal dates as a group head. deleteLastestDateRecords uses
 * getLastestDate to find the newest row's date and removes every row on that date.
 * deleteRecordsByDate removes rows for a given date, and clearAllData removes all rows.
 */
package com.galdeno.ibrand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallelio.object.iPointUsage;

import java.util.ArrayList;

public class DB_iPointUsage extends SQLiteOpenHelper {
	
	
	
    // Database Version
    private static final int DATABASE_VERSION = DB_Config.DB_VERSION;
 
    // Database Name
    private static final String DATABASE_NAME = "DB_IPointUsage";
    
    /**
     * getDataList reads columns by position, so this order must match the column order built in
     * onCreate.
     */
    public static final String TABLE_NAME = "IPointUsage";
    public static final String col_voucherNum = "voucherNum";
    public static final String col_datetime = "mDataTime";
    public static final String col_date = "mDate";
    public static final String col_time = "mTime";
    public static final String col_value = "mValue";
    public static final String col_desc = "mDesc";
    public static final String col_desc_zh = "mDesc_zh";
    public static final String col_desc_en= "mDesc_en";
    
    Context context;
    
	/**
	 * When DB_Config.DB_VERSION rises above the stored version, SQLiteOpenHelper calls onUpgrade
	 * on the next open.
	 */
	public DB_iPointUsage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Column order here fixes the cursor indexes 0 to 7 that getDataList and getLastestDate
		// read, so reordering or inserting columns shifts those indexes.
		String CREATE_iPointUsage_TABLE = "CREATE TABLE "+TABLE_NAME+
				"("+col_voucherNum+" CHAR NOT NULL"
				+", "+col_datetime+" DATETIME NOT NULL"
				+", "+col_date+" CHAR NOT NULL"
				+", "+col_time+" CHAR NOT NULL"
				+", "+col_value+" CHAR NOT NULL"
				+", "+col_desc+" CHAR NOT NULL"
				+", "+col_desc_zh+" CHAR NOT NULL"
				+", "+col_desc_en+" CHAR NOT NULL"+")";
		db.execSQL(CREATE_iPointUsage_TABLE);
	}
	
	/**
	 * Adds one point usage record to the table.
	 */
	public void addData(String voucherNum,String datetime,String date,String time,String value,String desc,String desc_zh,String desc_en ) {
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(col_voucherNum, voucherNum);
	    values.put(col_datetime, datetime);
	    values.put(col_date, date);
	    values.put(col_time, time);
	    values.put(col_value, value);
	    values.put(col_desc, desc);
	    values.put(col_desc_zh, desc_zh);
	    values.put(col_desc_en, desc_en);

	    // Inserting Row
	    db.insert(TABLE_NAME, null, values);
	    db.close(); // Closing database connection
	}
	
	public ArrayList<iPointUsage> getDataList() {
		ArrayList<iPointUsage> dataList= new ArrayList<iPointUsage>();
	// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_NAME+" ORDER BY "+col_datetime+" desc";
	 
	    // The database is closed again before returning, so each call reopens it.
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    String lastDate="";
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	// Index 1, the datetime column, is only used for ordering and is not passed to
	        	// iPointUsage.
	        	String date=cursor.getString(2);
	        	String time=cursor.getString(3);
	        	String voucherNum=cursor.getString(0);
	        	String value=cursor.getString(4);
	        	String desc=cursor.getString(5);
	        	String desc_zh=cursor.getString(6);
	        	String desc_en=cursor.getString(7);
	        	iPointUsage ipu = new iPointUsage(date, time,voucherNum, value, desc, desc_zh, desc_en);
	        	
	        	// first record of each date starts a new group
	        	if(!date.equals(lastDate)){
		        	ipu.head=true;}
	        	
	            // Adding record to list
	        	dataList.add(ipu);
	        	
	        	lastDate=date;
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
		return dataList;
	}
	
	public String getLastestDate(){
    	String selectQuery = "SELECT  * FROM " + TABLE_NAME+" ORDER BY "+col_datetime+" desc";
    	String date=null;
    	 
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
    	 
	    // take the date of the newest record only
	    if (cursor.moveToFirst()) {
	        // The break makes this run at most once, so only the newest row's date is taken; on an
	        // empty table date stays null.
	        do {
	        	date=cursor.getString(2);
	        	break;
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
	    return date;
    }
	
	public void deleteRecordsByDate(String date){
    	SQLiteDatabase db = this.getWritableDatabase();
    	// A failing delete is printed and swallowed, so callers get no error, and the close below
    	// still runs.
    	try{
	    	String queryS="DELETE FROM "+TABLE_NAME+" WHERE "+col_date+" = ?" ;
		    db.execSQL(queryS, new Object[]{date});
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	    	db.close();
    }
    /**
     * Opens the database twice: once inside getLastestDate, which closes it, then again here;
     * nothing is deleted when the table is empty.
     */
    public void deleteLastestDateRecords(){
    	String date=getLastestDate();
    	if(date!=null){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	try{
		    	String queryS="DELETE FROM "+TABLE_NAME+" WHERE "+col_date+" = ?" ;
			    db.execSQL(queryS, new Object[]{date});
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		    	db.close();
    	}
    }

	/**
	 * Removes the rows but keeps the table, unlike onUpgrade.
	 */
	public void clearAllData() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM "+TABLE_NAME);
		
	}

	/**
	 * Upgrading drops the table with all stored records and recreates it empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 
        // Create tables again
        onCreate(db);
	}

	
}
