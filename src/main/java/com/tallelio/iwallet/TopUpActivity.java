/*
 * Top-up screen for a card. Two AsyncTasks fetch the card balance and the iPoint balance from the
 * server while a loading dialog is shown, and a third fetches the ratio and maximum amount. While
 * the user types, a TextWatcher records the text and a Timer thread polls it, sending a
 * PreviewAction for each new value. PreviewAction returns the iPoint cost and enables the next
 * button. The next button checks the amount and the iPoint cost, then passes balances, amounts and
 * resulting balances as string extras to TopUpConfirmationActivity. The shared fields submitAllow,
 * curInputValue and toIpointValue link these steps.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleString;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TopUpActivity extends Activity {
	/**
	 * Static flag checked in onResume: when true at resume, it is cleared and this screen closes.
	 */
	public static boolean FINISH = false;
	
	Activity mActivity;
	SimpleDialog dialog;
	
	/**
	 * One flag per balance task; the loading dialog is dismissed only when both are false.
	 */
	boolean isLoading1, isLoading2;
	
	TextView card_no;
	TextView ib_balance;
	TextView ip_balance;
	EditText et_inputValue;
	/**
	 * curInputValue is written by the TextWatcher on the UI thread and read by the timer thread.
	 * previousInputValue holds the last text sent for preview, so unchanged text is not queried
	 * again.
	 */
	String curInputValue, previousInputValue;
	TextView ratio;
	TextView maxAmount;
	TextView toIpoint;
	/**
	 * Stays -1.0 until a preview succeeds; by then submitAllow is true, so next works only with a
	 * real iPoint cost.
	 */
	Double toIpointValue;
	TextView next_button;
	
	Double info_ib_balance;
	Double info_ip_balance;
	
	Timer timer;
	/**
	 * Cleared on every edit and set only by a PreviewAction whose text still matches the input, so
	 * next ignores taps until the shown cost belongs to the current text.
	 */
	boolean submitAllow;
	boolean hasError;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_);
		
		mActivity = this;
		dialog = new SimpleDialog(this);
		
		toIpointValue = -1.0;
		submitAllow = false;
		hasError = false;
		
		Intent i = getIntent();
		// getExtras() is dereferenced directly, so the launching Intent must carry extras;
		// "cardNo" is shown as is.
		String cardNo = i.getExtras().getString("cardNo");
		
		card_no = (TextView) findViewById(R.id.card_no);
		card_no.setText(cardNo);
		
		ib_balance = (TextView) findViewById(R.id.ib_balance);
		ip_balance = (TextView) findViewById(R.id.ip_balance);
		et_inputValue = (EditText) findViewById(R.id.et_inputValue);
		et_inputValue.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				curInputValue = et_inputValue.getText().toString();
				// Example: typing "600" and then "6000" turns next off until the preview for
				// "6000" arrives.
				submitAllow = false;
				if(curInputValue == null || curInputValue.length()<=0){
					toIpoint.setText("");
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		toIpoint = (TextView) findViewById(R.id.toIpoint);
		ratio = (TextView) findViewById(R.id.ratio);
		maxAmount = (TextView) findViewById(R.id.maxAmount);
		
		next_button = (TextView) findViewById(R.id.next_button);
		next_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(submitAllow){
					if(et_inputValue.getText().toString().length()<=0){
						Toast.makeText(mActivity, mActivity.getString(R.string.tu_pls_insert_ib), Toast.LENGTH_LONG).show();
					}else if(Double.parseDouble(et_inputValue.getText().toString())<500){
						Toast.makeText(mActivity, mActivity.getString(R.string.tu_larger_than_500), Toast.LENGTH_LONG).show();
					}else if(!(toIpointValue>=0 && toIpointValue>info_ip_balance)){
						Double ib_result = 0.0;
						Double ip_result = 0.0;
						
						try{
							// Example: balance 1000 plus amount 600 gives 1600.0. If a balance was
							// never set, unboxing null throws, the catch swallows it and the
							// result stays 0.0.
							ib_result = info_ib_balance + Double.parseDouble(et_inputValue.getText().toString());
						}catch(Exception e){}
						
						try{
							ip_result = info_ip_balance - toIpointValue;
						}catch(Exception e){}
						
						Intent i = new Intent();
						i.putExtra("cardNo", HttpConfig.card_number_value);
						i.putExtra("cardNo_display", card_no.getText().toString());
						i.putExtra("ibrandCard_balance", info_ib_balance+"");
						i.putExtra("ibrand_value", et_inputValue.getText().toString());
						i.putExtra("ibrandCard_ResultBalance", ib_result+"");
						i.putExtra("iPoint_balance", SimpleString.commaFormat(info_ip_balance+"",false)+"");
						i.putExtra("iPoint_value", toIpointValue+"");
						i.putExtra("iPoint_ResultBalance", SimpleString.commaFormat(ip_result+"",false)+"");
						i.setClass(mActivity, TopUpConfirmationActivity.class);
						startActivity(i);
					}else{
						Toast.makeText(mActivity, mActivity.getString(R.string.tu_largerThanIpoint), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		// The dialog opens before the tasks start so that their completion callbacks have a dialog
		// to dismiss.
		dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		isLoading1 = true;
		isLoading2 = true;
		try{
			new GetInfo_ib().execute("");
			new GetInfo_ip().execute("");
		}catch(Exception e){}
		
		try{
			// Values map in order onto name, action, type, amount and platform; the amount is
			// fixed at "10" for the ratio query, while PreviewAction sends the typed value.
			new GetRatio().execute(HttpConfig.login_name_value,"0","2","10",HttpConfig.platform_value);	
		}catch(Exception e){
			setLog.Log("CardDetail", "error1", mActivity);
		}
		
		// Daemon timer: the first check comes after 1 s, then every 500 ms. onDestroy cancels it.
		timer = new Timer(true);
		timer.schedule(new timerTask(), 1000, 500);
	}
	
	/**
	 * Called by each balance task as it ends; the dialog stays open while either task is still
	 * loading. If hasError is set, an alert is shown whose confirm closes the screen, and any
	 * exception here also closes it.
	 */
	private void dismissLoading() {
		try{
			if (!isLoading1 && !isLoading2){
				dialog.dismissLoading();
			}
			if(hasError){
				SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.can_not_get_balance_msg), mActivity.getString(R.string.confirm), mActivity, new Callable<Object>(){
					@Override
					public Object call() {
						mActivity.finish();
						return null;
					}
				});
			}
		}catch(Exception e){
			mActivity.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top_up, menu);
		return true;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

	    ActionBar actionBar = getActionBar();
	    actionBar.setTitle(R.string.title_activity_top_up_);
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
	
	@Override
	public void onResume() {
		super.onResume();
		if(FINISH){
			FINISH = false;
			finish();
		}
	}
	
	
	//iBrand Card balance
	public class GetInfo_ib extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread.
		 */
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObjOrg = null;
			JSONObject jObj = null;
			String[] postDataName = {"cardnum", "platform"};
			String[] postDataValue = {HttpConfig.card_number_value,HttpConfig.platform_value};
			
			try{
				jObjOrg = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.Card_Balance);
				jObj = jObjOrg.getJSONObject(HttpConfig.Card_Balance+HttpConfig.Result);
				
				// Written from the background thread; the next button and resulting-balance sums
				// read it later on the UI thread.
				info_ib_balance = jObj.getDouble("balance");
					
			}catch(Exception e){
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				jObj = null;
			}
			return jObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) {
			isLoading1 = false;
			dismissLoading();
			
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}else{
				try {
					// A false result sets hasError and calls dismissLoading again; that second
					// call shows the alert, since the first ran before hasError was set.
					if (jObj.getBoolean("result")) {
						ib_balance.setText(SimpleString.toMoneyFormat(info_ib_balance+""));
					}else{
						hasError = true;
						dismissLoading();
					}
					
				} catch (Exception e) {}
			}
			
		}
		
		@Override
		protected void onCancelled() {
			isLoading1 = false;
			dismissLoading();
		}
	}
	
	//iPoint balance
	public class GetInfo_ip extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName2 = {"name","platform"};
			String[] postDataValue2 = {HttpConfig.login_name_value,HttpConfig.platform_value};
			
			try{
				JSONObject jObjOrg2 = HttpRetriever.getData(postDataName2, postDataValue2, HttpConfig.URL + HttpConfig.iMemberPartnerCardList);
				JSONObject jObj2 = jObjOrg2.getJSONObject(HttpConfig.iMemberPartnerCardList+HttpConfig.Result);
				
				// The balance goes only into the field; doInBackground returns null, so
				// onPostExecute relies on network_error and info_ip_balance alone.
				info_ip_balance = jObj2.getDouble("ipoint");
			}catch(Exception e){
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) {
			isLoading2 = false;
			dismissLoading();
			
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}else{
				try {
					ip_balance.setText(SimpleString.commaFormat(info_ip_balance+""));
				} catch (Exception e) {}
			}
			
		}
		
		@Override
		protected void onCancelled() {
			isLoading2 = false;
			dismissLoading();
		}
	}
	
	//query iMember_iBrand_Card_TopUp_ratio
	public class GetRatio extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObjOrg = null;
			JSONObject jObj = null;
			String[] postDataName = {"name", "action", "type", "amount", "platform"};
			String[] postDataValue = params;
			
			try{
				jObjOrg = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberiBrandCardTopup);
				jObj = jObjOrg.getJSONObject(HttpConfig.iMemberiBrandCardTopup+HttpConfig.Result);
					
			}catch(Exception e){
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return jObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) {
			// This task leaves the loading flags alone, so the dialog can close before the ratio
			// arrives.
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}else{
				try {
					if (jObj.getBoolean("result")) {
						ratio.setText(jObj.getString("ratioText"));
						maxAmount.setText(SimpleString.toMoneyFormat(jObj.getString("maxAmount")));
					}
				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
			
		}
		
		@Override
		protected void onCancelled() {}
	}
	
	//preview iMember_iBrand_Card_TopUp_action
	public class PreviewAction extends AsyncTask<String, Void, JSONObject> {
		String curValueString;
		
		public PreviewAction(String curLpValueString) {
			curValueString = curLpValueString;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObjOrg = null;
			JSONObject jObj = null;
			String[] postDataName = {"name", "action", "type", "amount", "platform"};
			String[] postDataValue = params;
			
			try{
				jObjOrg = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberiBrandCardTopup);
				jObj = jObjOrg.getJSONObject(HttpConfig.iMemberiBrandCardTopup+HttpConfig.Result);
					
			}catch(Exception e){
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return jObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) {
			// Drops stale replies. For example, if a preview for "600" returns after the text
			// became "6000", it is ignored and next stays off.
			if(curValueString.equals(curInputValue)){
				try {
					if (jObj.getBoolean("result")) {
						ratio.setText(jObj.getString("ratioText"));
						toIpoint.setText(SimpleString.commaFormat(jObj.getString("reqValue")));
						// reqValue is read twice: as a string for display and as a double for the
						// iPoint check on next.
						toIpointValue = jObj.getDouble("reqValue");
						submitAllow = true;
					}else{
						// As written, "CHN" shows errorMsg and every other country shows
						// errorMsg_zh.
						if(UserInfo.COUNTRY.equals("CHN")){
							Toast.makeText(mActivity, jObj.getString("errorMsg"), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(mActivity, jObj.getString("errorMsg_zh"), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
			
		}
		@Override
		protected void onCancelled() {}
	}
	
	/**
	 * Runs on the Timer's background thread. It skips empty or unchanged text and starts a
	 * PreviewAction only when the text differs from the last value sent.
	 */
	public class timerTask extends TimerTask {
		@Override
		public void run(){
			// Example: "600" with previousInputValue null is sent and stored; later ticks that
			// still see "600" send nothing.
			if(curInputValue!=null && curInputValue.length()>0 && !curInputValue.equals(previousInputValue)){
				//query
				previousInputValue = curInputValue;
				try{
					new PreviewAction(curInputValue).execute(HttpConfig.login_name_value,"0","2",curInputValue,HttpConfig.platform_value);
				}catch(Exception e){
					setLog.Log("CardDetail", "error1", mActivity);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the preview polling for the finished screen.
		timer.cancel();
	}
}
