/*
 * Collects a membership-card registration and posts it to the server. onCreate wires the views,
 * shows a loading dialog and starts GetMembershipCard, whose result fills the card spinner and
 * decides which of the two card sections stays visible. A tap on the submit text checks
 * connectivity, then submitData runs checkData and, if every field passes, starts RegisterTask
 * with the selected card's ids. The apiSubmitting flag keeps a second post from going out while
 * one is pending. A server success shows an alert whose callback finishes the activity, and a
 * server refusal shows an error text chosen by UserInfo.COUNTRY.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.simple.util.SimpleHttp;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.MembershipCard;
import com.simple.util.SimpleDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationMemberCardActivity extends Activity {
	private RegisterTask mRegisterTask = null;
	/**
	 * Set to the current instance in onCreate and used as the context by the tasks, dialogs and
	 * toasts; being static, it holds whichever instance ran onCreate last.
	 */
	static Activity mActivity;
	/**
	 * True from the moment RegisterTask begins posting until its result is handled, the request
	 * fails or the task is cancelled; while it is true, a new RegisterTask returns null without
	 * posting.
	 */
	public boolean apiSubmitting;
	SimpleDialog dialog;
	
	private LinearLayout register;
	private LinearLayout register_membership_card;
	private LinearLayout no_register_membership_card;
	
	private Spinner mMembershipCard;
	private EditText mCardNo;
	private EditText mName;
	private EditText mUsername;
	private EditText mPassword;
	private EditText mPasswordAgain;
	private EditText mPhoneNumber;
	
	private TextView mSubmitButton;
	
	/**
	 * Holds the cards from GetMembershipCard in the same order as the spinner's entries, so a
	 * spinner position indexes it directly; it is null until that task finishes.
	 */
	ArrayList<MembershipCard> membershipCardList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registration_member_card);
		
		mActivity = this;
		
		dialog = new SimpleDialog(this);
		
		register = (LinearLayout) findViewById(R.id.register);
		register_membership_card = (LinearLayout) findViewById(R.id.register_membership_card);
		no_register_membership_card = (LinearLayout) findViewById(R.id.no_register_membership_card);
		mMembershipCard = (Spinner) findViewById(R.id.membership_card);
		mCardNo = (EditText) findViewById(R.id.card_no);
		mName = (EditText) findViewById(R.id.name);
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mPasswordAgain = (EditText) findViewById(R.id.password_again);
		mPhoneNumber = (EditText) findViewById(R.id.phone_number);
		
		mSubmitButton = (TextView) findViewById(R.id.submit_button);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection no task starts and only a toast is shown.
				if (!SimpleHttp.isInternetAvailable(mActivity)) {
					showMessage.showToast(mActivity, getText(R.string.IO_error));
				} else {
					submitData();
				}
			}
		});
		
		apiSubmitting = false;
		
		// This loading dialog is dismissed by GetMembershipCard, in onPostExecute or onCancelled.
		dialog.showLoading("",getString(R.string.loading),true,SimpleDialog.FINISH);
		
		try {
			GetMembershipCard getMembershipCard = new GetMembershipCard();
			// The platform value is the only POST field, paired by position with the single name
			// in doInBackground.
			getMembershipCard.execute(HttpConfig.platform_value);
		} catch (Exception e) {
		}
	}
	
	private void submitData() {
		if (checkData()) {
			dialog.showLoading("",getString(R.string.loading));
			
			// Position i of the spinner is entry i of membershipCardList because the adapter was
			// built from that list in order, so this needs GetMembershipCard to have filled the
			// list first. Appending an empty string turns each id into the String that execute
			// takes.
			String partnerId = membershipCardList.get(mMembershipCard.getSelectedItemPosition()).partnerId + "";
			String cardId = membershipCardList.get(mMembershipCard.getSelectedItemPosition()).cardId + "";
			String cardno = mCardNo.getText().toString();
			String login = mUsername.getText().toString();
			String pass = mPassword.getText().toString();
			String name = mName.getText().toString();
			String phoneNumber = mPhoneNumber.getText().toString();
			
			mRegisterTask = new RegisterTask();
			// The argument order must match postDataName in RegisterTask, because names and values
			// are paired by position: partnerId, cardId, cardNum, name, mobile, login, pass,
			// platform.
			mRegisterTask.execute(partnerId, cardId, cardno, name, phoneNumber, login, pass, HttpConfig.platform_value);
		}
	}
	
	/**
	 * Fetches the registrable cards in the background and shows them in the spinner on the UI
	 * thread.
	 */
	public class GetMembershipCard extends AsyncTask<String, Void, ArrayList<MembershipCard>> {
		@Override
		protected ArrayList<MembershipCard> doInBackground(String... params) {
			String postDataName[] = {"platform"};
			String postDataValue[] = params;
			
			ArrayList<MembershipCard> mcList = new ArrayList<MembershipCard>();
			JSONArray cards;
			try {
				JSONObject data = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iWalletRegisterMemberCardList);
				// The response nests its payload under the request's own name plus
				// HttpConfig.Result, and the cards array sits inside that object.
				cards = data.getJSONObject(HttpConfig.iWalletRegisterMemberCardList + HttpConfig.Result).getJSONArray("cards");
				for (int i = 0; i < cards.length(); i++) {
					JSONObject card = cards.getJSONObject(i);
					mcList.add(new MembershipCard(card.getInt("partnerId"), card.getInt("cardId"), card.getString("name"), card.getString("name_zh"), card.getString("name_en")));
				}
			} catch (Exception e) {
				
			}
			// Any failure, in the request or in one card's fields, ends the loop and keeps the
			// cards parsed so far; a failure before the first card gives an empty list, which
			// onPostExecute treats as no cards.
			return mcList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<MembershipCard> result) {
			dialog.dismissLoading();
			// With cards, the spinner lists their names and the no-card section is hidden; with
			// none, a single placeholder entry is shown and the card registration section is
			// hidden instead.
			if (result.size() > 0) {
				membershipCardList = result;
				
				String[] cardItemList = new String[membershipCardList.size()];
				for (int i = 0; i < membershipCardList.size(); i++) {
					cardItemList[i] = membershipCardList.get(i).getName();
				}
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_textview, cardItemList);
				mMembershipCard.setAdapter(arrayAdapter);
				
				no_register_membership_card.setVisibility(View.GONE);
			} else {
				membershipCardList = result;
				
				String[] cardItemList = new String[1];
				cardItemList[0] = getString(R.string.no_membership_card);
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_textview, cardItemList);
				mMembershipCard.setAdapter(arrayAdapter);
				
				register_membership_card.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}
	}
	
	/**
	 * Posts the registration. It returns null on failure, and shows a network error, or when a
	 * submission is already in flight.
	 */
	public class RegisterTask extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			// A task that starts while apiSubmitting is true skips the post and returns null with
			// network_error still false, so onPostExecute only dismisses the dialog.
			if (!apiSubmitting) {
				apiSubmitting = true;
				
				String[] postDataName = {"partnerId", "cardId", "cardNum", "name", "mobile", "login", "pass", "platform"};
				String[] postDataValue = params;
				
				try {
					JSONObject data = HttpRetriever.getData(
						postDataName,
						postDataValue,
						HttpConfig.URL + HttpConfig.iWalletRegisterMemberCardAction);
					// A response without this key throws inside the try and is reported the same
					// way as a network failure.
					result = data.getJSONObject(HttpConfig.iWalletRegisterMemberCardAction + HttpConfig.Result);
					
				} catch (Exception e) {
					apiSubmitting = false;
					network_error = true;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final JSONObject result) {
			dialog.dismissLoading();
			
			// A failed request has already cleared apiSubmitting, so the user can submit again.
			if (result != null) {
				// Cleared here on the UI thread once a result arrives, so the next submit can
				// post.
				apiSubmitting = false;
				
				try {
					// A missing key or a wrong type in the result is caught below and ends the
					// handling with no message.
					boolean isSuccess = result.getBoolean("result");
					
					if (isSuccess) {
						finishActivity();
					}
					else {
						String errorMessage;
						// The error text key follows the country: CHN reads errorMsg, TWN reads
						// errorMsg_zh, and every other value reads errorMsg_en.
						if (UserInfo.COUNTRY.equals("CHN")) {
							errorMessage = result.getString("errorMsg");
						}
						else if(UserInfo.COUNTRY.equals("TWN")) {
							errorMessage = result.getString("errorMsg_zh");
						}
						else {
							errorMessage = result.getString("errorMsg_en");
						}
						
						SimpleDialog.alert(
							getString(R.string.alert),
							errorMessage,
							getString(R.string.confirm),
							mActivity);
					}
                } catch (Exception e) {
                }
			} else if (network_error) {
				showMessage.showToast(mActivity, getText(R.string.network_error));
			}
		}
		
		@Override
		protected void onCancelled() {
			// Clears the flag so that a cancelled post does not block later submissions.
			apiSubmitting = false;
			
			dialog.dismissLoading();
		}
	}
	
	/**
	 * Shows the registration-success alert; the Callable given to SimpleDialog.alert is what calls
	 * finish on mActivity.
	 */
	public void finishActivity(){
		SimpleDialog.alert(
			getString(R.string.alert),
			getString(R.string.registerSuccess),
			getString(R.string.confirm),
			mActivity,
			new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					mActivity.finish();
					return null;
				}
			}
		);
	}
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure, moving focus to that
	 * field and setting its error text, so at most one error shows per tap; it returns true only
	 * when every check passes. The username checks run in this order: lowercase, at least 4
	 * characters, no whitespace, first character a to z, then only a to z, digits and underscores.
	 * For example, Bob1 fails the lowercase check, bo b1 the whitespace check, 1bob the
	 * first-character check and bob-1 the last check.
	 */
	private boolean checkData() {
		boolean result = false;
		
		if (mCardNo.getText().toString().isEmpty()) {
			// Requesting focus in touch mode succeeds only on a view that is focusable in touch
			// mode, so the flag is set before requestFocus to move the cursor to the failing
			// field.
			mCardNo.clearFocus();
			mCardNo.setFocusableInTouchMode(true);
			mCardNo.requestFocus();
			mCardNo.setError(getString(R.string.error_field_required));
		} else if (!isNumeric(mCardNo.getText().toString())) {
			mCardNo.clearFocus();
			mCardNo.setFocusableInTouchMode(true);
			mCardNo.requestFocus();
			mCardNo.setError(getString(R.string.error_format_invalid));
		} else if (mName.getText().toString().isEmpty()) {
			mName.clearFocus();
			mName.setFocusableInTouchMode(true);
			mName.requestFocus();
			mName.setError(getString(R.string.error_field_required));
		} else if (mUsername.getText().toString().isEmpty()) {
			mUsername.clearFocus();
			mUsername.setFocusableInTouchMode(true);
			mUsername.requestFocus();
			mUsername.setError(getString(R.string.error_field_required));
		} else if (!mUsername.getText().toString().equals(mUsername.getText().toString().toLowerCase())) {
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
			Pattern pattern;
			Matcher matcher;
			boolean found;
			
			pattern = Pattern.compile("\\s");
			matcher = pattern.matcher(mUsername.getText().toString());
			found = matcher.find();
			if (found) {
				mUsername.clearFocus();
				mUsername.setFocusableInTouchMode(true);
				mUsername.requestFocus();
				mUsername.setError(getString(R.string.error_username_has_empty_space));
			} else {
				pattern = Pattern.compile("[a-z]");
				// substring(0,1) cannot fail here, because the length check above already required
				// at least 4 characters.
				matcher = pattern.matcher(mUsername.getText().toString().substring(0,1));
				found = matcher.find();
				if (!found) {
					mUsername.clearFocus();
					mUsername.setFocusableInTouchMode(true);
					mUsername.requestFocus();
					mUsername.setError(getString(R.string.error_username_first_character_is_not_alphabetic));
				} else {
					// The pattern is anchored at both ends, so one disallowed character anywhere
					// fails the whole name.
					pattern = Pattern.compile("^[a-z0-9_]*$");
					matcher = pattern.matcher(mUsername.getText().toString());
					found = matcher.find();
					if (!found) {
						mUsername.clearFocus();
						mUsername.setFocusableInTouchMode(true);
						mUsername.requestFocus();
						mUsername.setError(getString(R.string.error_username_only_alphanumeric_and_underscores));
					} else if (mPassword.getText().toString().isEmpty()) {
						mPassword.clearFocus();
						mPassword.setFocusableInTouchMode(true);
						mPassword.requestFocus();
						mPassword.setError(getString(R.string.error_field_required));
					} else if (mPassword.getText().toString().length() < 6 || mPassword.getText().toString().length() > 20) {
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
					} else if (mPhoneNumber.getText().toString().isEmpty()) {
						mPhoneNumber.clearFocus();
						mPhoneNumber.setFocusableInTouchMode(true);
						mPhoneNumber.requestFocus();
						mPhoneNumber.setError(getString(R.string.error_field_required));
					} else if (!isNumeric(mPhoneNumber.getText().toString())) {
						mPhoneNumber.clearFocus();
						mPhoneNumber.setFocusableInTouchMode(true);
						mPhoneNumber.requestFocus();
						mPhoneNumber.setError(getString(R.string.error_format_invalid));
					} else {
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the table entry at position as a decimal string; a position outside the table's
	 * range throws ArrayIndexOutOfBoundsException.
	 */
	private String getZoneCode(int position) {
		Integer zoneCode[] = {1, 1, 20, 27, 30, 31, 32, 33, 34, 351, 352, 353, 354, 380, 381, 44, 45, 46, 47, 48, 49, 52, 53, 54, 55, 58, 60, 61, 62, 63, 64, 65, 67, 672, 7, 81, 82, 84, 852, 853, 855, 856, 86, 886, 90, 91, 92, 95, 962, 963, 964, 965, 966, 971, 972};
		return zoneCode[position].toString();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_registration);
		// The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration_member_card, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The up arrow closes this screen; other items get the default handling.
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
	
	/**
	 * True when str is digits only. It is false on a format error, and a null str would throw
	 * instead.
	 */
	public static boolean isNumeric(String str) {
	    boolean result = false;
	    try {
	        Double.parseDouble(str);
	        // parseDouble rejects non-numbers by throwing, and the regex then rejects forms it
	        // still accepts, such as 12.5, -3 or 1e5, leaving only plain digits, so 0123 passes.
	        // There is no length limit, since an over-long digit string parses to a large double
	        // or infinity rather than throwing.
	        result = str.matches("[0-9]+");
	    } catch(NumberFormatException e) {
	    }
	    return result;
	}
}
