/*
 * Lets the user pick a source loyalty-point balance and then a target one before starting an
 * exchange. On create, the screen reads cardId and partnerId from the launching intent and fetches
 * the source card, building one row per loyalty point. Tapping a source row records it, clears any
 * target choice and fetches the matching targets, which rebuild the target list. Tapping a target
 * row records it. The select menu action passes both selections as extras to
 * LpExchange2LpActivity, but only once both are chosen. When the static FINISH flag is found true
 * on resume, it is reset and the screen closes.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.Card;
import com.tallelio.object.LoyaltyPoints;
import com.simple.util.SimpleDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lp2LpSelectionActivity extends Activity {
	/**
	 * Shared by all instances of this screen. onCreate clears it, and onResume clears it and
	 * finishes when it is true.
	 */
	public static boolean FINISH = false;
	
	/**
	 * lp1_placeholder holds the source rows and lp2_placeholder the target rows. lp2_section stays
	 * hidden until a target response arrives.
	 */
	LinearLayout lp1_placeholder,lp2_placeholder,lp2_section;
	String cardId;
	String partnerId;
	/**
	 * Source selection. These fields are set together by lp1ItemOnClick and sent as extras by the
	 * select action. selectedLp1Id and selectedLp1LpId hold the same lpId.
	 */
	String selectedLp1Id;
	String selectedLp1PartnerId;
	String selectedLp1PartnerName;
	String selectedLp1CardId;
	String selectedLp1CardName;
	String selectedLp1LpId;
	String selectedLp1LpName;
	double selectedLp1Balance;
	/**
	 * Target selection, set by lp2ItemOnClick. selectedLp2Id is nulled whenever a new source is
	 * tapped.
	 */
	String selectedLp2Id;
	String selectedLp2PartnerId;
	String selectedLp2PartnerName;
	String selectedLp2CardId;
	String selectedLp2CardName;
	String selectedLp2LpId;
	String selectedLp2LpName;
	double selectedLp2Balance;
	/**
	 * Check-mark views in row order, one per row, so a click can hide all of them and show only
	 * the tapped one.
	 */
	ArrayList<ImageView> checkImageLp1List, checkImageLp2List;
	/**
	 * card1 is the source card parsed from the first response, and cardList2 holds the target
	 * cards parsed from the second.
	 */
	Card card1, card2;
	ArrayList<Card> cardList2;
	Activity mActivity;

	TextView lp2_no_lp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lp2_lp_selection);

		// Starts each new instance with the flag cleared, so a true value left over from earlier
		// does not close this screen at its first onResume.
		FINISH = false;
		mActivity = this;
		
		// Created before any task starts, because the source click handler and
		// GetMemberPointExchangeInfo2 both use it.
		dialog = new SimpleDialog(mActivity);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// The launching intent must carry extras. cardId and partnerId are sent with both
		// requests.
		cardId = extras.getString("cardId");
		partnerId = extras.getString("partnerId");
		
		lp1_placeholder = (LinearLayout) findViewById(R.id.lp1_placeholder);
		lp2_placeholder = (LinearLayout) findViewById(R.id.lp2_placeholder);
		lp2_section = (LinearLayout) findViewById(R.id.lp2_section);
		lp2_no_lp = (TextView) findViewById(R.id.lp2_no_lp);
		lp2_section.setVisibility(View.GONE);
		
		// get cardDetail of the card
		try {
			// Arguments map by position to the post names in doInBackground: name, type "3",
			// partnerId, cardId, platform.
			new GetMemberPointExchangeInfo1().execute(HttpConfig.login_name_value,"3",partnerId,cardId,HttpConfig.platform_value);
		} catch (Exception e) {
			setLog.Log("CardDetail", "error1", mActivity);
		}
	}

	public class GetMemberPointExchangeInfo1 extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work ends.
		 */
		boolean network_error = false;
		protected JSONObject doInBackground(String... params) {

			String postDataName[] = { "name", "type", "partnerId", "cardId", "platform" };
			String postDataValue[] = params;
			String type = postDataValue[1];
			String partnerId = postDataValue[2];
			
			JSONObject resultobject = null;
			try {

				// The result is read under the key formed by the endpoint name plus
				// HttpConfig.Result. Any failure, including a missing key, counts as a network
				// error.
				resultobject = HttpRetriever.getData(postDataName, postDataValue,
						HttpConfig.URL + HttpConfig.iMemberPointExchangeInfo).getJSONObject(
						HttpConfig.iMemberPointExchangeInfo + HttpConfig.Result);

			
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}

			return resultobject;
		}

		/**
		 * Only the first entry of "cards" is used. An empty array, or a card with no loyalty
		 * points, shows an alert whose confirm closes the screen. A JSON error is only logged, so
		 * the source list can stay empty or partly filled.
		 */
		protected void onPostExecute(JSONObject jsonObject) {
			if(network_error){
				// A duration of 1 is Toast.LENGTH_LONG.
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), 1).show();
				mActivity.finish();
			}else{
				try {
					JSONArray cards = jsonObject.getJSONArray("cards");
					if(cards.length()>0){
						JSONObject jCard = cards.getJSONObject(0);
						
						card1 = new Card(jCard.getString("partnerId"), jCard.getString("cardId"), jCard.getString("partnerName"), jCard.getString("partnerName_zh"), jCard.getString("partnerName_en"), jCard.getString("cardName"), jCard.getString("cardName_zh"), jCard.getString("cardName_en"));
						ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
						JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
						for(int j=0; j<loyaltyPoints.length(); j++){
							JSONObject jlp = loyaltyPoints.getJSONObject(j);
							// Balance is kept as a string and only parsed on click. A missing
							// ratio or other field throws and stops the whole list build.
							LoyaltyPoints lp = new LoyaltyPoints(jlp.getString("lpId"), jlp.getString("lpName"), jlp.getString("lpName_zh"), jlp.getString("lpName_en"), jlp.getString("balance"), jlp.getDouble("ratio"));
							lpList.add(lp);
						}
						card1.loyaltyPointsList = lpList;
						if(loyaltyPoints.length()>0){
							Card thisCard = card1; 
	   	        			checkImageLp1List = new ArrayList<ImageView>();
	    		    		for(int j=0; j<thisCard.loyaltyPointsList.size() ;j++){
	        					LoyaltyPoints thisLp = thisCard.loyaltyPointsList.get(j);
	        					
	        					View item_view = getLayoutInflater().inflate(R.layout.lp2lp_select_box_item, null);
	        					LinearLayout heading = (LinearLayout) item_view.findViewById(R.id.heading);
	        					TextView card_name = (TextView) item_view.findViewById(R.id.card_name);
	        					card_name.setText(thisCard.getCardName() + " (" + thisCard.getPartnerName() + ")");
	        					TextView lp_name = (TextView) item_view.findViewById(R.id.lp_name);
	        					ImageView checkImage = (ImageView) item_view.findViewById(R.id.checkImage);
	        					lp_name.setText(thisLp.getLpName());
		    		    		checkImageLp1List.add(checkImage);
	        					// Only a card's first row shows the heading with its card and
	        					// partner names. For example, a card with three points shows it on
	        					// row 0 only, so the rows read as one group.
	        					if(j>0){heading.setVisibility(View.GONE);}
	        					// The listener is attached to the point-name text, not the whole
	        					// row.
	        					lp_name.setOnClickListener(lp1ItemOnClick(thisCard,thisLp,checkImage));
	        					lp1_placeholder.addView(item_view);
	    		    		}
						}else{
							SimpleDialog.alert(mActivity.getString(R.string.alert),mActivity.getString(R.string.no_lp),mActivity.getString(R.string.confirm), mActivity, new Callable<Object>() {
								@Override
								public Object call() {
									mActivity.finish();
									return null;
								}});
						}
					}else{
						SimpleDialog.alert(mActivity.getString(R.string.alert),mActivity.getString(R.string.no_lp),mActivity.getString(R.string.confirm), mActivity, new Callable<Object>() {
							@Override
							public Object call() {
								mActivity.finish();
								return null;
							}});
					}
				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	private 	OnClickListener lp1ItemOnClick(final Card card, final LoyaltyPoints lp, final ImageView checkImage) {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On success the loading dialog stays up until GetMemberPointExchangeInfo2
				// finishes or is cancelled. The catch below dismisses it when the balance does not
				// parse.
				dialog.showLoading("", mActivity
						.getString(R.string.loading));
				try {
					// Balance arrives as a string. A non-numeric value throws here and the whole
					// click is ignored, so the choice stays as it was and no target fetch happens.
					double balance = Double.parseDouble(lp.balance);
					// Hides every source check mark first, so exactly one stays visible.
					for (int i = 0; i < checkImageLp1List.size(); i++) {
						checkImageLp1List.get(i).setVisibility(View.GONE);
					}
					checkImage.setVisibility(View.VISIBLE);
					
					selectedLp1Id = lp.lpId;
					selectedLp1PartnerId = card.partnerId;
					selectedLp1PartnerName = card.getPartnerName();
					selectedLp1CardId = card.cardId;
					selectedLp1CardName = card.getCardName();
					selectedLp1LpId = lp.lpId;
					selectedLp1LpName = lp.getLpName();
					selectedLp1Balance = balance;
					// Clears the target because the target list is refetched for this source. The
					// select action then refuses until a new target is tapped.
					selectedLp2Id = null;
					
					// get list of target card
					try {
						// Arguments map to name, partnerId, cardId, lpId, platform. partnerId and
						// cardId are this screen's intent values, not the tapped card's fields.
						new GetMemberPointExchangeInfo2().execute(HttpConfig.login_name_value,partnerId,cardId,selectedLp1Id,HttpConfig.platform_value);
					} catch (Exception e) {
						setLog.Log("CardDetail", "error1", mActivity);
					}
					
					
				} catch (Exception e) {
					dialog.dismissLoading();
				}

			}

		};
	}

	/**
	 * Fetches the target cards for the chosen source lpId and rebuilds the target rows from them.
	 */
	public class GetMemberPointExchangeInfo2 extends AsyncTask<String, Void, JSONObject> {

		boolean network_error = false;
		
		@Override
		protected void onCancelled() {
			// Also dismisses the loading dialog, so a cancelled fetch does not leave it showing.
			dialog.dismissLoading();
		}
		
		protected JSONObject doInBackground(String... params) {
			String postDataName[] = { "name", "partnerId", "cardId", "lpId", "platform" };
			String postDataValue[] = params;
			String partnerId = postDataValue[1];
			String cardId = postDataValue[2];
			
			JSONObject resultobject = null;
			try {

				resultobject = HttpRetriever.getData(postDataName, postDataValue,
						HttpConfig.URL + HttpConfig.iMemberTargetLoyaltyPointExchangeInfo).getJSONObject(
						HttpConfig.iMemberTargetLoyaltyPointExchangeInfo + HttpConfig.Result);

			
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}

			return resultobject;
		}

		protected void onPostExecute(JSONObject jsonObject) {
			// Dismissed before branching, so every outcome closes the loading dialog opened by the
			// source click.
			dialog.dismissLoading();
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), 1).show();
				mActivity.finish();
			}else{
				try {
		   			// Hidden first and shown again below only when no target cards came back.
		   			lp2_no_lp.setVisibility(View.GONE);
					JSONArray cards = jsonObject.getJSONArray("cards");
					cardList2 = new ArrayList<Card>();
					for(int i = 0; i < cards.length(); i++){
						JSONObject jCard = cards.getJSONObject(i);
						
						Card card = new Card(jCard.getString("partnerId"), jCard.getString("cardId"), jCard.getString("partnerName"), jCard.getString("partnerName_zh"), jCard.getString("partnerName_en"), jCard.getString("cardName"), jCard.getString("cardName_zh"), jCard.getString("cardName_en"));
						ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
						JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
						for(int j=0; j<loyaltyPoints.length(); j++){
							JSONObject jlp = loyaltyPoints.getJSONObject(j);
							LoyaltyPoints lp = new LoyaltyPoints(jlp.getString("lpId"), jlp.getString("lpName"), jlp.getString("lpName_zh"), jlp.getString("lpName_en"), jlp.getString("balance"), jlp.getDouble("ratio"));
							lpList.add(lp);
						}
						card.loyaltyPointsList = lpList;
						cardList2.add(card);
			   		}

		        	// print card list
		   			lp2_section.setVisibility(View.VISIBLE);
		   			// Each source tap triggers a new fetch. Without clearing, rows from earlier
		   			// responses would pile up below the new ones.
		   			lp2_placeholder.removeAllViews();
		   			// A fresh list, so a target click only toggles the check marks of the rows now
		   			// shown.
		   			checkImageLp2List = new ArrayList<ImageView>();
        			for(int i = 0; i < cardList2.size() ;i++){
    		    		Card thisCard = cardList2.get(i);
    		    		for(int j=0; j<thisCard.loyaltyPointsList.size() ;j++){
        					LoyaltyPoints thisLp = thisCard.loyaltyPointsList.get(j);
        					
        					View item_view = getLayoutInflater().inflate(R.layout.lp2lp_select_box_item, null);
        					LinearLayout heading = (LinearLayout) item_view.findViewById(R.id.heading);
        					TextView card_name = (TextView) item_view.findViewById(R.id.card_name);
        					card_name.setText(thisCard.getCardName() + " (" + thisCard.getPartnerName() + ")");
        					TextView lp_name = (TextView) item_view.findViewById(R.id.lp_name);
        					ImageView checkImage = (ImageView) item_view.findViewById(R.id.checkImage);
        					lp_name.setText(thisLp.getLpName());
	    		    		checkImageLp2List.add(checkImage);
        					// Same grouping rule as the source list: only a card's first point row
        					// shows the heading.
        					if(j>0){heading.setVisibility(View.GONE);}
        					lp_name.setOnClickListener(lp2ItemOnClick(thisCard,thisLp,checkImage));
        					lp2_placeholder.addView(item_view);
    		    		}
		   			}
		   			// The count is of cards, not rows. A card with no points adds no rows but
		   			// still keeps the no-points message hidden.
		   			if(cardList2.size() <= 0){
		   				lp2_no_lp.setVisibility(View.VISIBLE);
        			}

				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}
   	}

	/**
	 * Marks the tapped target as the only checked one and records its details. A balance that
	 * does not parse leaves the choice as it was.
	 */
	private 	OnClickListener lp2ItemOnClick(final Card card, final LoyaltyPoints lp, final ImageView checkImage) {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					double balance = Double.parseDouble(lp.balance);
					for (int i = 0; i < checkImageLp2List.size(); i++) {
						checkImageLp2List.get(i).setVisibility(View.GONE);
					}
					checkImage.setVisibility(View.VISIBLE);
					
					selectedLp2Id = lp.lpId;
					selectedLp2PartnerId = card.partnerId;
					selectedLp2PartnerName = card.getPartnerName();
					selectedLp2CardId = card.cardId;
					selectedLp2CardName = card.getCardName();
					selectedLp2LpId = lp.lpId;
					selectedLp2LpName = lp.getLpName();
					selectedLp2Balance = balance;
					
					
				} catch (Exception e) {
				}

			}

		};
	}
	
	/**
	 * Loading dialog shared by the source click handler and GetMemberPointExchangeInfo2.
	 */
	SimpleDialog dialog;
	MenuItem selectButton;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lp2_lp_selection, menu);

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_lp2_lp_selection);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
		// screen.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Up acts like back and closes the screen without passing anything on.
		case android.R.id.home:
			finish();
			break;

		case R.id.selectButton:
			// Both ids must be non-null and non-empty. Because a source tap nulls selectedLp2Id, a
			// target must be tapped after the latest source.
			if(selectedLp1Id != null && selectedLp2Id != null && selectedLp1Id.length() > 0 && selectedLp2Id.length() > 0){
				Intent i = new Intent();
				i.putExtra("selectedLp1Id", selectedLp1Id);
				i.putExtra("selectedLp1PartnerId", selectedLp1PartnerId);
				i.putExtra("selectedLp1PartnerName", selectedLp1PartnerName);
				i.putExtra("selectedLp1CardId", selectedLp1CardId);
				i.putExtra("selectedLp1CardName", selectedLp1CardName);
				i.putExtra("selectedLp1LpId", selectedLp1LpId);
				i.putExtra("selectedLp1LpName", selectedLp1LpName);
				// Balances go in as double extras, parsed earlier from the row's string balance.
				i.putExtra("selectedLp1Balance", selectedLp1Balance);
				
				i.putExtra("selectedLp2Id", selectedLp2Id);
				i.putExtra("selectedLp2PartnerId", selectedLp2PartnerId);
				i.putExtra("selectedLp2PartnerName", selectedLp2PartnerName);
				i.putExtra("selectedLp2CardId", selectedLp2CardId);
				i.putExtra("selectedLp2CardName", selectedLp2CardName);
				i.putExtra("selectedLp2LpId", selectedLp2LpId);
				i.putExtra("selectedLp2LpName", selectedLp2LpName);
				i.putExtra("selectedLp2Balance", selectedLp2Balance);
				// Opens the exchange screen without finishing this one, so it stays in the back
				// stack until FINISH is found true on resume.
				i.setClass(mActivity,LpExchange2LpActivity.class);
				startActivity(i);
			}else{
				Toast.makeText(mActivity, mActivity.getString(R.string.ex_please_select_lp), 1).show();
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before finishing, so it closes only one instance.
		if (FINISH) {
			FINISH = false;
			finish();
		}
	}

}
