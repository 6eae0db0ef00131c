/*
 * Lets a member convert loyalty points from one partner card into iPoints through a
 * preview-then-confirm flow. On start, GetMemberPointExchangeInfo loads the card, its loyalty
 * point types and the iPoint balance, fills the form with the first type and opens a picker;
 * srcItemOnClick changes the chosen type. Typing an amount updates curInputLpValue, and a
 * background Timer ticking every 500 ms launches PreviewAction whenever that string changes, so
 * the server's rates and amounts refill the summary through updateExchangeInfo. submitExchange
 * checks the amount, asks for confirmation and runs ExchangeAction, whose success hides the form
 * and shows the voucher number.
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

public class Exchange2iPointActivity extends Activity {
	Activity mActivity;
	SimpleDialog dialog;
	/**
	 * curInputLpValue and previousInputLpValue are the state shared between the text watcher and
	 * the timer: the watcher writes the first, and the timer copies it into the second each time
	 * it sends a preview, so an unchanged input sends nothing.
	 */
	String partnerId, cardId, curInputLpValue, previousInputLpValue, curLpId, curFromLpName, lpItems[];
	/**
	 * curFromBalance is the selected point type's balance, curFromValue the amount to convert,
	 * curiPoint the iPoint balance before exchange and curiPointExchangeValue the iPoints it would
	 * add; these feed updateExchangeInfo and the submit check.
	 */
	double curFromBalance, curFromValue, curiPointExchangeValue, curiPoint, curRatio;
	ScrollView mainScrollView;
	LinearLayout iVoucherSection, exchange_setting_section, back_button_layout, submit_button_layout, msg_success_section;
	TextView back_button, ex_from_original_balance, iVoucher, ex_ipoints;
	private TextView ipoints, toipoints_value, ipoints_balance, submit_button, partner_name, card_name, lp_name, lpName,
	iPointValue, lpSelectButton, from_original_balance, from_points, from_balance, fromRatio, toRatio, lpBalance;
	private EditText lpValue;
	int timerCounter;
	MenuItem menu_submitButton, closeButton;
	Timer timer;
	Card card;
	/**
	 * Held so that a click on one of its rows can dismiss the picker that showDstSelectedDialog
	 * opened.
	 */
	AlertDialog srcSelectBox;
	
	/**
	 * Reads partnerId and cardId from the launching intent's extras, wires up views and listeners,
	 * starts the info request and then the preview timer. The extras must be present, since the
	 * result of getExtras() is dereferenced directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange2i_point);
        mActivity = this;
        dialog = new SimpleDialog(this);
		// The loading dialog stays up until GetMemberPointExchangeInfo finishes or is cancelled,
		// both of which dismiss it.
		dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		
		/*** initial layout variable ***/
        Intent intent = getIntent();
		Bundle extras = intent.getExtras();
        partnerId = extras.getString("partnerId");
        cardId = extras.getString("cardId");
		// Both strings start empty and equal, so the timer sends no preview until the user types.
		curInputLpValue = "";
		previousInputLpValue = "";
		curFromValue = 0;
		mainScrollView = (ScrollView) findViewById(R.id.mainScrollView);
		lpName = (TextView) findViewById(R.id.lpName);
		lpName.setOnClickListener(selectLpOnClickListener());
		lpBalance = (TextView) findViewById(R.id.lpBalance);
		lpSelectButton = (TextView) findViewById(R.id.lpSelectButton);
		lpSelectButton.setOnClickListener(selectLpOnClickListener());
		fromRatio = (TextView) findViewById(R.id.fromRatio);
		toRatio = (TextView) findViewById(R.id.toRatio);
		iPointValue = (TextView) findViewById(R.id.iPointValue);
		partner_name = (TextView) findViewById(R.id.partner_name);
		card_name = (TextView) findViewById(R.id.card_name);
		lp_name = (TextView) findViewById(R.id.lp_name);
		from_original_balance = (TextView) findViewById(R.id.from_original_balance);
		from_points = (TextView) findViewById(R.id.from_points);
		from_balance = (TextView) findViewById(R.id.from_balance);
		ipoints = (TextView) findViewById(R.id.ipoints);
		toipoints_value = (TextView) findViewById(R.id.toipoints_value);
		ipoints_balance = (TextView) findViewById(R.id.ipoints_balance);
		lpValue = (EditText) findViewById(R.id.lpValue);
		lpValue.addTextChangedListener(new TextWatcher() {
			// Gives an instant local estimate (amount times the toRatio text) and publishes the
			// input as curInputLpValue for the timer to pick up; iPointValue shows the loading
			// text until PreviewAction replaces it with the server's figure. Any parse failure is
			// swallowed, leaving the earlier values in place.
			@Override
			public void afterTextChanged(Editable arg0) {
				try {
					iPointValue.setText(mActivity.getString(R.string.loading));
					if (lpValue.getText().toString().length() > 0) {
						double lp_value = Double.parseDouble(lpValue.getText().toString());
						double ratio = Double.parseDouble(toRatio.getText().toString());
						// Going through a double means "150" and "150." both give "150.0", so
						// edits that do not change the number do not trigger a new preview.
						curInputLpValue = "" + lp_value;
						curFromValue = lp_value;
						curiPointExchangeValue = lp_value * ratio;
					} else {
						// Clearing the field empties the shared string, which the timer still sees
						// as a change and previews with an amount of 0.
						curInputLpValue = "";
						iPointValue.setText("");
						curFromValue = 0;
						curiPointExchangeValue = 0;
					}
				} catch (Exception e) {
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
		submit_button = (TextView) findViewById(R.id.submit_button);
		submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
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
            public void onClick(final View v) {
            	mActivity.finish();
            }
        });
		iVoucherSection = (LinearLayout) findViewById(R.id.iVoucherSection);
		iVoucher = (TextView) findViewById(R.id.iVoucher);

		ex_from_original_balance = (TextView) findViewById(R.id.ex_from_original_balance);
		ex_ipoints = (TextView) findViewById(R.id.ex_ipoints);
		
		// Values are posted in the order name, type, partnerId, cardId, platform, which
		// doInBackground pairs by position with its field names.
		try {
			new GetMemberPointExchangeInfo().execute(
					HttpConfig.login_name_value,
					"1",//type
					partnerId,
					cardId,
					HttpConfig.platform_value
					);
		} catch (Exception e) {
			setLog.Log("CardDetail", "error1", mActivity);
		}
		
		/*** timerTask ***/
		timerCounter = 0;
		// A daemon timer, so it does not keep the process alive; first tick after one second, then
		// every half second, until onDestroy cancels it.
		timer = new Timer(true);
        timer.schedule(new timerTask(), 1000, 500);
	}

	/**
	 * Validates the entered amount against the selected balance and a minimum of 100, then asks
	 * for confirmation before sending the exchange. Checks run in order, so with a balance of 500
	 * an input of 600 shows the too-large alert, 50 shows the minimum toast and 150 opens the
	 * confirmation. A non-numeric input throws in parseDouble and is silently ignored.
	 */
	private void submitExchange() {
		try {
			String lp_value = lpValue.getText().toString();
			if (lp_value != null && lp_value.length() > 0) {
				Double value = Double.parseDouble(lp_value);
				if (value > curFromBalance) {
					SimpleDialog.alert(
							mActivity.getString(R.string.alert),
							mActivity.getString(R.string.msg_value_too_large),
							mActivity.getString(R.string.confirm), mActivity);
					return;
				}
				if (value < 100) {
					// must be larger than 100
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.msg_larger_than_100),
							Toast.LENGTH_LONG).show();
					return;
				}
				// The confirmation text is a template whose _x_, _y_, _z_, _a_ and _b_ markers
				// take the partner, card and point type names, the previewed iPoint amount and the
				// comma-formatted entered amount.
				SimpleDialog.confirm(
						mActivity.getString(R.string.alert),
						mActivity.getString(
								R.string.ex_lp_2_ipoint_confirm).replace("_x_",
								partner_name.getText().toString()).replace("_y_",
								card_name.getText().toString()).replace("_z_",
								lp_name.getText().toString()).replace("_a_",
								iPointValue.getText().toString()).replace("_b_",
								SimpleString.commaFormat(lpValue.getText()
										.toString())), mActivity,
						mActivity.getString(R.string.yes),
						mActivity.getString(R.string.no),
						new Callable<Object>() {
							@Override
							public Object call() {
								dialog.showLoading("", getString(R.string.loading));
								try {
									// Sends action 1 with type 1 and zero destination IDs; the
									// amount posted is curFromValue, which the text watcher or the
									// last accepted preview set, not the Double parsed above.
									new ExchangeAction().execute(
											HttpConfig.login_name_value,
											"1",//action exchange
											"1",//iPoint exchange
											partnerId, // src partner ID
											cardId, // src card ID
											curLpId, // src point ID
											curFromValue + "", // srcAmount
											"0", // dstPartnerId,
											"0", // dstCardId,
											"0", // dstPointId,
											HttpConfig.platform_value);
								} catch (Exception e) {
									setLog.Log("CardDetail", "error1", mActivity);
								}
								return null;
							}
						}, null);
			} else if (lp_value.length() <= 0) {
				// An empty field only prompts the user to enter a point amount.
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.msg_insert_point),
						Toast.LENGTH_LONG).show();
			}
		}catch (Exception e) {}
	}
	
	/**
	 * Builds a picker listing every loyalty point type of card, one inflated row per type, and
	 * keeps the dialog in srcSelectBox. It reads card directly, so it relies on
	 * GetMemberPointExchangeInfo having set card and its loyaltyPointsList first.
	 */
	private void showDstSelectedDialog() {
		/*** initial layout variable ***/
		View view = getLayoutInflater().inflate(R.layout.dst_select_box, null);
		LinearLayout main_view = (LinearLayout) view.findViewById(R.id.main_view);
		
		/*** insert loyalty points into main_view ***/
		Card thisCard = card;
			for (int j = 0; j < thisCard.loyaltyPointsList.size(); j++) {
				LoyaltyPoints thisLp = thisCard.loyaltyPointsList.get(j);
				/*** initial layout variable ***/
				View item_view = getLayoutInflater().inflate(R.layout.dst_select_box_item,	null);
				LinearLayout heading = (LinearLayout) item_view.findViewById(R.id.heading);
				TextView card_name = (TextView) item_view.findViewById(R.id.card_name);
				card_name.setText(thisCard.getCardName() + " (" + thisCard.getPartnerName() + ")");
				TextView lp_name = (TextView) item_view.findViewById(R.id.lp_name);
				lp_name.setText(thisLp.getLpName());
				
				// Only the first row keeps its heading, so the card and partner name appear once
				// above the list.
				if (j > 0) {
					heading.setVisibility(View.GONE);
				}
				lp_name.setOnClickListener(srcItemOnClick(thisCard, thisLp));
				main_view.addView(item_view);
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(view);
		srcSelectBox = builder.create();
		srcSelectBox.show();
	}
	/**
	 * Returns a row listener that closes the picker and makes lp the source: shows its name and
	 * rates, resets the amount and balance, and redraws the summary with nothing used yet.
	 */
	private View.OnClickListener srcItemOnClick(final Card card, final LoyaltyPoints lp) {
		return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	try {
					srcSelectBox.dismiss();
					curFromLpName = lp.getLpName();
					lpName.setText(curFromLpName);
					fromRatio.setText(lp.srcRate);
					toRatio.setText(lp.dstRate);
					// Clearing the field fires the text watcher, which zeroes curFromValue and
					// empties curInputLpValue before the new type is used.
					lpValue.setText("");
					curLpId = lp.lpId;
					curFromBalance = Double.parseDouble(lp.balance);

					updateExchangeInfo(
							card.getCardName(),
							curFromLpName,
							"",
							curFromBalance + "",
							curFromBalance + "",
							curiPoint + "",
							"",
							"");
				} catch (Exception e) {
				}
            }
        };
	}
	/**
	 * Offers the same choice as showDstSelectedDialog through a plain list of lpItems names, using
	 * the chosen index into card.loyaltyPointsList; it does nothing until lpItems has been filled.
	 */
	private void showSelectLpDialog() {
		try {
			if (lpItems != null && lpItems.length > 0) {
				dialog.selectBox(mActivity.getString(R.string.ex_select_lp), lpItems, mActivity, new Callable<Object>() {
							@Override
							public Object call() {
								// The index lines up with loyaltyPointsList because lpItems was
								// built from that list in the same order.
								int selectedItemId = dialog.getSelectedItemId();
								curFromLpName = card.loyaltyPointsList.get(selectedItemId).getLpName();
								lpName.setText(curFromLpName);
								fromRatio.setText(card.loyaltyPointsList.get(selectedItemId).srcRate);
								toRatio.setText(card.loyaltyPointsList.get(selectedItemId).dstRate);
								lpValue.setText("");
								curLpId = card.loyaltyPointsList.get(selectedItemId).lpId;
								curFromBalance = Double.parseDouble(card.loyaltyPointsList.get(selectedItemId).balance);

								updateExchangeInfo(
										card.getCardName(),
										curFromLpName,
										"",
										curFromBalance + "",
										curFromBalance + "",
										curiPoint + "",
										"",
										"");
								
								return null;
							}
						});
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Both lpName and lpSelectButton get one of these, so tapping either reopens the picker.
	 */
	private View.OnClickListener selectLpOnClickListener() {
		return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
				showDstSelectedDialog();
            }
        };
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exchange2i_point, menu);
		// Kept so that ExchangeAction can hide the submit item and reveal the close item after a
		// successful exchange.
		menu_submitButton = menu.findItem(R.id.exchangeButton);
		closeButton = menu.findItem(R.id.closeButton);
		closeButton.setVisible(false);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_exchange2i_point);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Home and the close item both leave the screen; the exchange item runs the same checks as the
	 * on-screen submit button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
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
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	
	/**
	 * Loads the member's exchange info in the background and, on the main thread, builds card from
	 * the first entry of "cards", sets curiPoint from "iPointBalance" and selects the first
	 * loyalty point type. A failed request shows a network error and closes the screen; an empty
	 * card or point list shows an alert whose confirm closes it.
	 */
	public class GetMemberPointExchangeInfo extends AsyncTask<String,Void,JSONObject> {
		boolean network_error;
		String partnerId, cardId;
		public GetMemberPointExchangeInfo() {
			super();
			network_error = false;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = {
					"name", "type", "partnerId", "cardId", "platform"
					};
			String[] postDataValue = params;
			partnerId = params[1];
			cardId = params[2];
			JSONObject result = null;
			try {
				// HttpRetriever.getData posts the names and values as pairs; the payload sits
				// under a key made of the endpoint name plus HttpConfig.Result.
				JSONObject response_data = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeInfo);
				result = response_data.getJSONObject(HttpConfig.iMemberPointExchangeInfo + HttpConfig.Result);
			} catch (Exception e) {
				// Any failure here, including a missing result key, counts as a network error, so
				// onPostExecute closes the screen.
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return result;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismissLoading();
			if (network_error) {
		        Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
	        	finish();
			} else {
				try {
					JSONArray cards = result.getJSONArray("cards");
					curiPoint = Double.parseDouble(result.getString("iPointBalance"));
					if (cards.length() > 0) {
						// Only the first card is read; further entries are ignored.
						JSONObject jCard = cards.getJSONObject(0);
						card = new Card(
								jCard.getString("partnerId"),
								jCard.getString("cardId"),
								jCard.getString("partnerName"),
								jCard.getString("partnerName_zh"),
								jCard.getString("partnerName_en"),
								jCard.getString("cardName"),
								jCard.getString("cardName_zh"),
								jCard.getString("cardName_en")
								);
							ArrayList<LoyaltyPoints> lpList = new ArrayList<LoyaltyPoints>();
							partner_name.setText(card.getPartnerName());
							JSONArray loyaltyPoints = jCard.getJSONArray("loyaltyPoints");
							for (int j=0;j<loyaltyPoints.length();j++) {
								JSONObject jlp = loyaltyPoints.getJSONObject(j);
								LoyaltyPoints lp = new LoyaltyPoints(
										jlp.getString("lpId"),
										jlp.getString("lpName"),
										jlp.getString("lpName_zh"),
										jlp.getString("lpName_en"),
										jlp.getString("balance"),
										jlp.getDouble("ratio"),
										jlp.getString("srcRate"),
										jlp.getString("dstRate")
										);
								lpList.add(lp);
							}
							// The first point type becomes the default source: its ID, name, rates
							// and balance fill the form before the picker opens.
							if (loyaltyPoints.length() > 0) {
								card.loyaltyPointsList = lpList;
								lpItems = new String[card.loyaltyPointsList.size()];
								for (int k=0;k<card.loyaltyPointsList.size();k++) {
									lpItems[k] = card.loyaltyPointsList.get(k).getLpName();
								}
								lpName.setText(card.loyaltyPointsList.get(0).getLpName());
								fromRatio.setText(card.loyaltyPointsList.get(0).srcRate);
								toRatio.setText(card.loyaltyPointsList.get(0).dstRate);
								curLpId = card.loyaltyPointsList.get(0).lpId;
								curFromLpName = card.loyaltyPointsList.get(0).getLpName();
								curFromBalance = Double.parseDouble(card.loyaltyPointsList.get(0).balance);

								updateExchangeInfo(
										card.getCardName(),
										curFromLpName,
										"",
										curFromBalance + "",
										curFromBalance + "",
										curiPoint + "",
										"",
										"");

								// Opens the picker right away so the user can keep or change the
								// default choice.
								showDstSelectedDialog();
							} else {
								SimpleDialog.alert(
										mActivity.getString(R.string.alert),
										mActivity.getString(R.string.no_lp),
										mActivity.getString(R.string.confirm), mActivity,
										new Callable<Object>() {
											@Override
											public Object call() {
												mActivity.finish();
												return null;
											}
										});
								return;
							}
					} else {
						// Same handling when the response holds no cards at all.
						SimpleDialog.alert(
								mActivity.getString(R.string.alert),
								mActivity.getString(R.string.no_lp),
								mActivity.getString(R.string.confirm), mActivity,
								new Callable<Object>() {
									@Override
									public Object call() {
										mActivity.finish();
										return null;
									}
								});
					}
				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}
		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}
	}
	
	/**
	 * Fetches a server-side quote for the current amount without exchanging it (action 0);
	 * curLpValueString records the input the request was made for.
	 */
	public class PreviewAction extends AsyncTask<String,Void,JSONObject> {
		String partnerId, cardId, curLpValueString;
		public PreviewAction(String lpValue) {
			super();
			this.curLpValueString = lpValue;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = {
					"name", "action", "type", "srcPartnerId", "srcCardId", "srcPointId", "srcAmount", "dstPartnerId", "dstCardId", "dstPointId", "platform"
					};
			String[] postDataValue = params;
			partnerId = params[1];
			cardId = params[2];
			JSONObject result = null;
			try {
				JSONObject response_data = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeAction);
				result = response_data.getJSONObject(HttpConfig.iMemberPointExchangeAction + HttpConfig.Result);
			} catch (Exception e) {
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return result;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// A reply is applied only if the input has not changed since the request: after typing
			// 150 then 1500, a late reply for "150.0" is dropped because curInputLpValue is now
			// "1500.0".
			boolean isValid = curLpValueString.equals(curInputLpValue);
			try {
				// When isValid is false the result is never read; otherwise a null result throws
				// and is only logged.
				if (isValid && result.getBoolean("result")) {
					fromRatio.setText(result.getString("srcRate"));
					toRatio.setText(result.getString("dstRate"));

					if (lpValue.getText().toString().length() > 0) {
						double lp_value = Double.parseDouble(result.getString(
								"srcAmount"));
						iPointValue.setText(SimpleString.commaFormat(result
								.getString("dstAmount") + "", false));
						curFromValue = lp_value;
						curiPointExchangeValue = Double
								.parseDouble(result.getString("dstAmount"));
					} else {
						iPointValue.setText("");
						curFromValue = 0;
						curiPointExchangeValue = 0;
					}

					// With balance 1000, srcAmount 200, dstAmount 20 and curiPoint 50, the
					// remaining balance shows 800.0 and the new iPoint total 70.0.
					updateExchangeInfo(
						card.getCardName(),
						curFromLpName,
						result.getString("srcAmount"),
						(curFromBalance - curFromValue) + "",
						curFromBalance + "",
						curiPoint + "",
						curiPointExchangeValue + "",
						(curiPoint + curiPointExchangeValue) + "");
				}
			} catch (Exception e) {
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Performs the real exchange (action 1) after confirmation and switches the screen to its
	 * success state, or shows the server's error message.
	 */
	public class ExchangeAction extends AsyncTask<String, Void, JSONObject> {
		boolean network_error;
		String partnerId, cardId;

		public ExchangeAction() {
			super();
			network_error = false;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String[] postDataName = { "name", "action", "type",
					"srcPartnerId", "srcCardId", "srcPointId", "srcAmount",
					"dstPartnerId", "dstCardId", "dstPointId", "platform" };
			String[] postDataValue = params;
			partnerId = params[1];
			cardId = params[2];
			JSONObject result = null;
			try {
				JSONObject response_data = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iMemberPointExchangeAction);
				result = response_data.getJSONObject(HttpConfig.iMemberPointExchangeAction + HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismissLoading();
			if (network_error) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				mActivity.finish();
			} else {
				try {
					// On success the menu hides the submit item and shows the close item in its
					// place.
					if (result.getBoolean("result")) {
						menu_submitButton.setVisible(false);
						closeButton.setVisible(true);
						if (lpValue.getText().toString().length() > 0) {
							double lp_value = Double.parseDouble(result
									.getString("srcAmount"));
							iPointValue.setText(SimpleString.commaFormat(result
									.getString("dstAmount") + "", false));
							curFromValue = lp_value;
							curiPointExchangeValue = Double.parseDouble(result
									.getString("dstAmount"));
							// The labels switch to their after-exchange wording.
							ex_from_original_balance.setText(mActivity.getString(R.string.ex_from_original_balance_2));
							ex_ipoints.setText(mActivity.getString(R.string.ex_ipoints_2));
						} else {
							iPointValue.setText("");
							curFromValue = 0;
							curiPointExchangeValue = 0;
						}

						// Same arithmetic as in PreviewAction, now from the confirmed srcAmount
						// and dstAmount.
						updateExchangeInfo(
								card.getCardName(),
								curFromLpName,
								result.getString("srcAmount"),
								(curFromBalance - curFromValue) + "",
								curFromBalance + "",
								curiPoint + "",
								curiPointExchangeValue + "",
								(curiPoint + curiPointExchangeValue) + "");

						// hide virtual keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard, swaps the form for the success section and shows the
						// returned voucher number, then scrolls to the top so the message is in
						// view.
						imm.hideSoftInputFromWindow(lpValue.getWindowToken(), 0);
						exchange_setting_section.setVisibility(View.GONE);
						msg_success_section.setVisibility(View.VISIBLE);
						submit_button_layout.setVisibility(View.GONE);

						iVoucher.setText(result.getString("iVoucherNum"));

						mainScrollView.fullScroll(ScrollView.FOCUS_UP);
						mainScrollView.smoothScrollTo(0, 0);
					} else { // handle error message from server
						String message = "";
						// The error text key depends on UserInfo.COUNTRY: errorMsg when it is
						// "CHN", errorMsg_zh otherwise.
						if (UserInfo.COUNTRY.equals("CHN")) {
							message = result.getString("errorMsg");
						} else {
							message = result.getString("errorMsg_zh");
						}
						SimpleDialog.alert(mActivity.getString(R.string.alert),
								message,
								mActivity.getString(R.string.confirm), mActivity);
					}
				} catch (Exception e) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			dialog.dismissLoading();
		}
	}
	
	/**
	 * Writes the summary views from already-computed strings, each passed through
	 * SimpleString.commaFormat; ori_ipoints_value, which callers pass as the source balance, fills
	 * both lpBalance and from_original_balance.
	 */
	public void updateExchangeInfo(String card_name2, String lpName2, String use_points, String original_balance, String ori_ipoints_value, String ori_ipoints, String ti2ipoints_value, String to_ipoints) {
		card_name.setText(card_name2);
		lp_name.setText(lpName2);
		// A non-empty amount gets a leading minus since it is taken from the source balance; an
		// empty one stays unsigned.
		if (use_points.length() > 0) {
			from_points.setText("-" + SimpleString.commaFormat(use_points, false));
		} else {
			from_points.setText(SimpleString.commaFormat(use_points, false));
		}
		from_balance.setText(SimpleString.commaFormat(original_balance, false));
		lpBalance.setText(SimpleString.commaFormat(ori_ipoints_value, false));
		from_original_balance.setText(SimpleString.commaFormat(ori_ipoints_value, false));
		ipoints.setText(SimpleString.commaFormat(ori_ipoints, false));
		toipoints_value.setText(SimpleString.commaFormat(ti2ipoints_value, false));
		ipoints_balance.setText(SimpleString.commaFormat(to_ipoints, false));
	}
	
	/**
	 * Runs on the Timer's background thread every 500 ms and sends at most one preview per tick,
	 * only when curInputLpValue differs from the last value sent.
	 */
	public class timerTask extends TimerTask {
		@Override
		public void run() {
			if (!curInputLpValue.equals(previousInputLpValue)) {
				previousInputLpValue = curInputLpValue;
				try {
					// The preview uses action 0 with type 1, the current source IDs and
					// curFromValue as the amount; destination IDs are sent as 0.
					new PreviewAction(curInputLpValue).execute(
							HttpConfig.login_name_value,
							"0",//preview
							"1",//iPoint exchange
							partnerId, // src partner ID
							cardId, // src card ID
							curLpId, // src point ID
							curFromValue + "", // srcAmount
							"0", // dstPartnerId,
							"0", // dstCardId,
							"0", // dstPointId,
							HttpConfig.platform_value);
				} catch (Exception e) {
					setLog.Log("CardDetail", "error1", mActivity);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the preview timer so no more ticks fire once the activity is gone.
		timer.cancel();
	}
}
