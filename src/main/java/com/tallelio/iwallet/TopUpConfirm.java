/*
 * Reads the member row and the T2T summary row from the local SQLite database into the shared
 * DBConstants result arrays, then shows the card number, the card balance before and after the
 * top-up, and the travel voucher amount before, used and left. Tapping the confirm label opens a
 * yes/no dialog; yes shows the Loading screen and starts a worker thread that posts the top-up to
 * the server. The reply's success flag is read on that thread, then a toast and shut_topup run on
 * the UI thread. On success shut_topup opens PrepaidCardRecharge and finishes both
 * TopUp.ActivityTopUp and this activity; otherwise it only finishes this one.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.galdeno.ibrand.DBConstants;
import com.galdeno.ibrand.DBHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class TopUpConfirm extends Activity{
	private TextView lblConfirm;
	
	private TextView tvTopupCardNum;       //刷卡的卡號
	private TextView tvOriginalBalance;    //原iBrand Card Balance
	private TextView tvTopupAmount;        //本次刷卡的金額
	private TextView tvTopupAmountAfter;   //刷完卡之後的金額
	private TextView tvOriginalTV;         //原iTravel Voucher餘額
	private TextView tvUsedTV;            //本次消耗掉抵折的TV金額
	private TextView tvTopupTVAfter;       //剩下可用的TV抵折金額
	/**
	 * Written by the worker thread and then read on the UI thread by the posted runnable and by
	 * shut_topup; it stays null until a reply has been parsed.
	 */
	private Boolean success;
	
	private DBHelper dbhelper = null;
	/**
	 * These rows are the DBConstants arrays themselves, so show() fills the shared static arrays;
	 * index 0 is the member row and index 1 the T2T summary, and this order must match
	 * columns_table.
	 */
	private String[][] result_table = { DBConstants.resultMemberinfo, 
										DBConstants.resultT2TSummary };
	private String[][] columns_table = { DBConstants.memberinfoColumns, 
										 DBConstants.T2TSummaryColumns };
	/**
	 * Holds column 0 of the last row that show() read; each row overwrites it.
	 */
	private int id = 0;
	/**
	 * Parallel to post_data_value_1 by position, so both arrays must keep the same order and
	 * length.
	 */
	private String[] post_data_name_1 = { HttpConfig.card_number_key, 
										  HttpConfig.topup_amount_key, 
										  HttpConfig.code_key, 
										  HttpConfig.type_key,
										  HttpConfig.platform_key };
	/**
	 * The HttpConfig values are copied into this array when the activity is built, so later
	 * changes to those statics do not reach the post; index 2 is replaced with "T2T" just before
	 * sending.
	 */
	private String[] post_data_value_1 = { HttpConfig.card_number_value, 
										   HttpConfig.topup_amount_value, 
										   HttpConfig.code_value, 
										   HttpConfig.type_value,
										   HttpConfig.platform_value };
	private String URL_1 = HttpConfig.URL + HttpConfig.PostCardTopup;
	
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_confirm);
		tvTopupCardNum = (TextView) findViewById(R.id.TopupCardNum);
		tvOriginalBalance = (TextView) findViewById(R.id.OriginalBalance);
		tvTopupAmount = (TextView) findViewById(R.id.TopupAmount);
		tvTopupAmountAfter = (TextView) findViewById(R.id.TopupAmountAfter);
		tvOriginalTV = (TextView) findViewById(R.id.OriginalTV);
		tvUsedTV = (TextView) findViewById(R.id.UesedTV);
		tvTopupTVAfter = (TextView) findViewById(R.id.TopupTVAfter);
		lblConfirm = (TextView) findViewById(R.id.Label_confirm_topup);
		
		try{
	  		openDatabase();
	  		// getCursor reads the static DBHelper.TABLE_NAME, so it must be set to the matching
	  		// table before each show call.
	  		DBHelper.TABLE_NAME = "CardCustomerInfoResult";
	  		show(0);
	  		DBHelper.TABLE_NAME = "T2TSummaryResult";
	  		show(1);
	  		tvTopupCardNum.setText(cardnumFormat(DBConstants.resultMemberinfo[2]));
	  		tvOriginalBalance.setText(moneyFormat(DBConstants.resultMemberinfo[15]));
	  		tvTopupAmount.setText(moneyFormat(HttpConfig.topup_amount_value));
	  		// Resulting balance is the old balance plus the top-up, e.g. 100 + 50 shows as 150.00;
	  		// a null or non-numeric value jumps to the catch and leaves the later fields blank.
	  		Double temp = Double.parseDouble(DBConstants.resultMemberinfo[15]) + 
	  					  Double.parseDouble(HttpConfig.topup_amount_value);
	  		tvTopupAmountAfter.setText(moneyFormat(temp.toString()));
	  		tvOriginalTV.setText(moneyFormat(DBConstants.resultT2TSummary[7]));
	  		tvUsedTV.setText(moneyFormat(HttpConfig.topup_TV_value));
	  		// Voucher left is the original minus the part used, e.g. 30 - 10 shows as 20.00.
	  		temp = Double.parseDouble(DBConstants.resultT2TSummary[7]) - 
	  			   Double.parseDouble(HttpConfig.topup_TV_value);
	  		tvTopupTVAfter.setText(moneyFormat(temp.toString()));
		} catch (Exception e){
	  		e.printStackTrace();
		}
		
		// 設置按紐
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which acts only on the positive button.
		builder.setMessage(R.string.msg_topup_confirm)
					.setPositiveButton(R.string.msg_topup_confirm_yes, dialogClickListener)
					.setNegativeButton(R.string.msg_topup_confirm_no, dialogClickListener);
		
		// 設置確認鍵動作
		lblConfirm.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				builder.show();
		    }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top_up_confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Only the cancel item closes the screen; every other item is still reported as
			// handled.
			case R.id.cancel:
				finish();
		}
		return true;
	}
	
    private void openDatabase() {
    	dbhelper = new DBHelper(this);
    }
    
    /**
     * Queries every row of the table named in DBHelper.TABLE_NAME, using the column list chosen by
     * the index; startManagingCursor ties the cursor's lifetime to this activity.
     */
    private Cursor getCursor(int result) {
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	String[] columns = columns_table[result];
    	Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null, null, null, null);
    	startManagingCursor(cursor);
    	return cursor;
    }
    
    /**
     * Copies each row's columns by position into the chosen result array, so with several rows the
     * last one wins and with no rows the arrays keep their old values; the query must return at
     * least as many columns as the array holds.
     */
    private void show(int result) {
    	Cursor cursor = getCursor(result);
    	while (cursor.moveToNext()) {
    		id = cursor.getInt(0);
    		for(int i=0;i<result_table[result].length;i++){
                result_table[result][i]=cursor.getString(i);
            }
    	}
    }
    
    /**
     * Loading.done is cleared here and set back to true once a reply has been handled.
     */
    protected void loading(){
		intent = new Intent(TopUpConfirm.this, Loading.class);
		startActivity(intent);
		Loading.done=false;
	}
	
	/**
     * 駁接伺服器
     */
    private void TopUpApplication() {
        new Thread( new Runnable() {
		    public void run() {
		    	loading();
		    	post_data_value_1[2] = "T2T";
		    	// The reply's result object sits under the key PostCardTopup + Result, and its
		    	// "success" boolean picks the toast and the exit path; no reply, or one without
		    	// them, counts as a failure.
		    	JSONObject jsonObject = HttpRetriever.getData(post_data_name_1, post_data_value_1, URL_1);
		    	try {
					success = ((JSONObject) jsonObject.get(HttpConfig.PostCardTopup + HttpConfig.Result)).getBoolean("success");
				} catch (Exception e) {
					success = false;
					e.printStackTrace();
				}
		    	runOnUiThread( new Runnable() {
		    	    public void run() {
		    	    	if (success){
		    				Toast.makeText(TopUpConfirm.this, R.string.msg_topup_succes,
		    						Toast.LENGTH_LONG).show();
		    				Loading.done=true;
		    				shut_topup();
		    			} else {
		    				Toast.makeText(TopUpConfirm.this, R.string.msg_topup_failed,
		    						Toast.LENGTH_LONG).show();
		    				Loading.done=true;
		    				shut_topup();
		    			}
		    	    }
		    	});
		    }
		}).start();
	}
    
    private void shut_topup(){
    	if (success){
			intent = new Intent(TopUpConfirm.this, PrepaidCardRecharge.class);
			startActivity(intent);
			// Closes the earlier top-up screen through its static reference before this screen
			// finishes.
			TopUp.ActivityTopUp.finish();
			finish();
		} else {
			finish();
		}
    }
    
	// 設置按紐動作
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	loading();
					TopUpApplication();
		            break;
	        	default:
		            break;
	        }
	    }
	};
    
    // customize function
    private String cardnumFormat(String cardnum){
		// Adds a space after every fourth digit except at the end, e.g. "1234567890123456" becomes
		// "1234 5678 9012 3456" and "123456" becomes "1234 56".
		char [] buf = cardnum.toCharArray();
		String buf_str = "";
		for (int i = 0; i < buf.length; i++){
			buf_str = buf_str + buf[i];
			if ( (i+1)%4 == 0 && i != buf.length - 1)
				buf_str = buf_str + " ";
		}
		return buf_str;
    }
    
    private String moneyFormat(String value){
    	// Groups thousands and always shows two decimals, e.g. "1234.5" becomes "1,234.50"; a
    	// value that does not parse throws.
    	DecimalFormat df = new DecimalFormat("#,##0.00");
    	return df.format( Double.parseDouble(value) );
    }
    
    private String commaFormat(String value){
    	// Uses the default locale's number format, so grouping and decimals follow the device
    	// settings.
    	return NumberFormat.getInstance().format( Double.parseDouble(value) );
    }    
}
