/*
 * Lets a user change their login password. A button handler checks the new password's length and
 * its repeat, asks for confirmation, then runs ChangePasswordTask, which posts the card number,
 * login name, old and new password and platform to the server. On success the task stores the new
 * password locally and in HttpConfig, then closes the screen after an alert; on failure it shows
 * the server's message or a network-error toast. newPassword carries the typed value from the
 * click to the result.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleStorage;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {
	EditText et_oldPassword, et_newPassword, et_newPasswordAgain;
	TextView change_button;
	Activity mActivity;
	String newPassword;
	/**
	 * Shared by the click handler, which opens the loading indicator, and the task, which closes
	 * it.
	 */
	SimpleDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		mActivity = this;
		dialog = new SimpleDialog(this);
		newPassword = "";
		
		et_oldPassword = (EditText)findViewById(R.id.et_oldPassword);
		et_newPassword = (EditText)findViewById(R.id.et_newPassword);
		et_newPasswordAgain = (EditText)findViewById(R.id.et_newPasswordAgain);
		change_button = (TextView)findViewById(R.id.change_button);
		change_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accepted lengths are 6 to 20 inclusive: 21 characters stop here, 5 stop at the
				// next check, and 6 to 20 go on to the match test.
				if(et_newPassword.getText().toString().length()>20){
					SimpleDialog.alert(mActivity.getString(R.string.alert),mActivity.getString(R.string.error_six2twenty), mActivity.getString(R.string.confirm), mActivity);
				}else if(et_newPassword.getText().toString().length()<6){
					SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.setting_error_six2twenty), mActivity.getString(R.string.confirm), mActivity);
				}else if(!et_newPassword.getText().toString().equals(et_newPasswordAgain.getText().toString())){
					SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.setting_error_password_not_equal), mActivity.getString(R.string.confirm), mActivity);
				}else{
					SimpleDialog.confirm(
						mActivity.getString(R.string.alert),
						mActivity.getString(R.string.ch_changePasswordConfirmMessage),
						mActivity,
						mActivity.getString(R.string.yes),
						mActivity.getString(R.string.no),
						new Callable<Object>(){
							@Override
							public Object call(){
					        	try{
					        		// Runs only after the user confirms; newPassword is captured
					        		// here so onPostExecute saves exactly the value that was sent.
					        		dialog.showLoading("", mActivity.getString(R.string.loading));
					        		newPassword = et_newPassword.getText().toString();
					        		// Argument order must match postDataName in doInBackground,
					        		// since names and values are paired by index: cardno,
					        		// loginName, oldPass, newPass, platform.
					        		new ChangePasswordTask().execute(
					        			HttpConfig.card_number_value,
					        			HttpConfig.login_name_value,
										et_oldPassword.getText().toString(),
										et_newPassword.getText().toString(),
										HttpConfig.platform_value
									);
					        	}catch(Exception e){
					        		setLog.Log("CardDetail","error1",mActivity);
					        	}
								return null;
							}
						},
						null
					);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_password, menu);
		return true;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_change_password);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    switch(item.getItemId()){
		    // The up arrow enabled in onStart just closes this screen.
		    case android.R.id.home:
		    	finish();
		    	result = true;
		    	break;
		    default:
		    	result = super.onOptionsItemSelected(item);
		    	break;
	    }
	    return result;
	}
	
	public class ChangePasswordTask extends AsyncTask<String, Void, JSONObject>{
		/**
		 * Set on the background thread when the request or the result lookup throws, and read in
		 * onPostExecute on the UI thread to show the toast instead of parsing.
		 */
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			
			String[] postDataName = {"cardno","loginName","oldPass","newPass","platform"};
			String[] postDataValue = params;
			try{
				json = HttpRetriever.getData(
						postDataName, 
						postDataValue,
						HttpConfig.URL + HttpConfig.PostCardLoginPasswordUpdate
						)
						.getJSONObject(HttpConfig.PostCardLoginPasswordUpdate+HttpConfig.Result);
			}
			catch(Exception e){
				network_error = true;
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			return json;
		}
		
		protected void onPostExecute(JSONObject json) {
			dialog.dismissLoading();
			
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
			else{
				try{
					// A true "result" saves the password under the "password" key and in
					// HttpConfig so later requests use it; the activity finishes only once the
					// user dismisses the alert.
					if(json.getBoolean("result")){
						//save password
						SimpleStorage.put("password", newPassword, mActivity);
						HttpConfig.login_password_value = newPassword;
						SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.ch_passwordChanged), mActivity.getString(R.string.confirm), mActivity, 
							new Callable<Object>(){
							@Override
							public Object call(){
								mActivity.finish();
								return null;
							}
					    });
					}
					else{
						// The reply carries one error text per language: CHN reads errorMsg, TWN
						// reads errorMsg_zh, any other country errorMsg_en.
						if(UserInfo.COUNTRY.equals("CHN"))
							SimpleDialog.alert(mActivity.getString(R.string.alert), json.getString("errorMsg"), mActivity.getString(R.string.confirm), mActivity);
						else if(UserInfo.COUNTRY.equals("TWN"))
							SimpleDialog.alert(mActivity.getString(R.string.alert), json.getString("errorMsg_zh"), mActivity.getString(R.string.confirm), mActivity);
						else
							SimpleDialog.alert(mActivity.getString(R.string.alert), json.getString("errorMsg_en"), mActivity.getString(R.string.confirm), mActivity);
					}
				}
				catch(Exception e){
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
			}
		}
		
		/**
		 * Closes the indicator so a cancelled request does not leave it on screen.
		 */
		protected void onCancelled(){
			dialog.dismissLoading();
		}
	}
}
