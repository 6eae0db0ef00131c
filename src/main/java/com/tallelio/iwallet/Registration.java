/*
 * Collects a card-holder registration form, validates it field by field and posts it in the
 * background. The submit listener checks connectivity, then submitData runs checkData, shows a
 * loading dialog and passes fifteen values to RegisterTask. Their order must match the post field
 * names. RegisterTask uses the shared apiSubmitting flag to stop a second concurrent request.
 * onPostExecute then shows either a success alert that closes the screen or a server message
 * chosen by UserInfo.COUNTRY.
 */
package com.tallelio.iwallet;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.simple.util.SimpleHttp;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleString;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Registration extends Activity {
	/**
	 * Static so the listener, task and alert callback can reach the current instance; every
	 * onCreate reassigns it.
	 */
	static Activity mActivity;
	private RegisterTask mRegisterTask = null;

	private EditText mCardNo;
	private EditText mCardPassword;
	private EditText mName;
	private Spinner mIdType;
	private EditText mIdNumber;
	private EditText mUsername;
	private EditText mPassword;
	private EditText mPasswordAgain;
	private EditText mEmail;
	private Spinner mPhoneZone;
	private EditText mPhoneNumber;
	private Spinner mQuestion1;
	private EditText mAnswer1;
	private Spinner mQuestion2;
	private EditText mAnswer2;
	private TextView mSubmitButton;
	SimpleDialog dialog;
	/**
	 * Set only inside RegisterTask and cleared when the request throws, when a non-null response
	 * arrives or on cancel; while true, a new task returns null without sending.
	 */
	public boolean apiSubmitting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		mActivity = this;
		dialog = new SimpleDialog(this);

		mCardNo = (EditText) findViewById(R.id.card_no);
		mCardPassword = (EditText) findViewById(R.id.card_password);
		mName = (EditText) findViewById(R.id.name);
		mIdType = (Spinner) findViewById(R.id.id_type);
		mIdNumber = (EditText) findViewById(R.id.id_number);
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mPasswordAgain = (EditText) findViewById(R.id.password_again);
		mEmail = (EditText) findViewById(R.id.email);
		mPhoneZone = (Spinner) findViewById(R.id.phone_zone);
		// The preselected position is later passed to getZoneCode as an array index, so it must
		// stay within that table's length.
		mPhoneZone.setSelection(39);
		mPhoneNumber = (EditText) findViewById(R.id.phone_number);
		mQuestion1 = (Spinner) findViewById(R.id.question1);
		mAnswer1 = (EditText) findViewById(R.id.answer1);
		mQuestion2 = (Spinner) findViewById(R.id.question2);
		mAnswer2 = (EditText) findViewById(R.id.answer2);
		mSubmitButton = (TextView) findViewById(R.id.submit_button);

		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a connection the form is neither validated nor sent; only a toast is
				// shown.
				if (!SimpleHttp.isInternetAvailable(mActivity)) {
					showMessage.showToast(mActivity, getText(R.string.IO_error));
				} else {
					submitData();
				}
			}
		});

		apiSubmitting = false;
	}

	private void submitData() {
		if (checkData()) {
			// The dialog appears only after validation passes; onPostExecute or onCancelled
			// dismisses it.
			dialog.showLoading("", getString(R.string.loading));
			// 网络请求传入参数值
			String cardno = mCardNo.getText().toString();
			String pin = mCardPassword.getText().toString();
			String loginName = mUsername.getText().toString();
			String loginPass = mPassword.getText().toString();
			String name = mName.getText().toString();
			String docType = getDocTypeCode(mIdType.getSelectedItemPosition());
			String docNum = mIdNumber.getText().toString();
			String email = mEmail.getText().toString();
			String mobileCode = getZoneCode(mPhoneZone.getSelectedItemPosition());
			String mobile = mPhoneNumber.getText().toString();
			String question1 = mQuestion1.getSelectedItem().toString();
			String answer1 = mAnswer1.getText().toString();
			String question2 = mQuestion2.getSelectedItem().toString();
			String answer2 = mAnswer2.getText().toString();

			mRegisterTask = new RegisterTask();
			// This order is the contract with postDataName in doInBackground; adding or reordering
			// a value here without the same change there posts values under the wrong names.
			mRegisterTask.execute(new String[] { cardno, pin, loginName, loginPass, name, docType, docNum, email,
					mobileCode, mobile, question1, answer1, question2, answer2, HttpConfig.platform_value });
		}
	}

	private String getZoneCode(int itemIndex) {
		// Lookup is by spinner position, so this table must keep the same order and length as the
		// spinner's entries; positions 0 and 1 both give 1.
		Integer[] code = new Integer[] { 1, 1, 20, 27, 30, 31, 32, 33, 34, 351, 352, 353, 354, 380, 381, 44, 45, 46,
				47, 48, 49, 52, 53, 54, 55, 58, 60, 61, 62, 63, 64, 65, 67, 672, 7, 81, 82, 84, 852, 853, 855, 856, 86,
				886, 90, 91, 92, 95, 962, 963, 964, 965, 966, 971, 972 };
		return code[itemIndex].toString();
	}

	private String getDocTypeCode(int itemIndex) {
		// Positions 0 to 4 map to five codes; any other position falls back to the code of
		// position 0.
		return (itemIndex == 0) ? "JM" : (itemIndex == 1) ? "HZ" : (itemIndex == 2) ? "GA" : (itemIndex == 3) ? "JG"
				: (itemIndex == 4) ? "QT" : "JM";
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, which gets focus and an
	 * inline error, so one tap shows at most one error; returns true only when every check passes.
	 */
	private boolean checkData() {
		boolean valid = false;
		// Card number must be present, all digits and exactly 16 characters, tested in that order;
		// e.g. 15 digits pass isNumeric but fail the length test.
		if (mCardNo.getText().toString().isEmpty()) {
			mCardNo.clearFocus();
			mCardNo.setFocusableInTouchMode(true);
			mCardNo.requestFocus();
			mCardNo.setError(getString(R.string.error_field_required));
		} else if (!isNumeric(mCardNo.getText().toString())) {
			mCardNo.clearFocus();
			mCardNo.setFocusableInTouchMode(true);
			mCardNo.requestFocus();
			mCardNo.setError(getString(R.string.error_format_invalid));
		} else if (mCardNo.getText().toString().length() != 16) {
			mCardNo.clearFocus();
			mCardNo.setFocusableInTouchMode(true);
			mCardNo.requestFocus();
			mCardNo.setError(getString(R.string.error_card_num_length_not_16));
		} else if (mCardPassword.getText().toString().isEmpty()) {
			mCardPassword.clearFocus();
			mCardPassword.setFocusableInTouchMode(true);
			mCardPassword.requestFocus();
			mCardPassword.setError(getString(R.string.error_field_required));
		} else if (mName.getText().toString().isEmpty()) {
			mName.clearFocus();
			mName.setFocusableInTouchMode(true);
			mName.requestFocus();
			mName.setError(getString(R.string.error_field_required));
		} else if (mIdNumber.getText().toString().isEmpty()) {
			mIdNumber.clearFocus();
			mIdNumber.setFocusableInTouchMode(true);
			mIdNumber.requestFocus();
			mIdNumber.setError(getString(R.string.error_field_required));
		} else if (mUsername.getText().toString().isEmpty()) {
			mUsername.clearFocus();
			mUsername.setFocusableInTouchMode(true);
			mUsername.requestFocus();
			mUsername.setError(getString(R.string.error_field_required));
		} else if (!mUsername.getText().toString().equals(mUsername.getText().toString().toLowerCase())) {
			// Reached when the name differs from its lowercase form, i.e. it has an uppercase
			// letter, e.g. Abcd; this runs before the length check.
			mUsername.clearFocus();
			mUsername.setFocusableInTouchMode(true);
			mUsername.requestFocus();
			mUsername.setError(getString(R.string.error_username_only_lowercase));
		} else if (mUsername.getText().toString().length() < 4) {
			mUsername.clearFocus();
			mUsername.setFocusableInTouchMode(true);
			mUsername.requestFocus();
			mUsername.setError(getString(R.string.error_username_more_than_4_char));
		} else {
			// Only lowercase names of four or more characters get here, so substring(0, 1) below
			// always has a character to take.
			Pattern p = Pattern.compile("\\s");
			Matcher m = p.matcher(mUsername.getText().toString());
			boolean containWhiteSpace = m.find();
			if (containWhiteSpace) {
				mUsername.clearFocus();
				mUsername.setFocusableInTouchMode(true);
				mUsername.requestFocus();
				mUsername.setError(getString(R.string.error_username_has_empty_space));
			} else {
				p = Pattern.compile("[a-z]");
				// First character must be a-z, so 1abc or _abc fail here.
				m = p.matcher(mUsername.getText().toString().substring(0, 1));
				boolean isFirstCharAlphabetic = m.find();
				if (isFirstCharAlphabetic == false) {
					mUsername.clearFocus();
					mUsername.setFocusableInTouchMode(true);
					mUsername.requestFocus();
					mUsername.setError(getString(R.string.error_username_first_character_is_not_alphabetic));
				} else {
					// Anchored pattern: the whole name may hold only a-z, digits and underscores,
					// so ab-c fails.
					p = Pattern.compile("^[a-z0-9_]*$");
					m = p.matcher(mUsername.getText().toString());
					boolean isValidFormat = m.find();
					if (isValidFormat == false) {
						mUsername.clearFocus();
						mUsername.setFocusableInTouchMode(true);
						mUsername.requestFocus();
						mUsername.setError(getString(R.string.error_username_only_alphanumeric_and_underscores));
					} else {
						if (mPassword.getText().toString().isEmpty()) {
							mPassword.clearFocus();
							mPassword.setFocusableInTouchMode(true);
							mPassword.requestFocus();
							mPassword.setError(getString(R.string.error_field_required));
						} else if (mPassword.getText().toString().length() < 6
								|| mPassword.getText().toString().length() > 20) {
							// Length bounds are inclusive: 6 and 20 characters pass, 5 and 21
							// fail.
							mPassword.clearFocus();
							mPassword.setFocusableInTouchMode(true);
							mPassword.requestFocus();
							mPassword.setError(getString(R.string.error_six2twenty));
						} else if (mPasswordAgain.getText().toString().isEmpty()) {
							mPasswordAgain.clearFocus();
							mPasswordAgain.setFocusableInTouchMode(true);
							mPasswordAgain.requestFocus();
							mPasswordAgain.setError(getString(R.string.error_field_required));
						} else if (!mPasswordAgain.getText().toString().equals(mPassword.getText().toString())) {
							mPasswordAgain.clearFocus();
							mPasswordAgain.setFocusableInTouchMode(true);
							mPasswordAgain.requestFocus();
							mPasswordAgain.setError(getString(R.string.error_password_not_equal));
						} else if (mEmail.getText().toString().isEmpty()) {
							mEmail.clearFocus();
							mEmail.setFocusableInTouchMode(true);
							mEmail.requestFocus();
							mEmail.setError(getString(R.string.error_field_required));
						} else if (!SimpleString.isEmail(mEmail.getText().toString())) {
							mEmail.clearFocus();
							mEmail.setFocusableInTouchMode(true);
							mEmail.requestFocus();
							mEmail.setError(getString(R.string.error_email_format));
						} else if (mPhoneNumber.getText().toString().isEmpty()) {
							mPhoneNumber.clearFocus();
							mPhoneNumber.setFocusableInTouchMode(true);
							mPhoneNumber.requestFocus();
							mPhoneNumber.setError(getString(R.string.error_field_required));
						} else if (!isNumeric(mPhoneNumber.getText().toString())) {
							// Phone number uses the same digits-only test as the card number but
							// has no length rule.
							mPhoneNumber.clearFocus();
							mPhoneNumber.setFocusableInTouchMode(true);
							mPhoneNumber.requestFocus();
							mPhoneNumber.setError(getString(R.string.error_format_invalid));
						} else if (mAnswer1.getText().toString().isEmpty()) {
							// The question spinners are not checked; only the two answers must be
							// filled.
							mAnswer1.clearFocus();
							mAnswer1.setFocusableInTouchMode(true);
							mAnswer1.requestFocus();
							mAnswer1.setError(getString(R.string.error_field_required));
						} else if (mAnswer2.getText().toString().isEmpty()) {
							mAnswer2.clearFocus();
							mAnswer2.setFocusableInTouchMode(true);
							mAnswer2.requestFocus();
							mAnswer2.setError(getString(R.string.error_field_required));
						} else {
							valid = true;
						}
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Called from onPostExecute on success; the screen closes only when the user confirms the
	 * alert, not when it appears.
	 */
	public void finishActivity() {
		SimpleDialog.alert(getString(R.string.alert), getString(R.string.registerSuccess),
				getString(R.string.confirm), mActivity, new Callable<Object>() {
					@Override
					public Object call() {
						mActivity.finish(); // Finish activity after click OK.
						return null;
					}
				});
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		ActionBar ab = getActionBar();
		ab.setTitle(R.string.title_activity_registration);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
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
	 * parseDouble first rejects non-numbers, then the regex accepts only one or more ASCII digits:
	 * 0042 gives true, 1.5 and -3 parse but give false, and 12a or an empty string throw and give
	 * false.
	 */
	public static boolean isNumeric(String str) {
		boolean isNumeric = false;
		try {
			Double.parseDouble(str);
			isNumeric = str.matches("[0-9]+");
		} catch (NumberFormatException exception) {

		}

		return isNumeric;
	}

	/**
	 * Posts the registration form. A null result means a call is already running, and
	 * onPostExecute then only hides the loading dialog, or the request threw, and it also shows a
	 * network error.
	 */
	public class RegisterTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Set only when the request throws, so onPostExecute can tell a failed call from one
		 * skipped because another was running.
		 */
		boolean network_error = false;

		@Override
		protected JSONObject doInBackground(String... params) {
			// This flag blocks a second concurrent submit. It is set here on the background thread
			// and cleared when the request ends or the task is cancelled.
			if (!apiSubmitting) {
				apiSubmitting = true;

				String[] postDataName = new String[] { "cardno", "pin", "loginName", "loginPass", "name", "docType",
						"docNum", "email", "mobileCode", "mobile", "question1", "answer1", "question2", "answer2",
						"platform" };
				// params arrive in submitData's order, so each value is posted under the name at
				// the same index.
				String[] postDataValue = params;

				try {
					// The response must hold an object keyed by Register + Result; if it is
					// absent, getJSONObject throws and this counts as a network error.
					return HttpRetriever
							.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.Register)
							.getJSONObject(HttpConfig.Register + HttpConfig.Result);
				} catch (Exception e) {
					// Cleared here because onPostExecute clears the flag only for a non-null
					// result.
					apiSubmitting = false;
					network_error = true;
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final JSONObject jsonObject) {
			dialog.dismissLoading();
			if (jsonObject != null) {
				// Cleared before parsing, so a malformed response still allows another submit.
				apiSubmitting = false;
				try {
					// If a key is missing, the catch below ends handling with no message shown.
					boolean result = jsonObject.getBoolean("result");

					if (result) {
						finishActivity();
					} else {
						String errorMsg = null;
						// The message key follows UserInfo.COUNTRY: CHN reads errorMsg, TWN reads
						// errorMsg_zh, any other value reads errorMsg_en.
						if (UserInfo.COUNTRY.equals("CHN")) {
							errorMsg = jsonObject.getString("errorMsg");
						} else if (UserInfo.COUNTRY.equals("TWN")) {
							errorMsg = jsonObject.getString("errorMsg_zh");
						} else {
							errorMsg = jsonObject.getString("errorMsg_en");
						}
						SimpleDialog.alert(getString(R.string.alert), errorMsg, getString(R.string.confirm), mActivity);
					}
				} catch (Exception e) {
				}
			} else if (network_error) {
				showMessage.showToast(mActivity, getText(R.string.network_error));
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the flag so a cancelled request does not block later submits.
			apiSubmitting = false;
			dialog.dismissLoading();
		}
	}
}
