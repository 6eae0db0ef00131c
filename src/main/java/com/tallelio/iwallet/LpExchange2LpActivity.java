/*
 * Shows one loyalty-point exchange between a source and a destination point type, both taken from
 * the launching intent, and sends it to the server. onCreate fills the form and summary, starts
 * GetRatio for the rates, and starts a timer that sends a PreviewAction each time the typed amount
 * changes; the preview reply fills the destination amount and both new balances. submitExchange
 * checks the amount, asks for confirmation and runs ExchangeAction, whose success hides the form
 * and shows the result. The text watcher and the timer share curInputLpValue and
 * previousInputLpValue, and every computed balance starts from curLp1Balance and curLp2Balance.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Every network call here is an AsyncTask inner class whose onPostExecute writes back into the
 * fields below, so the views must be bound in onCreate before any task can finish.
 */
public class LpExchange2LpActivity extends Activity {
	
	/**
	 * Kept so anonymous listeners, callables and inner tasks can reach this activity as their
	 * Context and close it with finish.
	 */
	Activity mActivity;
	SimpleDialog dialog;
	AlertDialog dstSelectBox;
	/**
	 * Daemon timer that polls the typed amount for previews; onDestroy cancels it.
	 */
	Timer timer;
	/**
	 * Balances read from the intent; submitExchange compares the typed amount with
	 * selectedLp1Balance, not with curLp1Balance.
	 */
	double selectedLp1Balance, selectedLp2Balance;
	String selectedLp1Id, selectedLp2Id;
	String selectedLp1LpId, selectedLp1CardId, selectedLp1PartnerId;
	String selectedLp2LpId, selectedLp2CardId, selectedLp2PartnerId;
	String selectedLp1LpName, selectedLp1PartnerName, selectedLp1CardName;
	String selectedLp2LpName, selectedLp2PartnerName, selectedLp2CardName;
	/**
	 * card1 is assigned only by GetMemberPointExchangeInfo1; curCard2 is set when a destination
	 * row is tapped and cleared when the source point type changes.
	 */
	Card card1, curCard2;
	String[] cardItems2;
	String[] lpItems1;
	String[] lpItemsValue1;
	String[] lpItems2;
	String[] lpItemsValue2;
	ArrayList<Card> cardList2;
	/**
	 * Both are set true in onCreate; dismissLoading closes the loading dialog only when both are
	 * false.
	 */
	boolean isLoading1, isLoading2;
	/**
	 * The text watcher writes curInputLpValue on the UI thread and timerTask reads it on the timer
	 * thread; previousInputLpValue is the last amount sent for preview, so each distinct amount is
	 * requested once.
	 */
	String curInputLpValue, previousInputLpValue;
	int timerCounter;
	/**
	 * Null until onCreateOptionsMenu runs; ExchangeAction hides the first and shows the second
	 * after a successful exchange.
	 */
	MenuItem menu_submitButton, closeButton;
	
	ScrollView mainScrollView;
	TextView tv_card_name_1, tv_lp_name_1, tv_Ratio1, tv_Ratio2, tv_lp_balance_value_1;
	TextView tv_card_name_2, tv_lp_name_2, tv_lp_value_2;
	TextView tv_summary_card_name_1, tv_summary_partner_name_1, tv_summary_lp_name_1, tv_summary_exlpValue_1, tv_summary_newlpValue_1, tv_summary_orilpValue_1;
	TextView tv_summary_partner_name_2, tv_summary_card_name_2, tv_summary_lp_name_2, tv_summary_exlpValue_2, tv_summary_newlpValue_2, tv_summary_orilpValue_2; 
	TextView submit_button, back_button;
	EditText et_lp_value_1;
	LinearLayout msg_success_section, back_button_layout, submit_button_layout, exchange_setting_section;
	TextView ex_from_original_balance_lp1, ex_from_original_balance_lp2;
	
	/**
	 * Copies of the source card and partner ids; GetRatio and GetMemberPointExchangeInfo2 requests
	 * built inside listeners read these fields rather than the selectedLp1 ones.
	 */
	String cardId;
	String curLp2Id;
	String partnerId;
	String curLpId;
	/**
	 * String forms of the last computed exchange amounts and resulting balances, written by the
	 * preview and exchange replies and cleared when the amount field empties.
	 */
	String text_lpValue1;
	String text_lpValue2;
	String text_newlpValue1;
	String text_newlpValue2;
	double curLp1Balance, curLp2Balance;
	/**
	 * Ratio from the last GetRatio reply; reset to 0.0 when a new source point type is picked.
	 */
	Double curRatio2;
	/**
	 * True until the first GetMemberPointExchangeInfo2 reply, which uses it to open the source
	 * picker instead of the destination picker.
	 */
	boolean beginning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lp_exchange2_lp);
		mActivity = this;
		dialog = new SimpleDialog(this);
		
		Intent i = getIntent();
		// The intent must carry extras, because every field below is read from them; getString
		// yields null and getDouble yields 0.0 for a missing key.
		Bundle extras = i.getExtras();
		
		cardId 							= extras.getString("selectedLp1CardId");
		partnerId 						= extras.getString("selectedLp1PartnerId");
		selectedLp1Id 					= extras.getString("selectedLp1Id");
		selectedLp1PartnerId 			= extras.getString("selectedLp1PartnerId");
		selectedLp1PartnerName 			= extras.getString("selectedLp1PartnerName");
		selectedLp1CardId 				= extras.getString("selectedLp1CardId");
		selectedLp1CardName 			= extras.getString("selectedLp1CardName");
		selectedLp1LpId 				= extras.getString("selectedLp1LpId");
		selectedLp1LpName 				= extras.getString("selectedLp1LpName");
		selectedLp1Balance 				= extras.getDouble("selectedLp1Balance");
		selectedLp2Id 	  				= extras.getString("selectedLp2Id");
		selectedLp2PartnerId 		 	= extras.getString("selectedLp2PartnerId");
		selectedLp2PartnerName 			= extras.getString("selectedLp2PartnerName");
		selectedLp2CardId 				= extras.getString("selectedLp2CardId");
		selectedLp2CardName 			= extras.getString("selectedLp2CardName");
		selectedLp2LpId 				= extras.getString("selectedLp2LpId");
		selectedLp2LpName 				= extras.getString("selectedLp2LpName");
		selectedLp2Balance 				= extras.getDouble("selectedLp2Balance");
		// Starts empty, so a destination picker built before any reply lists no rows.
		cardList2						= new ArrayList<Card>();
		// Empty strings rather than null let the equals checks in the timer and the watcher run
		// before anything is typed.
		beginning = true;
		curInputLpValue = "";
		previousInputLpValue = "";
		
		mainScrollView 					= (ScrollView) findViewById(R.id.mainScrollView);
		
		tv_card_name_1 					= (TextView) findViewById(R.id.tv_card_name_1);
		// Tapping either source label closes this screen, as the listener only calls finish.
		tv_card_name_1.setOnClickListener(selectLp1OnClickListener());
		
		tv_lp_name_1 					= (TextView) findViewById(R.id.tv_lp_name_1);
		tv_lp_name_1.setOnClickListener(selectLp1OnClickListener());
			
		et_lp_value_1 					= (EditText) findViewById(R.id.et_lp_value_1);
		// Only clears figures here; non-empty amounts are priced by timerTask, not by this
		// watcher.
		et_lp_value_1.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Reads the field itself, so it sees the same text as the Editable passed in.
				curInputLpValue = et_lp_value_1.getText().toString();
				// A cleared field forgets the last amount sent, so the same amount typed again is
				// priced anew.
				if(curInputLpValue.length() == 0)
					previousInputLpValue = "";
				// "--" in the destination rate marks that no ratio is loaded; in that state every
				// edit blanks the computed fields, while with a ratio shown they are blanked only
				// when the field becomes empty.
				if(!tv_Ratio2.getText().toString().equals("--")){
					try{
						if(et_lp_value_1.getText().toString().length() <= 0){
							text_lpValue1 = "";
							text_lpValue2 = "";
							text_newlpValue1 = "";
							text_newlpValue2 = "";
							
							tv_lp_value_2.setText("");
							tv_summary_exlpValue_1.setText("");
							tv_summary_newlpValue_1.setText("");
							
							tv_summary_exlpValue_2.setText("");
							tv_summary_newlpValue_2.setText("");
						}
					}catch(Exception e){
						
					}
				}else{
					
					tv_lp_value_2.setText("");
					tv_summary_exlpValue_1.setText("");
					tv_summary_newlpValue_1.setText("");
					
					tv_summary_exlpValue_2.setText("");
					tv_summary_newlpValue_2.setText("");
				}	
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		// The summary rows below pair the original balance, the exchanged amount and the new
		// balance for each side.
		tv_lp_balance_value_1 			= (TextView) findViewById(R.id.tv_lp_balance_value_1);
		
		tv_Ratio1 						= (TextView) findViewById(R.id.tv_Ratio1);
		tv_Ratio2 						= (TextView) findViewById(R.id.tv_Ratio2);
		
		tv_card_name_2 					= (TextView) findViewById(R.id.tv_card_name_2);
		tv_card_name_2.setOnClickListener(selectCard2OnClickListener());
		
		tv_lp_name_2 					= (TextView) findViewById(R.id.tv_lp_name_2);
		tv_lp_name_2.setOnClickListener(selectLp2OnClickListener());
		
		tv_lp_value_2 					= (TextView) findViewById(R.id.tv_lp_value_2);
		
		//initialise summary table
		//Card 1
		tv_summary_partner_name_1 		= (TextView) findViewById(R.id.tv_summary_partner_name_1);
		tv_summary_card_name_1 			= (TextView) findViewById(R.id.tv_summary_card_name_1);
		tv_summary_lp_name_1 			= (TextView) findViewById(R.id.tv_summary_lp_name_1);
		tv_summary_exlpValue_1 			= (TextView) findViewById(R.id.tv_summary_exlpValue_1);
		tv_summary_newlpValue_1 		= (TextView) findViewById(R.id.tv_summary_newlpValue_1);
		//Card 2
		tv_summary_partner_name_2 		= (TextView) findViewById(R.id.tv_summary_partner_name_2);
		tv_summary_card_name_2 			= (TextView) findViewById(R.id.tv_summary_card_name_2);
        tv_summary_lp_name_2 			= (TextView) findViewById(R.id.tv_summary_lp_name_2);
        tv_summary_exlpValue_2 			= (TextView) findViewById(R.id.tv_summary_exlpValue_2);
        tv_summary_newlpValue_2 		= (TextView) findViewById(R.id.tv_summary_newlpValue_2);
        tv_summary_orilpValue_1 		= (TextView) findViewById(R.id.tv_summary_orilpValue_1);
        tv_summary_orilpValue_2 		= (TextView) findViewById(R.id.tv_summary_orilpValue_2);
        //Submit Button
        submit_button 					= (TextView) findViewById(R.id.submit_button);
        submit_button.setOnClickListener(submitOnClick());
        msg_success_section 			= (LinearLayout) findViewById(R.id.msg_success_section);
        back_button_layout 				= (LinearLayout) findViewById(R.id.back_button_layout);
        exchange_setting_section 		= (LinearLayout) findViewById(R.id.exchange_setting_section);
        back_button 					= (TextView) findViewById(R.id.back_button);
        submit_button_layout 			= (LinearLayout) findViewById(R.id.submit_button_layout);
        
        // The back button shown in the success section closes the screen.
        back_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mActivity.finish();
			}        	
        });
        
        ex_from_original_balance_lp1 	= (TextView) findViewById(R.id.ex_from_original_balance_lp1);
        ex_from_original_balance_lp2 	= (TextView) findViewById(R.id.ex_from_original_balance_lp2);
        
        // Both headline labels show the point-type names, not the card names.
        tv_card_name_1.setText(selectedLp1LpName);
		// The balance double goes through string concatenation first, so 1500.0 reaches
		// commaFormat as "1500.0".
		tv_lp_balance_value_1.setText(SimpleString.commaFormat(selectedLp1Balance+"", false));
		tv_card_name_2.setText(selectedLp2LpName);
        
		tv_summary_partner_name_1.setText(selectedLp1PartnerName);
		tv_summary_card_name_1.setText(selectedLp1CardName);
		tv_summary_lp_name_1.setText(selectedLp1LpName);
		tv_summary_orilpValue_1.setText(SimpleString.commaFormat(selectedLp1Balance+"", false));
        tv_summary_exlpValue_1.setText("");
        tv_summary_newlpValue_1.setText("");
        
        // Starting balance for the post-exchange figures; later selections of a source point type
        // overwrite it.
        curLp1Balance = selectedLp1Balance;
        
        tv_summary_partner_name_2.setText(selectedLp2PartnerName);
        tv_summary_card_name_2.setText(selectedLp2CardName);
        tv_summary_lp_name_2.setText(selectedLp2LpName);
        tv_summary_orilpValue_2.setText(SimpleString.commaFormat(selectedLp2Balance+"", false));
        tv_summary_exlpValue_2.setText("");
        tv_summary_newlpValue_2.setText("");
        
        // Starting destination balance; replaced when a destination row is tapped.
        curLp2Balance = selectedLp2Balance;
        
		//show loading
        dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		isLoading1 = true;
		isLoading2 = true;
		
        try {
        	// The values line up by position with GetRatio's field names: action "0", type "3",
        	// source ids, srcAmount "1", destination ids. Only the ratio and the two rates are
        	// read from the reply, so the fixed amount of one does not reach the screen.
        	new GetRatio().execute(new String[] { HttpConfig.login_name_value, "0", "3",partnerId,cardId,selectedLp1LpId,"1",selectedLp2PartnerId,selectedLp2CardId,selectedLp2LpId, HttpConfig.platform_value });
		}catch(Exception e) {
			setLog.Log("CardDetail","error1",mActivity);
		}
		
        timerCounter = 0;
        timer = new Timer(true);
        
        // First run after 1000 ms, then every 500 ms; typing "250" is previewed within about half
        // a second of the last keystroke.
        timer.schedule(new timerTask(), 1000, 500);
	}

	/**
	 * Validates the typed amount in order: empty, then above the intent balance, then below 100,
	 * and only then asks for confirmation. With a balance of 5000, "6000" gets an alert, "50" a
	 * toast and "1000" the confirm dialog.
	 */
	private void submitExchange() {
		try{
			String lp1_value = et_lp_value_1.getText().toString();
			Log.i("LLLLLLLLLLLLLL","1");
			if(lp1_value.length() > 0){
				Log.i("LLLLLLLLLLLLLL","2");
				// Text that is not a number throws here, and the outer catch drops the tap with no
				// message.
				Double value = Double.parseDouble(lp1_value);
				if(value > selectedLp1Balance){
					SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.msg_value_too_large), mActivity.getString(R.string.confirm), mActivity);
				}else if(value < 100){
					Toast.makeText(mActivity, mActivity.getString(R.string.msg_larger_than_100), Toast.LENGTH_LONG).show();
				}else{
					// Fills the confirmation template from the summary labels; _b_ takes the
					// previewed destination amount, which is blank if no preview reply has arrived
					// yet.
					String error_message = mActivity.getString(R.string.ex_lp_2_lp_confirm);
					error_message = error_message.replace("_x_", tv_summary_partner_name_1.getText().toString());
					error_message = error_message.replace("_y_", tv_summary_card_name_1.getText().toString());
					error_message = error_message.replace("_z_", tv_summary_lp_name_1.getText().toString());
					error_message = error_message.replace("_a_", SimpleString.commaFormat(et_lp_value_1.getText().toString()));
					error_message = error_message.replace("_h_", tv_summary_partner_name_2.getText().toString());
					error_message = error_message.replace("_i_", tv_summary_card_name_2.getText().toString());
					error_message = error_message.replace("_j_", tv_summary_lp_name_2.getText().toString());
					error_message = error_message.replace("_b_", tv_lp_value_2.getText().toString());
					
					// The callable runs only on the yes choice and rereads the amount field at
					// that moment.
					SimpleDialog.confirm(mActivity.getString(R.string.alert), error_message, mActivity, mActivity.getString(R.string.yes), mActivity.getString(R.string.no), new Callable<Object>(){
						public Object call() {
							dialog.showLoading("", getString(R.string.loading));
							try {
								// Same field order as GetRatio but with action "1" and the typed
								// amount, using the intent's source ids.
								new ExchangeAction().execute(new String[] { HttpConfig.login_name_value, "1", "3", selectedLp1PartnerId,selectedLp1CardId,selectedLp1LpId,et_lp_value_1.getText().toString(),selectedLp2PartnerId,selectedLp2CardId,selectedLp2LpId, HttpConfig.platform_value });
							}catch(Exception e) {
								setLog.Log("CardDetail","error1",mActivity);
							}
							return null;
						}
					},null);	
				}
			}else if(lp1_value.length() <= 0){
				Toast.makeText(mActivity, mActivity.getString(R.string.msg_insert_point), Toast.LENGTH_LONG).show();
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The on-screen button and the exchange menu item both end in submitExchange, so validation is
	 * the same for both.
	 */
	private OnClickListener submitOnClick() {
		return new OnClickListener() {
			public void onClick(View v){
				submitExchange();
			}
		};
	}
	
	private View.OnClickListener selectLp1OnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.finish();
			}
		};
	}
	
	/**
	 * Builds the source point-type picker from card1 and, on a choice, sets it as the source,
	 * clears every destination field and requests the destinations for the new source. Reached
	 * from GetMemberPointExchangeInfo2 only while beginning is still true.
	 */
	private void showSrcSelectedDialog(){
		try {
			// Names and ids come from parallel arrays, so index i of each describes the same point
			// type.
			lpItems1 = getLpItems1();
			lpItemsValue1 = getLpItemsValue1();
			// An empty list opens no picker and leaves the screen as it is.
			if(lpItems1!=null && lpItems1.length > 0) {
				dialog.selectBox(mActivity.getString(R.string.ex_select_lp), lpItems1, lpItemsValue1, mActivity, new Callable<Object>(){
					public Object call () {
						String itemName = dialog.getSelectedItemName();
						String itemValue = dialog.getSelectedItemValue();
						
						curLpId = itemValue;
						et_lp_value_1.setText("");
						
						// A balance string that is not a number throws here, the outer callable
						// fails and the request at the end is not sent.
						curLp1Balance = Double.parseDouble(card1.getLpById(curLpId).balance);
						
						tv_lp_balance_value_1.setText(card1.getLpById(itemValue).balance);
						tv_card_name_1.setText(itemName);
						
						tv_summary_lp_name_1.setText(itemName);
						tv_summary_orilpValue_1.setText(SimpleString.commaFormat(card1.getLpById(curLpId).balance, false));
						tv_summary_exlpValue_1.setText("");
						tv_summary_newlpValue_1.setText("");
						
						// The old destination may not fit the new source, so it is dropped and the
						// rate label goes back to "--", which blanks the computed fields in the
						// text watcher.
						curCard2 		= null;
						curLp2Id 		= null;
						curLp2Balance 	= 0;
						et_lp_value_1.setText("");
						tv_card_name_2.setText(mActivity.getString(R.string.selectCard));
						tv_Ratio2.setText("--");
						curRatio2 		= 0.0;

						tv_summary_orilpValue_2.setText("");
						tv_summary_partner_name_2.setText("");
						tv_summary_card_name_2.setText("");
						tv_summary_lp_name_2.setText("");
						tv_summary_exlpValue_2.setText("");
						tv_summary_newlpValue_2.setText("");
						
						// beginning is cleared before this picker opens, so by the time a choice
						// is made the loading dialog is shown.
						if(!beginning){
							dialog.showLoading("", mActivity.getString(R.string.loading));
						}
						try {
							new GetMemberPointExchangeInfo2().execute(new String[] { HttpConfig.login_name_value, partnerId, cardId, curLpId, HttpConfig.platform_value });
						}catch(Exception e) {
							setLog.Log("CardDetail","error1",mActivity);
						}
						return null;
					}
				});
			}
		}catch(Exception e) {}
	}

	/**
	 * Both destination labels close the screen when tapped, since the listeners only call finish.
	 */
	private View.OnClickListener selectCard2OnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.finish();
			}
		};
	}
	
	private View.OnClickListener selectLp2OnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.finish();
			}
		};
	}
	
	/**
	 * Lists one row per point type of every card in cardList2, in list order. The card heading
	 * shows only on a card's first row, so a card with three point types gives three rows with one
	 * heading.
	 */
	private void showDstSelectedDialog(){
		View view = getLayoutInflater().inflate(R.layout.dst_select_box, null);
		LinearLayout main_view = (LinearLayout) view.findViewById(R.id.main_view);

		for(int i = 0; i < cardList2.size(); i++){
			Card thisCard = cardList2.get(i);
			for(int j = 0; j < thisCard.loyaltyPointsList.size(); j++){
				LoyaltyPoints thisLp = thisCard.loyaltyPointsList.get(j);
				View item_view = getLayoutInflater().inflate(R.layout.dst_select_box_item, null);
				
				LinearLayout heading = (LinearLayout) item_view.findViewById(R.id.heading);
				TextView card_name = (TextView) item_view.findViewById(R.id.card_name);
				card_name.setText(thisCard.getCardName()+"("+thisCard.getPartnerName() + ")");
				TextView lp_name = (TextView) item_view.findViewById(R.id.lp_name);
				lp_name.setText(thisLp.getLpName());
				if(j>0){
					heading.setVisibility(View.GONE);
				}
				// Each row's listener captures its own card and point type, so the tap needs no
				// lookup.
				lp_name.setOnClickListener(dstItemOnClick(thisCard,thisLp));
				main_view.addView(item_view);
			}
		}
		// Stored in a field so dstItemOnClick can dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(view);
		dstSelectBox = builder.create();
		dstSelectBox.show();
	}
	

	/**
	 * Makes the tapped card and point type the destination: it clears the amount, refreshes the
	 * destination summary with the new balance and asks GetRatio for the rates of the new pair.
	 */
	private OnClickListener dstItemOnClick(final Card card, final LoyaltyPoints lp) {
		return new OnClickListener() {
			public void onClick(View v){
				try {
					dstSelectBox.dismiss();
					
					curCard2 = card;
					
					et_lp_value_1.setText("");
					tv_summary_partner_name_2.setText(card.getPartnerName());
					tv_summary_card_name_2.setText(card.getCardName());
					
					curLp2Id = lp.lpId;
					// A non-numeric balance throws here, and the catch skips the remaining label
					// updates and the rate request.
					curLp2Balance = Double.parseDouble(lp.balance);
					tv_card_name_2.setText(lp.getLpName());
					tv_summary_lp_name_2.setText(lp.getLpName());
					tv_summary_exlpValue_2.setText("");
					tv_summary_newlpValue_2.setText("");
					tv_summary_orilpValue_2.setText(SimpleString.commaFormat(lp.balance, false));
					
					dialog.showLoading("", getString(R.string.loading));
					try {
						// Pairs the current source (partnerId, cardId, curLpId) with the new
						// destination; the request matches onCreate's apart from the ids.
						new GetRatio().execute(new String[] { HttpConfig.login_name_value, "0", "3",partnerId,cardId,curLpId,"1",curCard2.partnerId,curCard2.cardId,curLp2Id, HttpConfig.platform_value });
					}catch(Exception e) {
						setLog.Log("CardDetail","error1",mActivity);
					}
					
				}catch(Exception e) {}
			}
		};
	}
	
	/**
	 * In either branch the result is every point-type name of card1 in list order;
	 * getLpItemsValue1 returns the ids in the same order.
	 */
	private String[] getLpItems1() {
		String[] list;
		
		if(curCard2==null || curLp2Id == null) {
			list= new String[card1.loyaltyPointsList.size()];
			for(int i=0;i<card1.loyaltyPointsList.size();i++) {
				list[i] = card1.loyaltyPointsList.get(i).getLpName();
			}
			return list;
		}
		else {
			ArrayList<LoyaltyPoints> lpList 	= card1.loyaltyPointsList;
			
			list = new String[lpList.size()];
			int itemIndex						= 0;
	
			for(int i=0;i<lpList.size();i++) {
				list[itemIndex]					= lpList.get(i).getLpName();
				itemIndex++;
			}
			return list;
		}
	}
	
	/**
	 * Ids in the same order as getLpItems1, so a picked name maps to the id at the same index.
	 */
	private String[] getLpItemsValue1() {
		String[] list;
		
		if(curCard2==null || curLp2Id == null) {
			list= new String[card1.loyaltyPointsList.size()];
			for(int i=0;i<card1.loyaltyPointsList.size();i++) {
				list[i] = card1.loyaltyPointsList.get(i).lpId;
			}
			return list;
		}
		else {
			ArrayList<LoyaltyPoints> lpList 	= card1.loyaltyPointsList;
			
			list = new String[lpList.size()];
			int itemIndex						= 0;
	
			for(int i=0;i<lpList.size();i++) {
				list[itemIndex]					= lpList.get(i).lpId;
				itemIndex++;
			}
			return list;
		}
	}
	
	/**
	 * Lists destination point-type names, leaving out the current source when card2 is the same
	 * partner and card as card1. With point types A, B and C on that card and curLpId B, the
	 * result is A and C; the shorter array fits only when curLpId appears exactly once in the
	 * list.
	 */
	private String[] getLpItems2(Card card2) {
		String[] list;
		ArrayList<LoyaltyPoints> lpList = curCard2.loyaltyPointsList;
		
		if(card1.partnerId.equals(card2.partnerId) && card1.cardId.equals(card2.cardId))
			list = new String[lpList.size()-1];
		else 
			list = new String[lpList.size()];
		
		int itemIndex = 0;
		
		for(int i=0;i<lpList.size();i++) {
			if(card1.partnerId.equals(card2.partnerId) && card1.cardId.equals(card2.cardId) && curLpId.equals(lpList.get(i).lpId))
				continue;
			list[itemIndex] = lpList.get(i).getLpName();
			itemIndex++;
		}
		return list;
	}
	
	/**
	 * Ids matching getLpItems2 index for index, with the same skip rule and the same size
	 * precondition.
	 */
	private String[] getLpItemsValue2(Card card2) {
		String[] list;
		ArrayList<LoyaltyPoints> lpList = curCard2.loyaltyPointsList;
		
		if(card1.partnerId.equals(card2.partnerId) && card1.cardId.equals(card2.cardId))
			list = new String[lpList.size()-1];
		else 
			list = new String[lpList.size()];
		
		int itemIndex = 0;
		
		for(int i=0;i<lpList.size();i++) {
			if(card1.partnerId.equals(card2.partnerId) && card1.cardId.equals(card2.cardId) && curLpId.equals(lpList.get(i).lpId))
				continue;
			list[itemIndex] = lpList.get(i).lpId;
			itemIndex++;
		}
		return list;
	}
	
	/**
	 * Closes the loading dialog only once both loading flags are false.
	 */
	private void dismissLoading() {
		if(!isLoading1 && !isLoading2) {
			dialog.dismissLoading();
		}
	}
	
	/**
	 * Fetches the source card and its point types, makes the first point type the source, fills
	 * the source labels and then requests the destinations. With no card or no point types it
	 * shows an alert that closes the screen.
	 */
	public class GetMemberPointExchangeInfo1 extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Set only in doInBackground's catch and read on the UI thread in onPostExecute.
		 */
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = new String[] {"name","type","partnerId","cardId","platform"};
			String[] postDataValue = params;
			
			String type		= params[1];
			String partnerId= params[2];
			
			JSONObject jObject = null;
			
			try {
				// Names and values go as parallel arrays, so params must follow postDataName's
				// order.
				jObject	= HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.iMemberPointExchangeInfo)
						.getJSONObject(HttpConfig.iMemberPointExchangeInfo+HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			
			return jObject;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			
			// Any request failure closes the screen after the toast.
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				
				mActivity.finish();
			}
			else {
				try {
					JSONArray cards;
					cards = result.getJSONArray("cards");
					// Only the first card in the reply is used.
					if(cards.length() > 0){
						JSONObject jCard = cards.getJSONObject(0);
						card1 = new Card(jCard.getString("partnerId"),jCard.getString("cardId")
								,jCard.getString("partnerName"),jCard.getString("partnerName_zh"),jCard.getString("partnerName_en")
								,jCard.getString("cardName"),jCard.getString("cardName_zh"),jCard.getString("cardName_en"));
						
						ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
						JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
						
						lpItems1 = new String[loyaltyPoints.length()];
						
						// lpItems1 is filled alongside lpList, so index j of both is the same
						// point type.
						for(int j=0;j<loyaltyPoints.length();j++) {
							JSONObject jlp = loyaltyPoints.getJSONObject(j);
							LoyaltyPoints lp = new LoyaltyPoints(jlp.getString("lpId"),jlp.getString("lpName")
									,jlp.getString("lpName_zh"),jlp.getString("lpName_en"),jlp.getString("balance"),jlp.getDouble("ratio"));
							lpList.add(lp);
							lpItems1[j] = lp.getLpName();
						}
						
						card1.loyaltyPointsList 	= lpList;
						curLpId = card1.loyaltyPointsList.get(0).lpId;
						
						tv_summary_partner_name_1.setText(card1.getPartnerName());
						tv_summary_card_name_1.setText(card1.getCardName());
						if(loyaltyPoints.length() > 0){
							tv_summary_lp_name_1.setText(lpItems1[0]);
							tv_card_name_1.setText(lpItems1[0]);
							
							curLp1Balance = Double.parseDouble(card1.loyaltyPointsList.get(0).balance);
							tv_lp_balance_value_1.setText(card1.loyaltyPointsList.get(0).balance);
							tv_summary_orilpValue_1.setText(SimpleString.commaFormat(card1.getLpById(curLpId).balance, false));
							
							try {
								new GetMemberPointExchangeInfo2().execute(new String[] { HttpConfig.login_name_value, partnerId, cardId, curLpId, HttpConfig.platform_value });
							}catch(Exception e) {
								setLog.Log("CardDetail","error1",mActivity);
							}
						}else{
							// The alert's callable closes the screen once the user confirms.
							SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.no_lp), mActivity.getString(R.string.confirm), mActivity, new Callable<Object>(){
								public Object call () {
									mActivity.finish();
									return null;
								}
							});
						}
					}else{
						SimpleDialog.alert(mActivity.getString(R.string.alert), mActivity.getString(R.string.no_lp), mActivity.getString(R.string.confirm), mActivity, new Callable<Object>(){
							public Object call () {
								mActivity.finish();
								return null;
							}
						});
						
					}

				}catch (Exception e) {
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
		
	}
	
	/**
	 * Fetches the cards and point types that the current source can be exchanged into and rebuilds
	 * cardList2. The first reply opens the source picker; later ones, sent after a source choice,
	 * open the destination picker.
	 */
	public class GetMemberPointExchangeInfo2 extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName 	= new String[] {"name","partnerId","cardId","lpId", "platform"};
			String[] postDataValue 	= params;
			
			String partnerId= params[1];
			String cardId 	= params[2];
			
			JSONObject jObject = null;
			
			try {
				jObject	= HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.iMemberTargetLoyaltyPointExchangeInfo )
						.getJSONObject(HttpConfig.iMemberTargetLoyaltyPointExchangeInfo+HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			
			return jObject;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			// Closed before the reply is handled, so both the error path and the success path
			// leave no loading dialog.
			dialog.dismissLoading();
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}
			else {
				try {
					JSONArray cards;
					cards = result.getJSONArray("cards");
					cardItems2 = new String[ cards.length() ];
					// Replaced on each reply, so destinations from an earlier source never stay
					// listed.
					cardList2 = new ArrayList<Card>();
					for(int i=0;i<cards.length();i++) {
						JSONObject jCard = cards.getJSONObject(i);
						Card thisCard = new Card(jCard.getString("partnerId"),jCard.getString("cardId")
								,jCard.getString("partnerName"),jCard.getString("partnerName_zh"),jCard.getString("partnerName_en")
								,jCard.getString("cardName"),jCard.getString("cardName_zh"),jCard.getString("cardName_en"));
						cardItems2[i] = thisCard.getCardName();
						
						ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
						JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
						for(int j=0;j<loyaltyPoints.length();j++) {
							JSONObject jlp = loyaltyPoints.getJSONObject(j);
							LoyaltyPoints lp = new LoyaltyPoints(jlp.getString("lpId"),jlp.getString("lpName")
									,jlp.getString("lpName_zh"),jlp.getString("lpName_en"),jlp.getString("balance"),jlp.getDouble("ratio"));
							lpList.add(lp);
						}
						
						thisCard.loyaltyPointsList = lpList;
						cardList2.add(thisCard);
					}
					
					// Clearing beginning before the source picker opens makes the next reply, sent
					// after the source choice, open the destination picker instead.
					if(beginning){
						beginning = false;
						showSrcSelectedDialog();
					}else{
						showDstSelectedDialog();	
					}

				}catch (Exception e) {
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation also closes the loading dialog, since onPostExecute will not run.
			dialog.dismissLoading();
		}
		
	}
	
	/**
	 * Asks the exchange endpoint for the rate between the current source and destination and shows
	 * the two rate strings; the reply's ratio goes into curRatio2.
	 */
	public class GetRatio extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;
		String partnerId;
		String cardId;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			String[] postDataName 	= new String[] { "name", "action", "type", "srcPartnerId","srcCardId","srcPointId","srcAmount","dstPartnerId","dstCardId","dstPointId", "platform" };
			String[] postDataValue 	= params;
			String cardId 	= params[2];
			
			this.partnerId = partnerId;
			this.cardId = cardId;
			
			JSONObject jObject = null;
			
			try {
				jObject	= HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.iMemberPointExchangeAction )
						.getJSONObject(HttpConfig.iMemberPointExchangeAction+HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			// A failed request closes the loading dialog and then the screen.
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				dialog.dismissLoading();
				mActivity.finish();
			}
			else {
				try{
					// Setting tv_Ratio2 to anything other than "--" switches the text watcher to
					// clearing only on an empty field.
					curRatio2 = result.getDouble("ratio");
					tv_Ratio1.setText(result.getString("srcRate"));
					tv_Ratio2.setText(result.getString("dstRate"));
				}catch(Exception e){
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
				// Reached even when parsing fails, so the loading dialog always closes; a failed
				// request closes it above.
				dialog.dismissLoading();
			}
		}

		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}
		
	}
	
	/**
	 * Sends the real exchange. On success it records completion, swaps the menu items, shows the
	 * server's amounts with the new balances and replaces the form with the success section; on
	 * failure it shows the server's error text.
	 */
	public class ExchangeAction extends AsyncTask<String, Void, JSONObject> {
		boolean network_error = false;
		String partnerId;
		String cardId;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			String[] postDataName 	= new String[] { "name", "action", "type","srcPartnerId","srcCardId","srcPointId","srcAmount","dstPartnerId","dstCardId","dstPointId", "platform" };
			String[] postDataValue 	= params;
			String partnerId= params[1];
			String cardId 	= params[2];
			
			this.partnerId = partnerId;
			this.cardId = cardId;
			
			JSONObject jObject = null;
			
			try {
				jObject	= HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.iMemberPointExchangeAction )
						.getJSONObject(HttpConfig.iMemberPointExchangeAction+HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			
			// Closed first so neither outcome below leaves the loading dialog open.
			dialog.dismissLoading();
			
			if(network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
			else {
				try{
					if(result.getBoolean("result")){
						// Set before any view update, so it holds even if a later step throws.
						Lp2LpSelectionActivity.FINISH = true;
						// Throws if the options menu has not been created yet, and the catch then
						// skips the rest of the success display.
						menu_submitButton.setVisible(false);
						closeButton.setVisible(true);
						
						tv_Ratio1.setText(result.getString("srcRate"));
						tv_Ratio2.setText(result.getString("dstRate"));

						//lpValue
						double lpValue1 = Double.parseDouble(result.getString("srcAmount"));
						double lpValue2 = Double.parseDouble(result.getString("dstAmount"));
						//after exchange lp value
						double newlpValue1 = curLp1Balance - lpValue1;
				        double newlpValue2 = curLp2Balance + lpValue2;
				        
				        text_lpValue1 = lpValue1+"";
				        text_lpValue2 = lpValue2+"";
						
				        text_newlpValue1 = newlpValue1+"";
				        text_newlpValue2 = newlpValue2+"";
				        
				        tv_lp_value_2.setText(SimpleString.commaFormat(lpValue2+""));
						tv_summary_exlpValue_1.setText("-"+SimpleString.commaFormat(lpValue1+"",false));
						tv_summary_newlpValue_1.setText(SimpleString.commaFormat(newlpValue1+"",false));
						
						tv_summary_exlpValue_2.setText(SimpleString.commaFormat(lpValue2+"",false));
						tv_summary_newlpValue_2.setText(SimpleString.commaFormat(newlpValue2+"",false));
						
						ex_from_original_balance_lp1.setText(mActivity.getString(R.string.ex_from_original_balance_2));
						ex_from_original_balance_lp2.setText(mActivity.getString(R.string.ex_from_original_balance_2));
						
						// Hides the keyboard because the amount field is hidden with the form
						// below.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_lp_value_1.getWindowToken(), 0);
						
						exchange_setting_section.setVisibility(View.GONE);
						msg_success_section.setVisibility(View.VISIBLE);
						submit_button_layout.setVisibility(View.GONE);
						
			        	// Both calls move the scroll view to the top so the success message is in
			        	// view.
			        	mainScrollView.fullScroll(ScrollView.FOCUS_UP);
			        	mainScrollView.smoothScrollTo(0, 0);
			        	
					}else{
						String errorMsg = "";
						// Reads errorMsg when UserInfo.COUNTRY is "CHN" and errorMsg_zh otherwise.
						if(UserInfo.COUNTRY.equals("CHN")){
							errorMsg = result.getString("errorMsg");
						}else{
							errorMsg = result.getString("errorMsg_zh");
						}
						
						SimpleDialog.alert(mActivity.getString(R.string.alert), errorMsg, mActivity.getString(R.string.confirm), mActivity);
					}
				}catch(Exception e){
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}
		
	}
	
	/**
	 * Prices one typed amount on the exchange endpoint with action "0". The constructor keeps the
	 * amount it was started for, and onPostExecute applies the reply only if the field still holds
	 * that text, so a late reply for "200" after the user typed "2000" is ignored.
	 */
	public class PreviewAction extends AsyncTask<String, Void, JSONObject> {
		String partnerId;
		String cardId;
		String curLpValueString;
		
		public PreviewAction(String input){
			curLpValueString = input;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			String[] postDataName 	= new String[] { "name", "action", "type", "srcPartnerId","srcCardId","srcPointId","srcAmount","dstPartnerId","dstCardId","dstPointId", "platform" };
			String[] postDataValue 	= params;
			String partnerId= params[1];
			String cardId 	= params[2];
			
			this.partnerId = partnerId;
			this.cardId = cardId;
			
			JSONObject jObject = null;
			
			try {
				jObject	= HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.iMemberPointExchangeAction )
						.getJSONObject(HttpConfig.iMemberPointExchangeAction+HttpConfig.Result);
			} catch (Exception e) {
				// No error flag is kept; a failed request leaves jObject null, the reply handler
				// throws on it and the catch leaves the display unchanged.
				setLog.Log("GetCardDetailTask","error1",mActivity);
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {

			if(curLpValueString.equals(curInputLpValue)){
				try{
					// A reply with result false changes nothing on screen.
					if(result.getBoolean("result")){
						tv_Ratio1.setText(result.getString("srcRate"));
						tv_Ratio2.setText(result.getString("dstRate"));

						//lpValue
						double lpValue1 = Double.parseDouble(result.getString("srcAmount"));
						double lpValue2 = Double.parseDouble(result.getString("dstAmount"));
						//after exchange lp value
						double newlpValue1 = curLp1Balance - lpValue1;
				        double newlpValue2 = curLp2Balance + lpValue2;
				        
				        text_lpValue1 = lpValue1+"";
				        text_lpValue2 = lpValue2+"";
						
				        text_newlpValue1 = newlpValue1+"";
				        text_newlpValue2 = newlpValue2+"";
				        
				        tv_lp_value_2.setText(SimpleString.commaFormat(lpValue2+""));
						tv_summary_exlpValue_1.setText("-"+SimpleString.commaFormat(lpValue1+"",false));
						tv_summary_newlpValue_1.setText(SimpleString.commaFormat(newlpValue1+"",false));
						
						tv_summary_exlpValue_2.setText(SimpleString.commaFormat(lpValue2+"",false));
						tv_summary_newlpValue_2.setText(SimpleString.commaFormat(newlpValue2+"",false));
					}
				}catch(Exception e){
					setLog.Log("GetCardDetailTask","error1",mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Runs on the timer's background thread every 500 ms and starts a preview only when the typed
	 * amount is non-empty and differs from the last one sent.
	 */
	public class timerTask extends TimerTask{		
		public void run(){
			if(curInputLpValue != null && curInputLpValue.length() > 0){
				// previousInputLpValue is updated before the request starts, so a failed preview
				// is not retried until the text changes again.
				if(!curInputLpValue.equals(previousInputLpValue)){
					previousInputLpValue = curInputLpValue;
					try {
						// Previews always use the intent's selectedLp1 and selectedLp2 ids, not
						// curLpId or curCard2.
						new PreviewAction(curInputLpValue).execute(new String[] { HttpConfig.login_name_value, "0", "3", selectedLp1PartnerId,selectedLp1CardId,selectedLp1LpId,curInputLpValue+"",selectedLp2PartnerId,selectedLp2CardId,selectedLp2LpId, HttpConfig.platform_value });
					}catch(Exception e) {
						setLog.Log("CardDetail","error1",mActivity);
					}
				}
			}
		}
	}

	/**
	 * Cancelling the timer stops preview requests once the screen is gone.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    timer.cancel();   //For Cancel Timer
	}
	
	/**
	 * The close item stays hidden until ExchangeAction succeeds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lp_exchange2_lp, menu);
		
		menu_submitButton 		= menu.findItem(R.id.exchangeButton);
		closeButton				= menu.findItem(R.id.closeButton);
		
		closeButton.setVisible(false);
		return true;
	}
	
	/**
	 * Sets the title and shows the up arrow each time the screen starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		
		actionBar.setTitle(R.string.title_activity_lp_exchange2_lp);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Up and close both close the screen and the exchange item runs the same checks as the button;
	 * any other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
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
            result = super.onOptionsItemSelected(item);
	    }

		return result;
	}
	
}
