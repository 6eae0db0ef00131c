/*
 * Shows the card number, available balance and a stored TV value read from local SQLite tables,
 * and turns a typed top-up amount into a converted value through an exchange rate. The database
 * rows are copied into the static DBConstants arrays by show(), which queries whatever table
 * DBHelper.TABLE_NAME names at that moment. The key listener and the next button both write
 * HttpConfig.topup_TV_value. The next button also writes HttpConfig.topup_amount_value, and
 * attempt() checks both before it opens TopUpConfirm.
 */
package com.tallelio.iwallet;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.galdeno.ibrand.DBConstants;
import com.galdeno.ibrand.DBHelper;

import java.text.DecimalFormat;

@TargetApi(11)
public class TopUp extends Activity {
	/**
	 * Static reference to the running instance, assigned in onCreate, so code outside this class
	 * can reach the screen.
	 */
	public static Activity ActivityTopUp;
	private EditText etTVvalue;
	private TextView lblNext;
	
	private TextView tvCardNum;
	private TextView tvAvailableBalance;
	private TextView tvTVvalue;
	private TextView tvReturnTV;
	private TextView tvExchangeRate;
	
	/**
	 * Set to 1.0 in onCreate and not changed in this class; the typed amount is multiplied by it.
	 */
	private Double ExchangeRate;
	private Double Original_TV_value;
	
	
	private DBHelper dbhelper = null;
	Intent intent;
	
	/**
	 * Holds the DBConstants arrays themselves, not copies, so show() writes straight into
	 * DBConstants.resultMemberinfo (index 0) or resultT2TSummary (index 1).
	 */
	private String[][] result_table = {DBConstants.resultMemberinfo,
		DBConstants.resultT2TSummary};
	
	/**
	 * Same indexes as result_table: getCursor(result) queries the column list at
	 * columns_table[result].
	 */
	private String[][] columns_table = {DBConstants.memberinfoColumns,
		DBConstants.T2TSummaryColumns};
	
	/**
	 * Set to the first column of the last row show() reads.
	 */
	private int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);
		
		ActivityTopUp = this;
		
		lblNext = (TextView) findViewById(R.id.Label_next);
		tvAvailableBalance = (TextView) findViewById(R.id.AvailableBalance);
		tvCardNum = (TextView) findViewById(R.id.CardNum);
		tvTVvalue = (TextView) findViewById(R.id.TV);
		etTVvalue = (EditText) findViewById(R.id.Topup_Value);
		tvReturnTV = (TextView) findViewById(R.id.return_TV);
		tvExchangeRate = (TextView) findViewById(R.id.exchange_rate);
		ExchangeRate = 1.0;
		
		try{
			openDatabase();
			// getCursor reads this static table name, so it has to be set before each show() call
			// and must match the result index passed.
			DBHelper.TABLE_NAME = "T2TSummaryResult";
			show(1);
			// Index 1 is only a presence check; the value shown and parsed is index 7. If no row
			// was read, Original_TV_value stays null and attempt() refuses every amount.
			if (DBConstants.resultT2TSummary[1] != null){
				tvTVvalue.setText(moneyFormat(DBConstants.resultT2TSummary[7]));
				Original_TV_value = Double.parseDouble(DBConstants.resultT2TSummary[7]);
			}
			else
				tvTVvalue.setText("");
			
			
			DBHelper.TABLE_NAME = "CardCustomerInfoResult";
			show(0);
			if (DBConstants.resultMemberinfo[1] != null){
				tvCardNum.setText(cardnumFormat(DBConstants.resultMemberinfo[2]));
				tvAvailableBalance.setText(moneyFormat(DBConstants.resultMemberinfo[15]));
			}
			else{
				tvCardNum.setText("");
				tvAvailableBalance.setText("");
			}	
		}catch(Exception e){
			Toast.makeText(TopUp.this, e.toString(), Toast.LENGTH_LONG).show();
			setLog.Log("TopUp<getDB>", e.toString(), TopUp.this);
		}
		
		tvReturnTV.setText("0");
		
		
		// With ExchangeRate 1.0 the label is "1:1"; a rate of 2.5 would give "1:2.5", and 0.5
		// would take the else branch, where 1/0.5 = 2 gives "2:1".
		if (ExchangeRate >= 1.0){
			if(ExchangeRate%1 == 0)
				tvExchangeRate.setText("1:"+ (int)Math.round(ExchangeRate));
			else
				tvExchangeRate.setText("1:"+ ExchangeRate);
		}else{
			if ((1/ExchangeRate)%1 == 0)
				tvExchangeRate.setText((int)Math.round((1/ExchangeRate)) + ":1");
			else
				tvExchangeRate.setText((1/ExchangeRate) + ":1");
		}

		// The converted value is worked out on each key event, and again when next is tapped, since
		// soft keyboards send no key events. Input that cannot be parsed shows "0" and leaves the
		// last stored value as it was.
		final View.OnKeyListener convert = new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				try{
					Double etTV = Double.parseDouble(etTVvalue.getText().toString());
					// Example: typing 1200 with rate 1.0 gives 1200.0; 1200.0 % 1 is 0, so the
					// stored and shown text is "1200" rather than "1200.0".
					Double reExchangeRate = etTV * ExchangeRate;
					if (reExchangeRate%1 == 0)
						HttpConfig.topup_TV_value = ""+(int) Math.round(reExchangeRate);
					else
						HttpConfig.topup_TV_value = Double.toString(reExchangeRate);
					tvReturnTV.setText(HttpConfig.topup_TV_value);
				}catch(Exception e){
					tvReturnTV.setText("0");
				}
				return false;
			}
		};
		etTVvalue.setOnKeyListener(convert);
	
		lblNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The raw text is stored before conversion because attempt() checks the raw amount
				// against 500 and the converted value against the stored TV value.
				HttpConfig.topup_amount_value = etTVvalue.getText().toString();
				// Passing a null KeyEvent is fine here because the listener never reads its
				// arguments.
				convert.onKey(etTVvalue, 0, null);
				attempt();
			}
		});
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is flagged: empty input, then a
	 * converted value above the TV value read from the database, or no TV value read, then an
	 * amount below 500. Only a value that passes all three opens the confirm screen.
	 */
	public void attempt(){
		boolean cancel = false;
		View focusView = null;
		
		if (TextUtils.isEmpty(HttpConfig.topup_TV_value) || HttpConfig.topup_amount_value.equals("") ||  HttpConfig.topup_amount_value == null) {
			etTVvalue.setError(getString(R.string.error_field_required));
			focusView = etTVvalue;
			cancel = true;
		}else if(Original_TV_value == null || Original_TV_value < Double.parseDouble(HttpConfig.topup_TV_value)){
			etTVvalue.setError(getString(R.string.error_field_TopUp));
			focusView = etTVvalue;
			cancel = true;
		}else if (Double.parseDouble(HttpConfig.topup_amount_value) - 500 < 0) {
			etTVvalue.setError(getString(R.string.error_field_minipay));
			focusView = etTVvalue;
			cancel = true;
		}
		  
		if (cancel) {
			// There was an error; focus the form field with the error.
			focusView.requestFocus();
		} else {
			Intent intent_confirm = new Intent(TopUp.this, TopUpConfirm.class);
			startActivity(intent_confirm);
		}
	}
	
	private void openDatabase() {
	    dbhelper = new DBHelper(this);
	}
	  
	/**
	 * Queries every row of the current DBHelper.TABLE_NAME. startManagingCursor hands the cursor's
	 * lifecycle to the activity, so it is not closed here.
	 */
	private Cursor getCursor(int result){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
	    String[] columns = columns_table[result];
	    Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null, null, null, null);
	    startManagingCursor(cursor);
	    return cursor;
	}
	  
	/**
	 * Each row overwrites the whole array, so only the last row is kept; with no rows the array
	 * keeps whatever it held before.
	 */
	private void show(int result) {
	    Cursor cursor = getCursor(result);
	    while(cursor.moveToNext()){
	       id = cursor.getInt(0);

	       for(int i=0 ; i < result_table[result].length ; i++){
	    	   result_table[result][i] = cursor.getString(i);
	       } 
	    }
	}
	
	protected void loading() {
		intent = new Intent(TopUp.this, Loading.class);
		startActivity(intent);
		Loading.done = false;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Inserts a space after every fourth character except the last. For example,
	 * "1234567812345678" becomes "1234 5678 1234 5678" with no trailing space.
	 */
	private String cardnumFormat(String cardnum){
    	char[] buf = cardnum.toCharArray();
    	String buf_str = "";
    	for(int i=0 ; i<buf.length ; i++){
    		buf_str += buf[i];
    		if ((i+1) % 4 == 0 && i!=buf.length-1){
    			buf_str += " ";
    		}
    	}
    	return buf_str;
    }
	
	/**
	 * Always two decimals with grouping. For example, "1234.5" becomes "1,234.50" and "0" becomes
	 * "0.00".
	 */
	private String moneyFormat(String value){
		DecimalFormat df = new DecimalFormat("#,##0.00");
		return df.format(Double.parseDouble(value));
	}
	
}
