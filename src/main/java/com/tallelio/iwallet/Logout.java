/*
 * Signs the user out as soon as it is created. It shows Loading, reads the saved username, calls
 * UserInfo.clear, empties the two result tables and nulls the login name and card number in
 * HttpConfig. Token deactivation runs on a separate thread while the activity starts Opening, sets
 * Loading.done and finishes at once.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gcm.GCMRegistrar;
import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleStorage;
import com.galdeno.ibrand.DBHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends Activity {
	String username ;
	private DBHelper dbhelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading.done is set false here after Loading starts, and back to true at the end of
		// onCreate.
		loading();
		// Read before UserInfo.clear runs.
		username = SimpleStorage.get("username", this);
		UserInfo.clear(this);

		//Clear Table Data
		openDatabase();
		// TABLE_NAME is static and shared, so after these lines it stays set to T2TSummaryResult
		// for other DBHelper users.
		DBHelper.TABLE_NAME = "CardCustomerInfoResult";
		clearFeedTable(DBHelper.TABLE_NAME);
		DBHelper.TABLE_NAME = "T2TSummaryResult";
		clearFeedTable(DBHelper.TABLE_NAME);
		
		HttpConfig.login_name_value = null;
		HttpConfig.card_number_value = null;
		
		new Thread(new Runnable(){

			public void run() {
				GCMRegistrar();
			}
			
		}).start();
		
		Intent intent = new Intent(Logout.this,Opening.class);
		startActivity(intent);
		
		Loading.done=true;
		finish();
		

	}
	protected void loading(){
		Intent intent = new Intent(Logout.this,Loading.class);
		startActivity(intent);
		Loading.done=false;
	}
	/**
	 * Deletes a directory's direct entries. Returns true only when external storage is mounted and
	 * the directory exists, even if single deletes fail.
	 */
	private boolean deleteFile(File file) {
    	boolean deleted = false;
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	       	if (file.exists()) { // 判斷檔案是否存在
	            String[] file_list = file.list();  // 聲明目錄下所有的檔案 files[];

	            for (int i = 0; i < file_list.length; i++) {// 遍歷目錄下所有的檔案
	            	File f = new File(file, file_list[i]);
		            f.delete();
	            }
	            deleted = true;
	        }
    	}else {
            deleted = false;
        }
        return deleted;
    }
	
	/**
	 * Empties the table, then resets its AUTOINCREMENT counter so new rows start again at _id 1.
	 */
	public void clearFeedTable(String DB_TABLE) {
		String sql = "DELETE FROM " + DB_TABLE + ";";
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
			db.execSQL(sql);
		revertSeq(DB_TABLE);
	}
	private void revertSeq(String DB_TABLE){
		String sql = "update sqlite_sequence set seq=0 where name=?";
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.execSQL(sql, new Object[] { DB_TABLE });
	}
	private void openDatabase() {
    	dbhelper = new DBHelper(this);
	}
	
	private void closeDatabase() {
		if (dbhelper != null) {
			dbhelper.close();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDatabase();
	}
	/**
	 * Resets Login's counter so the next login gets five getGCM tries. Then it asks the server to
	 * deactivate this device's token and unregisters from GCM only if the reply's success is true.
	 * Runs on a worker thread because of the network call, and errors are only logged.
	 */
	protected void GCMRegistrar(){
		
		Login.getGCMnum=0;
		String regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(this);
        String[] push_Registered_data_name = {
        		"token",
        		"platform"
			};
        String[] push_Registered_data_value = {	
        		regId,
        		HttpConfig.platform_value
	    	};	

        try{
    	  JSONObject DeactivateDeviceToken_json = HttpRetriever.getData(
    	    		push_Registered_data_name,
    	    		push_Registered_data_value,
    	    		HttpConfig.URL + HttpConfig.DeactivateDeviceToken
    	    	).getJSONObject(
    	    		HttpConfig.DeactivateDeviceToken + HttpConfig.Result
    	    	);

    	  if(DeactivateDeviceToken_json.getBoolean("success")){
    	  com.google.android.gcm.GCMRegistrar.unregister(this);
    	  	setLog.Log("Logout<GCMRegistrar>","true",this);
    	  }
    	  else {
    		  setLog.Log("Logout<GCMRegistrar>","false",this);
    	  }
		} catch (JSONException e) {
			e.printStackTrace();
			setLog.Log("Logout<GCMRegistrar><JSONException>",e.toString(),this);
		}catch(Exception e){
			e.printStackTrace();
			setLog.Log("Logout<GCMRegistrar><Exception>",e.toString(),this);
		}
		
	}

}
