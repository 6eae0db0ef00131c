/*
 * Displays a top-up summary. onCreate loads a member row and a summary row from local SQLite
 * tables into static arrays shared through DBConstants. It combines them with the top-up and used
 * amounts held in HttpConfig to show balances before and after. getCursor queries whatever table
 * DBHelper.TABLE_NAME names when it runs, so that static must be set before each show call. The
 * complete action closes the saved Time2Tea instance and starts a new one.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.galdeno.ibrand.DBConstants;
import com.galdeno.ibrand.DBHelper;

import java.text.DecimalFormat;

public class PrepaidCardRecharge extends Activity {

	private TextView tvTopupCardNum = null;
	private TextView tvOriginalBalance = null;
	private TextView tvTopupAmount = null;
	private TextView tvTopupAmountAfter = null;
	private TextView tvOriginalTV = null;
	private TextView tvUsedTV = null;
	private TextView tvTopupTVAfter = null;
	private Activity T2TActivity;

	private DBHelper dbhelper = null;
	/**
	 * These hold references to the DBConstants arrays themselves, so show writes query results
	 * straight into DBConstants.resultMemberinfo and resultT2TSummary, which onCreate reads below.
	 */
	private String result_table[][] = { DBConstants.resultMemberinfo, DBConstants.resultT2TSummary };
	private String columns_table[][] = { DBConstants.memberinfoColumns, DBConstants.T2TSummaryColumns };
	private int id = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepaid_card_recharge);
		
		T2TActivity = Time2Tea.mActivity;

		tvTopupCardNum = (TextView) findViewById(R.id.TopupCardNum);
		tvOriginalBalance = (TextView) findViewById(R.id.OriginalBalance);
		tvTopupAmount = (TextView) findViewById(R.id.TopupAmount);
		tvTopupAmountAfter = (TextView) findViewById(R.id.TopupAmountAfter);
		tvOriginalTV = (TextView) findViewById(R.id.OriginalTV);
		tvUsedTV = (TextView) findViewById(R.id.UesedTV);
		tvTopupTVAfter = (TextView) findViewById(R.id.TopupTVAfter);
		// Any exception here, such as parseDouble on a null or non-numeric column, is only
		// printed, and the fields after the failing step are left unset.
		try {
			openDatabase();
			DBHelper.TABLE_NAME = "CardCustomerInfoResult";
			show(0);
			DBHelper.TABLE_NAME = "T2TSummaryResult";
			show(1);
			tvTopupCardNum.setText(cardnumFormat(DBConstants.resultMemberinfo[2]));
			tvOriginalBalance.setText(moneyFormat(DBConstants.resultMemberinfo[15]));
			tvTopupAmount.setText(moneyFormat(HttpConfig.topup_amount_value));
			// New balance is original plus top-up, e.g. 100.5 + 50 = 150.5, shown as 150.50.
			Double temp = Double.parseDouble(DBConstants.resultMemberinfo[15]) + Double.parseDouble(HttpConfig.topup_amount_value);
			tvTopupAmountAfter.setText(moneyFormat(temp.toString()));
			tvOriginalTV.setText(moneyFormat(DBConstants.resultT2TSummary[7]));
			tvUsedTV.setText(moneyFormat(HttpConfig.topup_TV_value));
			// Remaining amount is original minus used, e.g. 80 - 30 = 50.0, shown as 50.00.
			temp = Double.parseDouble(DBConstants.resultT2TSummary[7]) - Double.parseDouble(HttpConfig.topup_TV_value);
			tvTopupTVAfter.setText(moneyFormat(temp.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.prepaid_card_recharge, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_complete:
			T2TActivity.finish();
			Intent T2TScreen = new Intent(this, Time2Tea.class);
			startActivity(T2TScreen);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void openDatabase() {
		dbhelper = new DBHelper(this);
	}

	private Cursor getCursor(int result) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String[] columns = columns_table[result];
		Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null, null, null, null);
		startManagingCursor(cursor);
		return cursor;
	}

	private void show(int result) {
		Cursor cursor = getCursor(result);
		// Each row overwrites the whole array, so only the last row's values remain; with no rows
		// the arrays keep their earlier contents. Columns are read by position, so the query must
		// return at least as many columns as the target array holds.
		while (cursor.moveToNext()) {
			id = cursor.getInt(0);
			for (int i = 0; i < result_table[result].length; i++) {
				result_table[result][i] = cursor.getString(i);
			}
		}
	}

	private String cardnumFormat(String cardnum) {
		char buf[] = cardnum.toCharArray();
		String buf_str = "";
		for (int i = 0; i < buf.length; i++) {
			buf_str += buf[i];
			// A space follows every fourth character except the last, so 16 digits give 1234 5678
			// 1234 5678 with no trailing space.
			if ((i + 1) % 4 == 0 && i != buf.length - 1) {
				buf_str += " ";
			}
		}
		return buf_str;
	}
	
	private String moneyFormat(String value) {
		// Groups thousands and fixes two decimals, e.g. 1234.5 becomes 1,234.50.
		DecimalFormat df = new DecimalFormat("#,##0.00");
		return df.format(Double.parseDouble(value));
	}
}
