/*
 * Formats a log line as "(card number) TAG (yyyy/MM/dd HH:mm:ss) Message" and appends it to the
 * cached file "saveLog" through FileCache; output to the console is empty.
 */
package com.tallelio.iwallet;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.dralafen.ibrand.CacheConfig;
import com.dralafen.ibrand.FileCache;
import com.http.ibrand.HttpConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class setLog{
	private static SimpleDateFormat formatter = new SimpleDateFormat  ("yyyy/MM/dd HH:mm:ss"); 
	private static Date curDate =  new Date(System.currentTimeMillis());
	private static String date = formatter.format(curDate);
	private static String LogMessage = "";
	
	public static void Log(String TAG, String Message, Activity ac){
		
		// A null activity falls back to ActionbarTabListener.mActivity for the context used to
		// write the file.
		if(ac == null)
		{
			ac = ActionbarTabListener.mActivity;
		}
		
		// Timestamp each entry with the time it is logged
		curDate = new Date(System.currentTimeMillis());
		date = formatter.format(curDate);
		
		LogMessage = "("+HttpConfig.card_number_value+") " + TAG + " (" + date + ") " + Message;

		LogCat(TAG, LogMessage);
		saveLog(TAG, LogMessage, ac);
	}
	
	private static void saveLog(String TAG, String Message, Activity ac) {
		try {
			// When getFile reports true, the new line is appended after the text in
			// CacheConfig.Buffer and a newline; otherwise the file is written with this line
			// alone.
			boolean getLog = FileCache.getFile(ac.getBaseContext(), "saveLog");
			if(getLog == true){
				 LogMessage = CacheConfig.Buffer+"\n"+Message;
			}
			else{
				 LogMessage = Message;
			}
			
			FileCache.setFile(ac.getBaseContext(), LogMessage, "saveLog");
			// The buffer is cleared after writing so its contents are not prepended again on the
			// next call.
			CacheConfig.Buffer = "";
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// Console logging is disabled.
	private static void LogCat(String TAG, String Message) {
	}
}
