/*
 * Shows a confirmation screen for topping up an iBrand card with iPoint, using amounts that arrive
 * already computed in the intent extras. The confirm button opens a yes/no dialog; yes shows a
 * loading dialog and runs TopUpAction, which posts name, action, type, amount and platform to the
 * top-up endpoint in the background. Back on the UI thread it either switches the screen to its
 * success state or shows the server's error message. After success the back button and the close
 * menu item set TopUpActivity.FINISH before finishing; the cancel paths finish without setting it.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleString;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TopUpConfirmationActivity extends Activity {
	/**
	 * Both items are assigned in onCreateOptionsMenu, and onPostExecute later toggles them,
	 * swapping cancel for close.
	 */
	MenuItem cancelButton;
	MenuItem closeButton;

	Activity mActivity;
	SimpleDialog dialog;

	TextView card_no;
	TextView ib_balance;
	TextView topupValue;
	TextView topupResultBalance;
	TextView ip_balance;
	TextView ip_value;
	TextView ip_result_balance;

	/**
	 * Raw unformatted amount from the extras, sent as the amount parameter, while the topupValue
	 * view shows the money-formatted text.
	 */
	String topUpValue;

	TextView confirm_button;
	TextView cancel_button;
	LinearLayout msg_success_section;
	LinearLayout confirm_button_layout;
	LinearLayout cancel_button_layout;

	TextView tv_topupBalance;
	TextView tv_ipBalance;

	LinearLayout back_button_layout;
	TextView back_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_confirmation);

		mActivity = this;
		dialog = new SimpleDialog(this);

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		extras.getString("cardNo");
		String cardNo_display = extras.getString("cardNo_display");
		String ibrandCard_balance = extras.getString("ibrandCard_balance");
		String ibrandCard_value = extras.getString("ibrand_value");
		String ibrandCard_ResultBalance = extras
				.getString("ibrandCard_ResultBalance");
		String iPoint_balance = extras.getString("iPoint_balance");
		String iPoint_value = extras.getString("iPoint_value");
		String iPoint_ResultBalance = extras.getString("iPoint_ResultBalance");

		topUpValue = ibrandCard_value;

		card_no = (TextView) this.findViewById(R.id.card_no);
		card_no.setText(cardNo_display);

		ib_balance = (TextView) this.findViewById(R.id.ib_balance);
		ib_balance.setText(SimpleString.toMoneyFormat(ibrandCard_balance));

		topupValue = (TextView) this.findViewById(R.id.topupValue);
		topupValue.setText(SimpleString.toMoneyFormat(ibrandCard_value));

		topupResultBalance = (TextView) this
				.findViewById(R.id.topupResultBalance);
		topupResultBalance.setText(SimpleString
				.toMoneyFormat(ibrandCard_ResultBalance));

		ip_balance = (TextView) this.findViewById(R.id.ip_balance);
		// The iPoint balances are shown exactly as passed; only the amount used is given a leading
		// minus sign and passed through SimpleString.commaFormat.
		ip_balance.setText(iPoint_balance);

		ip_value = (TextView) this.findViewById(R.id.ip_value);
		ip_value.setText("-" + SimpleString.commaFormat(iPoint_value));

		ip_result_balance = (TextView) this
				.findViewById(R.id.ip_result_balance);
		ip_result_balance.setText(iPoint_ResultBalance);

		tv_topupBalance = (TextView) findViewById(R.id.tv_topupBalance);
		tv_ipBalance = (TextView) findViewById(R.id.tv_ipBalance);

		// 確定鍵
		confirm_button = (TextView) this.findViewById(R.id.confirm_button);
		confirm_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The message ends with the formatted amount currently shown in the topupValue
				// view.
				SimpleDialog.confirm(
						mActivity.getString(R.string.final_confirm),
						mActivity.getString(R.string.final_topup_value_msg)
								+ " " + topupValue.getText().toString(),
						mActivity, mActivity.getString(R.string.yes),
						mActivity.getString(R.string.no), new Callable<Object>() {
							@Override
							public Object call() {
								try {
									dialog.showLoading(
											"",
											TopUpConfirmationActivity.this
													.getString(R.string.loading));
									// Parameter order must match postDataName in doInBackground:
									// name, action "1", type "2", amount, platform.
									new TopUpAction()
											.execute(new String[] {
													HttpConfig.login_name_value,
													"1",
													"2",
													topUpValue,
													HttpConfig.platform_value });
								} catch (Exception e) {
									setLog.Log("CardDetail", "error1",
											mActivity);
								}
								return null;
							}

						}, null);
			}
		});

		// 取消鍵
		cancel_button = (TextView) this.findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mActivity.finish();
			}
		});

		msg_success_section = (LinearLayout) this
				.findViewById(R.id.msg_success_section);
		confirm_button_layout = (LinearLayout) this
				.findViewById(R.id.confirm_button_layout);
		cancel_button_layout = (LinearLayout) this
				.findViewById(R.id.cancel_button_layout);
		back_button_layout = (LinearLayout) this
				.findViewById(R.id.back_button_layout);
		
		back_button = (TextView)findViewById(R.id.back_button);
		
		// Sets TopUpActivity.FINISH before finishing, the same as the close menu item, whereas
		// cancel finishes without setting it.
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopUpActivity.FINISH = true;
				mActivity.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		TopUpConfirmationActivity.this.getMenuInflater().inflate(
				R.menu.top_up_confirmation, menu);

		cancelButton = menu.findItem(R.id.cancelButton);
		closeButton = menu.findItem(R.id.closeButton);

		// 第一次進入, cancel on, close off
		closeButton.setVisible(false);

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(R.string.title_activity_top_up_confirmation);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The up button behaves like cancel: it finishes without setting TopUpActivity.FINISH.
		case android.R.id.home:
			finish();
			break;
		case R.id.closeButton:
			// 退出所有選值, 回到topup主目錄
			TopUpActivity.FINISH = true;
			mActivity.finish();
			break;
		case R.id.cancelButton:
			// 取消充值, 回到card detail
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public class TopUpAction extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Set in the background thread and read in onPostExecute; any exception counts, including
		 * a reply without the expected result key.
		 */
		boolean network_error = false;

		@Override
		protected JSONObject doInBackground(String... params) {

			String[] postDataName = { "name", "action", "type", "amount", "platform" };
			String[] postDataValue = params;

			JSONObject jsonObject;
			try {
				// Unwraps the object under the key iMemberiBrandCardTopup + Result; if that key is
				// missing, getJSONObject throws and the attempt is reported as a network error.
				jsonObject = HttpRetriever.getData(postDataName,
						postDataValue, HttpConfig.URL
								+ HttpConfig.iMemberiBrandCardTopup)
						.getJSONObject(
								HttpConfig.iMemberiBrandCardTopup
										+ HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				return null;
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			dialog.dismissLoading();

			if (network_error) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
			}

			else {
				try {

					// On success the labels switch to their second texts, the confirm and cancel
					// buttons are hidden, and the success message is shown.
					if (jsonObject.getBoolean("result") == true) {

						tv_topupBalance.setText(R.string.tu_topupBalance_2);
						tv_ipBalance.setText(R.string.tu_ipBalance_2);

						cancelButton.setVisible(false);

						confirm_button_layout.setVisibility(View.GONE);
						cancel_button_layout.setVisibility(View.GONE);

						msg_success_section.setVisibility(View.VISIBLE);

						closeButton.setVisible(true);

					} else {

						// The server's error text is taken from "errorMsg" when the country is
						// "CHN" and from "errorMsg_zh" otherwise.
						if (UserInfo.COUNTRY.equals("CHN")) {
							SimpleDialog.alert(
									mActivity.getString(R.string.alert),
									jsonObject.getString("errorMsg"),
									mActivity.getString(R.string.confirm),
									mActivity);
						} else {
							SimpleDialog.alert(
									mActivity.getString(R.string.alert),
									jsonObject.getString("errorMsg_zh"),
									mActivity.getString(R.string.confirm),
									mActivity);
						}

					}

				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Dismisses the loading dialog when the task is cancelled, since onPostExecute does
			// not run in that case.
			dialog.dismissLoading();
		}
	}
}
