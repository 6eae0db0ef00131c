/*
 * Lets a member convert an iPoint balance into the loyalty points of a chosen partner card. On
 * start, GetMemberPointExchangeInfo loads the balance and the cards with their loyalty points,
 * then opens the destination picker. Picking a row in dstItemOnClick sets curCard, curLpId and the
 * balances. Typing an amount updates curInputIpValue through the TextWatcher, and a 500 ms timer
 * sends a PreviewAction whenever that value differs from previousInputIpValue. submitExchange
 * validates the amount and asks for confirmation before ExchangeAction posts the exchange and
 * swaps in the success section with the voucher number.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.Card;
import com.tallelio.object.LoyaltyPoints;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleString;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPointExchange2OtherActivity extends Activity {

	/**
	 * The activity itself, used as the Context inside anonymous listeners, the timer task and the
	 * AsyncTask inner classes.
	 */
	Activity mActivity;
	
	/**
	 * Loading spinner: opened in onCreate and closed by GetMemberPointExchangeInfo, then reopened
	 * on confirmation and closed by ExchangeAction.
	 */
	SimpleDialog dialog;
	
	/**
	 * curIPoint comes from iPointBalance and is the upper bound in submitExchange; curLpBalance is
	 * the selected point's balance, to which previewed dstAmount is added.
	 */
	Double curIPoint, curLpValue, curLpBalance, curRatio2;
	
	EditText et_ip_value;
	
	/**
	 * curInputIpValue and previousInputIpValue are the handshake between the TextWatcher on the UI
	 * thread and the timer thread; curIpValue holds the last dstAmount string received.
	 */
	String partnerId, cardId, curLpId, curIpValue, curInputIpValue, previousInputIpValue;
	
	/**
	 * Filled once by GetMemberPointExchangeInfo, each Card carrying its loyaltyPointsList;
	 * showDstSelectedDialog builds its rows from it.
	 */
	ArrayList<Card> cardList;
	
	TextView tv_ip_balance_value, tv_Ratio1, tv_Ratio2, tv_card_name, tv_lp_name, tv_lp_value, tv_summary_ipoints, tv_summary_toipoints, tv_summary_newipoints,
	tv_summary_partner_name, tv_summary_card_name, tv_summary_lp_name, tv_summary_exlpValue, tv_summary_newlpValue, ex_ipoints_label, from_original_balance;
	private TextView submit_button;
	TextView back_button;
	
	String[] cardItems, lpItems;
	
	/**
	 * Kept so the row click listener can dismiss the picker it belongs to.
	 */
	AlertDialog dstSelectBox;
	
	/**
	 * Assigned in onCreateOptionsMenu; ExchangeAction hides the exchange item and shows the close
	 * item after a successful exchange.
	 */
	MenuItem menu_submitButton, closeButton;
	
	LinearLayout msg_success_section, exchange_setting_section, back_button_layout, iVoucherSection, submit_button_layout;
	ScrollView mainScrollView;
	TextView iVoucher;
	
	Timer timer;
	
	/**
	 * Null until a destination row is clicked; the timer and the confirm callback read its
	 * partnerId and cardId.
	 */
	Card curCard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipoint_exchange2_other);
		
		mActivity = this;
		
		dialog = new SimpleDialog(this);
		// This spinner stays up until GetMemberPointExchangeInfo reaches onPostExecute or
		// onCancelled.
		dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		
		// Both start empty so the timer's equals check has non-null values and sees no change
		// before the user types.
		curInputIpValue = "";
		previousInputIpValue = "";
		
		Intent i = getIntent();
		// The launching intent must carry extras, otherwise getExtras returns null and the reads
		// below throw.
		Bundle extras = i.getExtras();
		
		partnerId = extras.getString("partnerId");
		cardId = extras.getString("cardId");

		cardList = new ArrayList<Card>();
		
		mainScrollView = (ScrollView) findViewById(R.id.mainScrollView);
		
		et_ip_value = (EditText) findViewById(R.id.et_ip_value);
		et_ip_value.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The input is ignored while tv_Ratio2 still shows "--"; it changes only once a
				// destination's rates are set in dstItemOnClick or by a preview.
				boolean iPointInfoIsLoaded = !tv_Ratio2.getText().toString().equals("--") ? true : false;
				try{
					if(iPointInfoIsLoaded) {
						// Placeholder shown until a PreviewAction for the new value fills the
						// field.
						tv_lp_value.setText(mActivity.getString(R.string.loading));
						// Only a non-empty value is stored in curInputIpValue. Clearing the field
						// blanks the summary and forgets the last value sent, so the timer sends no
						// preview for an empty field, and the same value typed again is previewed
						// anew.
						if(et_ip_value.getText().toString().length() > 0) {
							curInputIpValue = et_ip_value.getText().toString();
						}else{
							curInputIpValue = previousInputIpValue = "";
							tv_summary_toipoints.setText("");
							tv_summary_newipoints.setText("");
							tv_summary_exlpValue.setText("");
							tv_summary_newlpValue.setText("");
							tv_lp_value.setText("");
						}
					}
				}catch(Exception ex){
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});

		tv_ip_balance_value = (TextView) findViewById(R.id.tv_ip_balance_value);
		
		//dstinfo
		tv_Ratio1 = (TextView) findViewById(R.id.tv_Ratio1);
		tv_Ratio2 = (TextView) findViewById(R.id.tv_Ratio2);
		tv_card_name = (TextView) findViewById(R.id.tv_card_name);
		// The card name and the point name both open the same combined picker of every card's
		// points.
		tv_card_name.setOnClickListener(selectCardOnClickListener());
		tv_lp_name = (TextView) findViewById(R.id.tv_lp_name);
		tv_lp_name.setOnClickListener(selectLpOnClickListener());
		tv_lp_value = (TextView) findViewById(R.id.tv_lp_value);
		
		//summary
		tv_summary_ipoints = (TextView) findViewById(R.id.tv_summary_ipoints);
		tv_summary_toipoints = (TextView) findViewById(R.id.tv_summary_toipoints);
		tv_summary_newipoints = (TextView) findViewById(R.id.tv_summary_newipoints);
		
		tv_summary_partner_name = (TextView) findViewById(R.id.tv_summary_partner_name);
		tv_summary_card_name = (TextView) findViewById(R.id.tv_summary_card_name);
		tv_summary_lp_name = (TextView) findViewById(R.id.tv_summary_lp_name);
		tv_summary_exlpValue = (TextView) findViewById(R.id.tv_summary_exlpValue);
		tv_summary_newlpValue = (TextView) findViewById(R.id.tv_summary_newlpValue);
		
		from_original_balance = (TextView) findViewById(R.id.from_original_balance);
		
		submit_button = (TextView) findViewById(R.id.submit_button);
		// The on-screen button and the action bar exchange item share submitExchange.
		submit_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitExchange();
			}
			
		});
		
		msg_success_section = (LinearLayout) findViewById(R.id.msg_success_section);
		back_button_layout = (LinearLayout) findViewById(R.id.back_button_layout);
		exchange_setting_section = (LinearLayout) findViewById(R.id.exchange_setting_section);
		back_button = (TextView) findViewById(R.id.back_button);
		submit_button_layout = (LinearLayout) findViewById(R.id.submit_button_layout);
		
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
			
		});
		
		iVoucherSection = (LinearLayout) findViewById(R.id.iVoucherSection);
		iVoucher = (TextView) findViewById(R.id.iVoucher);
		
		ex_ipoints_label = (TextView) findViewById(R.id.ex_ipoints_label);
		
		try{
			// Values line up with postDataName in GetMemberPointExchangeInfo: name, type "2",
			// partnerId "0", cardId "0", platform.
			new GetMemberPointExchangeInfo().execute(HttpConfig.login_name_value ,"2" , "0", "0", HttpConfig.platform_value);
		}catch(Exception ex){
			setLog.Log("CardDetail", "error1", mActivity);
		}
		
		// A daemon timer whose first run is after 1000 ms and then every 500 ms; typing "15" then
		// "150" across two ticks sends two previews, and PreviewAction drops the reply for "15".
		timer = new Timer(true);
		
		timer.schedule(new timerTask(), 1000, 500);
	}
	
	private void submitExchange() {
		try{
			String ipvalue = et_ip_value.getText().toString();
			// Checks run in order: destination chosen, amount not empty, then the numeric range;
			// with a balance of 500, "600" is too large, "50" is below 100 and "150" reaches the
			// confirmation.
			if(curLpId == null || curLpId.length() <= 0) {
				Toast.makeText( mActivity, mActivity.getString(R.string.ex_please_select_lp), Toast.LENGTH_LONG).show();
			} else if(ipvalue == null || ipvalue.length() <= 0) {
				if(ipvalue.length() <= 0) {
					Toast.makeText( mActivity, mActivity.getString(R.string.msg_insert_point), Toast.LENGTH_LONG).show();
				}
			} else {
				// A non-numeric entry throws here, and the outer catch ends the method without any
				// message.
				Double value = Double.parseDouble(ipvalue);
				if(value > curIPoint) {
					Toast.makeText( mActivity, mActivity.getString(R.string.msg_value_too_large), Toast.LENGTH_LONG).show();
				} else if(value < 100){
					Toast.makeText( mActivity, mActivity.getString(R.string.msg_larger_than_100), Toast.LENGTH_LONG).show();	
				} else {
				
					// The template's _x_, _y_, _z_, _a_ and _b_ are replaced with the summary
					// names, the comma-formatted typed amount and the previewed destination
					// amount; _b_ is empty if no preview has arrived yet.
					SimpleDialog.confirm(
							mActivity.getString(R.string.alert),
							mActivity.getString(R.string.ex_ipoint_2_other_confirm).replace("_x_", tv_summary_partner_name.getText().toString())
							.replace("_y_", tv_summary_card_name.getText().toString())
							.replace("_z_", tv_summary_lp_name.getText().toString())
							.replace("_a_", SimpleString.commaFormat(et_ip_value.getText().toString()))
							.replace("_b_", tv_summary_exlpValue.getText().toString())
							, mActivity
							, mActivity.getString(R.string.yes)
							, mActivity.getString(R.string.no)
							, new Callable<Object>() {
                                public Object call() {
                                	// Runs only when the user picks yes; the spinner is closed by
                                	// ExchangeAction.
                                	dialog.showLoading("", getString(R.string.loading));
            						try{
            							
            							// The eleven values line up with ExchangeAction's
            							// postDataName; they differ from the timer's preview
            							// request only in the action value, "1" here and "0"
            							// there.
            							new ExchangeAction().execute(HttpConfig.login_name_value , "1", "2", "0", 
    											"0", "0", curInputIpValue + "", curCard.partnerId, curCard.cardId, curLpId, HttpConfig.platform_value);
            						}catch(Exception ex){
            							setLog.Log("CardDetail", "error1", mActivity);
            						}
                                    return null;
                                }
                            }
							, null);
				
				} 
			}
		}catch(Exception ex){}

	}
	
	/**
	 * Builds a fresh dialog on each call with one row per loyalty point of every card; a card with
	 * 2 points followed by a card with 1 gives 3 rows, with the card heading shown on rows 1 and 3
	 * only.
	 */
	private void showDstSelectedDialog(){
		
		View dialogView = getLayoutInflater().inflate(R.layout.dst_select_box, null);
		
		LinearLayout main_view = (LinearLayout) dialogView.findViewById(R.id.main_view);
		
		for(int i = 0; i < cardList.size(); i++) {
			Card thisCard = cardList.get(i);
			for(int j = 0; j < thisCard.loyaltyPointsList.size(); j++) {
				LoyaltyPoints thisLp = thisCard.loyaltyPointsList.get(j);
				
				View item_view = getLayoutInflater().inflate(R.layout.dst_select_box_item, null);
				LinearLayout heading = (LinearLayout) item_view.findViewById(R.id.heading);

				TextView card_name = (TextView) item_view.findViewById(R.id.card_name);
				card_name.setText(thisCard.getCardName() + " (" +thisCard.getPartnerName() + ")");
				
				TextView lp_name = (TextView) item_view.findViewById(R.id.lp_name);
				lp_name.setText(thisLp.getLpName());
				if(j > 0){
					heading.setVisibility(View.GONE);
				}
				
				lp_name.setOnClickListener(dstItemOnClick(thisCard,thisLp));
				
				main_view.addView(item_view);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(dialogView);
		dstSelectBox = builder.create();
		dstSelectBox.show();
	}

	
	/**
	 * Returns a listener bound to one card and point pair; a click dismisses the picker, clears
	 * any earlier preview and makes that pair the current destination.
	 */
	private View.OnClickListener dstItemOnClick(final Card card, final LoyaltyPoints lp) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					dstSelectBox.dismiss();
					tv_lp_value.setText("");
					from_original_balance.setText("");
					tv_summary_toipoints.setText("");
					tv_summary_newipoints.setText("");
					tv_summary_exlpValue.setText("");
					tv_summary_newlpValue.setText("");
					// Clearing the field fires the TextWatcher, which forgets the last value sent,
					// so the same amount typed for the new destination is previewed.
					et_ip_value.setText("");
					
					curCard = card;
					
					tv_summary_partner_name.setText(card.getPartnerName());
					tv_summary_card_name.setText(card.getCardName());

					// The point balance arrives as a string and is parsed here; a value that does
					// not parse throws into the empty catch, and the steps below it are skipped.
					curLpValue = Double.parseDouble(lp.balance);
					curLpBalance = Double.parseDouble(lp.balance);
					// A non-empty curLpId is what both the timer and submitExchange test to know a
					// destination has been chosen.
					curLpId = lp.lpId;
					
					tv_card_name.setText(lp.getLpName());
					from_original_balance.setText(SimpleString.commaFormat(lp.balance, false));
					tv_lp_value.setText("");
					curRatio2 = lp.ratio;
					tv_Ratio1.setText(lp.srcRate);
					// Replacing "--" in tv_Ratio2 is what lets the TextWatcher start tracking
					// input.
					tv_Ratio2.setText(lp.dstRate);
					
					tv_summary_lp_name.setText(lp.getLpName());
					
					tv_summary_exlpValue.setText("");
					tv_summary_newlpValue.setText("");
					
					et_ip_value.setText("");
					
				}catch(Exception ex){
					
				}
			}
		};
	}	
	
	private View.OnClickListener selectCardOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDstSelectedDialog();
			}
			
		};
	}
	
	private View.OnClickListener selectLpOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDstSelectedDialog();
			}
			
		};
	}

	/**
	 * Returns the point names of the card at cardIndex in list order; an index outside cardList
	 * throws.
	 */
	private String[] getLpItems(int cardIndex) {
		ArrayList<LoyaltyPoints> lpList = cardList.get(cardIndex).loyaltyPointsList;
		String[] list = new String[lpList.size()];
		for(int i = 0; i < lpList.size(); i ++) {
			list[i] = lpList.get(i).getLpName();
		}
		return list;
	}
	
	// Polls the input and requests a preview whenever it has changed
	public class timerTask extends TimerTask {

		/**
		 * Runs on the timer thread. It marks the value as sent before starting the request, so
		 * each distinct value is sent once. Until a destination is chosen, the change stays
		 * pending.
		 */
		@Override
		public void run() {
			boolean changed = !curInputIpValue.equals(previousInputIpValue) ? true : false;
			boolean lpSelected = curLpId != null && curLpId.length() > 0 ? true : false;
			if(changed && lpSelected) {
				previousInputIpValue = curInputIpValue;
				try{
					new PreviewAction(curInputIpValue).execute(HttpConfig.login_name_value , "0", "2", "0", 
							"0", "0", curInputIpValue + "", curCard.partnerId, curCard.cardId, curLpId, HttpConfig.platform_value);
				}catch(Exception ex){
					setLog.Log("CardDetail", "error1", mActivity);
				}
			}

		}

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling, so no preview requests are started after the activity is gone.
        timer.cancel();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ipoint_exchange2_other, menu);
		
		menu_submitButton = menu.findItem(R.id.exchangeButton);

		closeButton = menu.findItem(R.id.closeButton);
		// Close is hidden until ExchangeAction reports success, when it replaces the exchange
		// item.
		closeButton.setVisible(false);

		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_ipoint_exchange2_other);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and close both just finish the activity; unknown items go to the default handling
		// and are not marked handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.exchangeButton:
			submitExchange();
			break;
		
		case R.id.closeButton:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public class PreviewAction extends AsyncTask<String, Void, JSONObject> {
		
		String partnerId, cardId;
		String curIpValueString;
		/**
		 * Records the input value this request was made for, so onPostExecute can tell whether the
		 * reply is still current.
		 */
		public PreviewAction(String curLpValueString) {
			this.curIpValueString = curLpValueString;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			// Names and params are paired by position, so callers must pass exactly these eleven
			// values in this order; the reply object is read from the key built from the action
			// name plus HttpConfig.Result, and any failure yields null.
			String[] postDataName = {"name", "action", "type", "srcPartnerId", "srcCardId", "srcPointId", "srcAmount", "dstPartnerId", "dstCardId", "dstPointId", "platform" };
			String[] postDataValue = params;
			partnerId = params[1]; cardId = params[2];
			JSONObject result;
			try {
				result = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeAction).getJSONObject(HttpConfig.iMemberPointExchangeAction + HttpConfig.Result);
			} catch (Exception e) {
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				result = null;
			}
			return result;
		}
		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// ignore responses for an input that has since changed
			if(curIpValueString.equals(curInputIpValue)){
				try{
					// With a balance of 1000, srcAmount 150, dstAmount 30 and a point balance of
					// 200, the summary shows -150, a new iPoint balance of 850, 30 exchanged and a
					// new point balance of 230.
					if(result.getBoolean("result")) {
						tv_Ratio1.setText(result.getString("srcRate"));
						tv_Ratio2.setText(result.getString("dstRate"));
						// The field is checked again because the user may have cleared it while
						// the request was in flight.
						if(et_ip_value.getText().toString().length() > 0) {
							double ip_value = Double.parseDouble(result.getString("srcAmount"));
							tv_lp_value.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							curIpValue = result.getString("dstAmount");
							double lpValue = Double.parseDouble(curIpValue);
							tv_lp_value.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							tv_summary_toipoints.setText(SimpleString.commaFormat("-" + ip_value, false));
							tv_summary_newipoints.setText(SimpleString.commaFormat((curIPoint.doubleValue() - ip_value) + "", false));
							tv_summary_exlpValue.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							tv_summary_newlpValue.setText(SimpleString.commaFormat((curLpBalance.doubleValue() + lpValue) + "", false));
							
						}else{
							tv_lp_value.setText("");
							tv_summary_toipoints.setText("");
							tv_summary_newipoints.setText("");
							tv_summary_exlpValue.setText("");
							tv_summary_newlpValue.setText("");
						}
					}
				}catch(Exception ex){
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}
		
	}
	
	public class ExchangeAction extends AsyncTask<String, Void, JSONObject> {
		
		/**
		 * Separates a failed request, which shows a toast, from a reply whose result is false,
		 * which shows the server's message.
		 */
		boolean network_error = false;
		String partnerId, cardId;
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = {"name", "action", "type", "srcPartnerId", "srcCardId", "srcPointId", "srcAmount", "dstPartnerId", "dstCardId", "dstPointId", "platform" };
			String[] postDataValue = params;
			partnerId = params[1]; cardId = params[2];
			JSONObject result;
			try {
				result = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeAction).getJSONObject(HttpConfig.iMemberPointExchangeAction + HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				result = null;
			}
			return result;
		}
		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The spinner opened by the confirm callback is closed first, whatever the outcome.
			dialog.dismissLoading();
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}else{
				try{
					// On success it fills the same summary as a preview, then hides the keyboard,
					// replaces the setting section with the success section and voucher number,
					// and scrolls back to the top.
					if(result.getBoolean("result")) {
						if(et_ip_value.getText().toString().length() > 0) {
							menu_submitButton.setVisible(false);
							closeButton.setVisible(true);
							double ip_value = Double.parseDouble(result.getString("srcAmount"));
							tv_lp_value.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							curIpValue = result.getString("dstAmount");
							double lpValue = Double.parseDouble(curIpValue);
							tv_lp_value.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							tv_summary_toipoints.setText(SimpleString.commaFormat("-" + ip_value, false));
							tv_summary_newipoints.setText(SimpleString.commaFormat((curIPoint.doubleValue() - ip_value) + "", false));
							tv_summary_exlpValue.setText(SimpleString.commaFormat(result.getString("dstAmount") + "", false));
							tv_summary_newlpValue.setText(SimpleString.commaFormat((curLpBalance.doubleValue() + lpValue) + "", false));
							
							ex_ipoints_label.setText(mActivity.getString(R.string.ex_ipoints_2));
							
						}else{
							tv_lp_value.setText("");
							tv_summary_toipoints.setText("");
							tv_summary_newipoints.setText("");
							tv_summary_exlpValue.setText("");
							tv_summary_newlpValue.setText("");
						}
						
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_ip_value.getWindowToken(), 0);
						
						exchange_setting_section.setVisibility(View.GONE);
						msg_success_section.setVisibility(View.VISIBLE);
						submit_button_layout.setVisibility(View.GONE);
						iVoucher.setText(result.getString("iVoucherNum"));
						mainScrollView.fullScroll(ScrollView.FOCUS_UP);
			    		mainScrollView.smoothScrollTo(0, 0);
					}else{
						// When UserInfo.COUNTRY equals "CHN" the errorMsg field is shown; for any
						// other value errorMsg_zh is shown.
						String errorMsg = UserInfo.COUNTRY.equals("CHN") ? result.getString("errorMsg") : result.getString("errorMsg_zh");
						SimpleDialog.alert(mActivity.getString(R.string.alert), errorMsg, mActivity.getString(R.string.confirm), mActivity);
					}
				}catch(Exception ex){
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}
		
	}
	
	public class GetMemberPointExchangeInfo extends AsyncTask<String, Void, JSONObject> {
		
		/**
		 * Set only when the request throws; the activity then closes because there is nothing to
		 * exchange into.
		 */
		boolean network_error = false;
		String partnerId, cardId;
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = {"name", "type", "partnerId", "cardId", "platform" };
			String[] postDataValue = params;
			partnerId = params[1]; cardId = params[2];
			JSONObject result;
			try {
				result = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeInfo).getJSONObject(HttpConfig.iMemberPointExchangeInfo + HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				result = null;
			}
			return result;
		}
		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismissLoading();
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}else{
				try{
					// This balance is both the limit in submitExchange and the base the summaries
					// subtract from.
					curIPoint = result.getDouble("iPointBalance");
					tv_ip_balance_value.setText(SimpleString.commaFormat(curIPoint+"", false));
					tv_summary_ipoints.setText(SimpleString.commaFormat(curIPoint+"", false));
					
					JSONArray cards = result.getJSONArray("cards");
					// cardItems keeps one display name per card, in the same order as cardList.
					cardItems = new String[cards.length()];
					for (int i = 0; i < cards.length(); i++){
						JSONObject jCard = cards.getJSONObject(i);
						Card thisCard = new Card(jCard.getString("partnerId"), jCard.getString("cardId"), jCard.getString("partnerName")
								, jCard.getString("partnerName_zh"), jCard.getString("partnerName_en")
								, jCard.getString("cardName"), jCard.getString("cardName_zh"), jCard.getString("cardName_en"));
						cardItems[i] = thisCard.getCardName();
						ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
						JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
						for(int j = 0; j < loyaltyPoints.length(); j ++) {
							JSONObject jlp = loyaltyPoints.getJSONObject(j);
							LoyaltyPoints lp = new LoyaltyPoints(jlp.getString("lpId"), jlp.getString("lpName"), jlp.getString("lpName_zh"), jlp.getString("lpName_en")
									, jlp.getString("balance"), jlp.getDouble("ratio"), jlp.getString("srcRate"), jlp.getString("dstRate"));
							lpList.add(lp);
						}
						thisCard.loyaltyPointsList = lpList;
						cardList.add(thisCard);
					}
					
					// With no cards the user sees an alert and the activity finishes on confirm;
					// otherwise the picker opens at once so a destination is chosen before any
					// input counts.
					if(cardList.size() <= 0 ) {
						SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.no_lp), mActivity.getString(R.string.confirm), mActivity
								, new Callable<Object>() {
                            public Object call() {
                            	mActivity.finish();
                            	return null;
                            }
                        });
					} else{
						showDstSelectedDialog();
					}

				}catch(Exception ex){
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}
		
	}

}
