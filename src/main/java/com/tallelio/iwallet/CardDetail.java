/*
 * Shows the member details, loyalty-point balances and agreements of one card. onCreate reads
 * partnerId, cardId and hasIpoint from the Intent, looks up the stored Card through UserInfo,
 * binds views, wires buttons that open other screens, and loads the card image. onResume starts
 * GetCardDetailTask each time the screen resumes; it posts the request off the UI thread, then
 * parses the JSON reply into LoyaltyPoints, Card and Agreement objects, saves the result through
 * UserInfo.setCardDetail and fills the views. The loading dialog shown in onCreate is closed by
 * the task when it finishes or is cancelled.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.Agreement;
import com.tallelio.object.Card;
import com.tallelio.object.LoyaltyPoints;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleHttp;
import com.simple.util.SimpleScreen;
import com.simple.util.SimpleString;
import com.simple.util.SimpleTransition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardDetail extends Activity {

	/**
	 * Fades an image in only the first time its URI is shown. The list is static, so an image
	 * already shown by an earlier instance of this screen appears without the fade.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Grows by one entry for each distinct URI that loads successfully. Nothing in this class
		 * removes entries.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a later successful load of the
			// same URI still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Expects four params in the order of postDataName: login name, partnerId, cardId, platform.
	 * onResume passes them in that order.
	 */
	public class GetCardDetailTask extends
			AsyncTask<String, Void, JSONObject> {
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the error toast and
		 * parsing the reply.
		 */
		boolean network_error = false;
		/**
		 * These keep the ids the request was actually sent with, so the cache entry in
		 * onPostExecute matches the request. They hide the activity fields of the same names.
		 */
		String partnerId;
		String cardId;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject cdResult = null;
			String[] postDataName = { "name", "partnerId", "cardId",
					"platform" };
			// Values are paired with names by position, so params[1] is sent as partnerId and
			// params[2] as cardId.
			String[] postDataValue = params;
			String partnerId = params[1];
			String cardId = params[2];
			this.partnerId = partnerId;
			this.cardId = cardId;
			JSONObject jSonCd;
			try {
				jSonCd = HttpRetriever.getData(postDataName, postDataValue,
						HttpConfig.URL + HttpConfig.CardDetail);
				// The result object sits under the endpoint name joined with the Result suffix.
				cdResult = jSonCd.getJSONObject(HttpConfig.CardDetail
						+ HttpConfig.Result);

			} catch (Exception err) {
				// Any failure, including a reply without the result key, is reported as a network
				// error, and null is passed on.
				network_error = true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
			}

			return cdResult;
		}

		@Override
		protected void onPostExecute(JSONObject cdResult) {
			// Dismissed before branching, so the dialog closes on both the error path and the
			// success path.
			dialog.dismissLoading();
			if (network_error) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// Each loyalty-point entry must have all nine keys. A missing one throws
					// JSONException, which skips the rest of this block and lands in the catch at
					// the end, so neither the cache nor the views change.
					ArrayList<LoyaltyPoints> lpsList = new ArrayList<LoyaltyPoints>();
					JSONArray jarray = cdResult
							.getJSONArray("loyaltyPoints");

					for (int i = 0; i < jarray.length(); i++) {

						// The point balance is read as a string here, while a Card balance below
						// is read as a double.
						lpsList.add(new LoyaltyPoints(jarray.getJSONObject(i)
								.getString("lpId"), jarray.getJSONObject(
								i).getString("lpName"), jarray
								.getJSONObject(i)
								.getString("lpName_zh"), jarray
								.getJSONObject(i).getString("lpName_en"),
								jarray.getJSONObject(i).getBoolean(
										"exToiPoint"), jarray
										.getJSONObject(i).getBoolean(
												"exFromiPoint"), jarray
										.getJSONObject(i).getDouble(
												"toRatio"), jarray
										.getJSONObject(i).getDouble(
												"fromRatio"), jarray
										.getJSONObject(i).getString(
												"balance")));
					}
					
					JSONArray agreements = cdResult
							.getJSONArray("agreement");
					ArrayList<Agreement> agrList = new ArrayList<Agreement>();
					for (int i=0; i<agreements.length();i++){
						// Each agreement's nested cards array is built into its own list first,
						// because the Agreement constructor takes it as its last argument.
						JSONArray cards = agreements.getJSONObject(i).getJSONArray("cards");
						ArrayList<Card> cardList = new ArrayList<Card>();
						for (int j=0; j<cards.length(); j++){
							cardList.add(new Card(
									cards.getJSONObject(j).getString("cardId"),
									cards.getJSONObject(j).getString("cardName"),
									cards.getJSONObject(j).getString("cardName_zh"),
									cards.getJSONObject(j).getString("cardName_en"),
									cards.getJSONObject(j).getString("lpId"),
									cards.getJSONObject(j).getString("lpName"),
									cards.getJSONObject(j).getString("lpName_zh"),
									cards.getJSONObject(j).getString("lpName_en"),
									cards.getJSONObject(j).getDouble("balance")
									));
						}
						
						agrList.add(new Agreement(
								agreements.getJSONObject(i).getString("code"),
								agreements.getJSONObject(i).getString("name"),
								agreements.getJSONObject(i).getString("name_zh"),
								agreements.getJSONObject(i).getString("name_en"),
								agreements.getJSONObject(i).getString("desc"),
								agreements.getJSONObject(i).getString("desc_zh"),
								agreements.getJSONObject(i).getString("desc_en"),
								agreements.getJSONObject(i).getString("imageUrl"),
								agreements.getJSONObject(i).getString("psPartnerId"),
								agreements.getJSONObject(i).getString("psPartnerName"),
								agreements.getJSONObject(i).getString("psPartnerName_zh"),
								agreements.getJSONObject(i).getString("psPartnerName_en"),
								agreements.getJSONObject(i).getString("ptPartnerId"),
								agreements.getJSONObject(i).getString("ptPartnerName"),
								agreements.getJSONObject(i).getString("ptPartnerName_zh"),
								agreements.getJSONObject(i).getString("ptPartnerName_en"),
								agreements.getJSONObject(i).getString("startDate"),
								agreements.getJSONObject(i).getString("endDate"),
								cardList
								));
					}
					
					// Fully qualified because the model class has the same simple name as this
					// activity. The result goes into the activity field, not a local.
					cardDetail = new com.tallelio.object.CardDetail(
							cdResult.getString("memberNum"),
							cdResult.getString("memberCardNum"),
							cdResult.getString("name"),
							cdResult.getString("mobile"),
							cdResult.getString("email"),
							cdResult.getString("registrationDate"),
							lpsList, agrList);

					// Cached under the partner and card ids the request used.
					UserInfo.setCardDetail(partnerId, cardId, cardDetail);

					// Card and partner names come from the Card found in onCreate, not from this
					// reply.
					cardName.setText(card.getCardName());

					partnerName.setText(card.getPartnerName());
					tv_member_num.setText(cardDetail.memberNum);
					tv_card_num.setText(cardDetail.cardNum);
					tv_member_name.setText(cardDetail.name);
					tv_member_mobile.setText(cardDetail.mobile);
					tv_member_email.setText(cardDetail.email);
					tv_member_registration_date
							.setText(cardDetail.registrationDate);
					
					// Cleared first so that each resume rebuilds the rows instead of appending a
					// second set.
					lpPlaceHolder.removeAllViews();
					for (int i = 0; i < cardDetail.loyaltyPointsList.size(); i++) {
						View v = getLayoutInflater().inflate(R.layout.card_detail_item, null);
						LinearLayout l = (LinearLayout) v.findViewById(R.id.container);
						
						TextView name = (TextView)v.findViewById(R.id.name);
						name.setText(cardDetail.loyaltyPointsList.get(i).getLpName());
						TextView value = (TextView)v.findViewById(R.id.value);
						// The balance string is formatted with commaFormat before display.
						value.setText(SimpleString.commaFormat(cardDetail.loyaltyPointsList.get(i).balance));

						lpPlaceHolder.addView(v);

						// Each row gets its own position and the row count. Tapping the second of
						// three rows sends tabIndex 1 and total 3 to LoyaltyPointsRecords.
						name.setOnClickListener(new recordOnClickListener(i, cardDetail.loyaltyPointsList.size()));
					}
					
					// Old agreement rows are cleared and rebuilt only when the reply has
					// agreements. With zero agreements the section is hidden, and any earlier rows
					// stay inside it.
					if (cardDetail.agreementList.size()>0){
						agreementPlaceHolder.removeAllViews();
						for (int i = 0; i < cardDetail.agreementList.size(); i++) {
							View v = getLayoutInflater().inflate(R.layout.card_detail_item, null);
							LinearLayout l = (LinearLayout) v.findViewById(R.id.container);
							
							TextView name = (TextView)v.findViewById(R.id.name);
							name.setText(cardDetail.agreementList.get(i).getName());
							TextView value = (TextView)v.findViewById(R.id.value);
							// Agreement rows reuse the balance layout, so the value column is
							// blanked.
							value.setText("");
							
							agreementPlaceHolder.addView(v);
							
							// The listener keeps the Agreement object itself, which it later hands
							// to AgreementDetailActivity.
							name.setOnClickListener(new AgreementDetailOnClickListener(cardDetail.agreementList.get(i)));
						}
						agreementSection.setVisibility(View.VISIBLE);
					} else {
						agreementSection.setVisibility(View.GONE);
					}
						
				} catch (Exception err) {
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask does not call onPostExecute after a cancel, so the dialog has to be closed
			// here as well.
			dialog.dismissLoading();
		}
	}

	/**
	 * Static, so it is shared by every instance of this screen. Each onCreate that gets past the
	 * connectivity check assigns these again.
	 */
	protected static ImageLoader imageLoader;
	static DisplayImageOptions options;
	Activity mActivity;
	String cardId;
	String partnerId;
	TextView cardName;
	TextView partnerName;
	TextView tv_member_num;
	TextView tv_card_num;
	TextView tv_member_name;
	TextView tv_member_mobile;
	TextView tv_member_email;
	TextView tv_member_registration_date;
	ImageView cardImage;
	TextView topupRecordsButton;
	TextView exchange2iPointButton;
	TextView exchange2OtherButton;
	TextView exchange_record;
	LinearLayout agreementSection;
	SimpleDialog dialog;
	Card card;
	com.tallelio.object.CardDetail cardDetail;
	RelativeLayout exchange_to_iPoint_container;
	TextView exchange_to_iPoint_linebreak;
	LinearLayout container;
	LinearLayout lpPlaceHolder;
	LinearLayout agreementPlaceHolder;

	/**
	 * One listener per activity instance, but all of them share the static displayedImages list.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_detail);
		// Kept as the Context for the inner task and the click listeners.
		mActivity = this;

		Intent i = getIntent();
		Bundle bd = i.getExtras();
		String partnerId = bd.getString("partnerId");
		String cardId = bd.getString("cardId");
		boolean hasIpoint = bd.getBoolean("hasIpoint");
		this.cardId = cardId;
		this.partnerId = partnerId;
		// This Card supplies the title, the image URL and the ids sent by each button below.
		card = UserInfo.getCard(partnerId, cardId);

		dialog = new SimpleDialog(this);
		// The dialog is shown before the connectivity check, so the offline branch has to dismiss
		// it itself.
		dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		// When offline, only the alert is shown. The views below are not looked up, and no
		// listeners or image are set.
		if (!SimpleHttp.isInternetAvailable(this)) {
			SimpleDialog.alert(this.getString(R.string.alert),
					this.getString(R.string.client_protocol_error),
					this.getString(R.string.confirm), this);
			dialog.dismissLoading();
		} else {

			container = (LinearLayout) findViewById(R.id.container);

			cardImage = (ImageView) findViewById(R.id.cardImage);

			cardName = (TextView) findViewById(R.id.cardName);
			// The card name is fixed to the screen width minus 132 dp converted to pixels, with
			// height wrapping its content.
			cardName.setLayoutParams(new LinearLayout.LayoutParams(SimpleScreen
					.width(mActivity) - SimpleScreen.dip2px(mActivity, 132),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			partnerName = (TextView) findViewById(R.id.partnerName);
			tv_member_num = (TextView) findViewById(R.id.member_num);
			tv_card_num = (TextView) findViewById(R.id.card_num);
			tv_member_name = (TextView) findViewById(R.id.member_name);
			tv_member_mobile = (TextView) findViewById(R.id.member_mobile);
			tv_member_email = (TextView) findViewById(R.id.member_email);
			tv_member_registration_date = (TextView) findViewById(R.id.member_registration_date);
			lpPlaceHolder = (LinearLayout) findViewById(R.id.loyaltyPointsPlaceHolder);			

			topupRecordsButton = (TextView) findViewById(R.id.topup_records);
			exchange2iPointButton = (TextView) findViewById(R.id.exchange_to_iPoint);
			exchange2OtherButton = (TextView) findViewById(R.id.exchange_to_other);
			exchange_to_iPoint_container = (RelativeLayout) findViewById(R.id.exchange_to_iPoint_container);
			exchange_to_iPoint_linebreak = (TextView) findViewById(R.id.exchange_to_iPoint_linebreak);
			// A missing extra reads as false, so the exchange-to-iPoint row and its separator are
			// hidden unless the caller sets hasIpoint to true.
			if (hasIpoint == false){
				exchange_to_iPoint_container.setVisibility(View.GONE);
				exchange_to_iPoint_linebreak.setVisibility(View.GONE);
			}
			
			agreementSection = (LinearLayout) findViewById(R.id.agreementSection);
			agreementPlaceHolder = (LinearLayout) findViewById(R.id.agreementPlaceHolder);

			// This button and exchange_record both open LoyaltyPointsRecords with only the two
			// ids. The per-row listener also adds tabIndex and total.
			topupRecordsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent i = new Intent();
					i.putExtra("cardId", card.cardId);
					i.putExtra("partnerId", card.partnerId);
					i.setClass(mActivity, LoyaltyPointsRecords.class);
					startActivity(i);

				}
			});

			exchange2iPointButton
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							Intent i = new Intent();
							i.putExtra("cardId", card.cardId);
							i.putExtra("partnerId", card.partnerId);
							i.setClass(mActivity, Exchange2iPointActivity.class);
							startActivity(i);

						}
					});
			exchange2OtherButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent i = new Intent();
					i.putExtra("cardId", card.cardId);
					i.putExtra("partnerId", card.partnerId);
					i.setClass(mActivity, Lp2LpSelectionActivity.class);
					startActivity(i);

				}
			});
			exchange_record = (TextView) findViewById(R.id.exchange_record);
			exchange_record.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("cardId", card.cardId);
					i.putExtra("partnerId", card.partnerId);
					i.setClass(mActivity, LoyaltyPointsRecords.class);
					startActivity(i);
				}
			});

			this.setTitle(card.getCardName());

			File cacheDir = StorageUtils.getCacheDirectory(this);

			ImageLoaderConfiguration config;
			// Images are decoded at reduced thread priority, and LIFO order loads the most recent
			// display request first. The memory cache is an LRU of 2 MiB, and the disc cache sits
			// in the app cache directory.
			config = new ImageLoaderConfiguration.Builder(this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024)
					.memoryCacheSizePercentage(13)
					.discCache(new UnlimitedDiscCache(cacheDir))
					.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
					.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.enableLogging().build();

			// Images are cached in memory and on disc and are stretched to exactly fill the view.
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

			imageLoader = ImageLoader.getInstance();

			imageLoader.init(config);

			// The card's imageUrl is appended to the configured domain to form the full address.
			imageLoader.displayImage(HttpConfig.Domain + card.imageUrl,
					cardImage, options, animateFirstListener);

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home by
		// finishing this screen.
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.card_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.action_refresh:
			Intent i = new Intent();
			i.putExtra("partnerId", this.partnerId);
			i.putExtra("cardId", this.cardId);
			// hasIpoint is read from the current Intent with a default of false, matching how
			// onCreate reads it.
			i.putExtra("hasIpoint", getIntent().getBooleanExtra("hasIpoint", false));
			i.setClass(mActivity, CardDetail.class);
			// Refresh restarts this activity with the same extras, so the exchange-to-iPoint row
			// stays as it was.
			SimpleTransition.changeActivity(mActivity, CardDetail.class, i);
			result = true;
			break;

		case android.R.id.home:
			// Finishing returns to whichever screen opened this one.
			this.finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Opens the Loading screen and clears the static Loading.done flag after the launch is
	 * requested.
	 */
	protected void loading() {
		Intent intent = new Intent(this, Loading.class);
		startActivity(intent);
		Loading.done = false;
	}

	@Override
	protected void onResume() {
		// Runs on the first display and again whenever the user returns from a screen opened here,
		// so the balances are fetched fresh each time.
		super.onResume();
		try {
			new GetCardDetailTask().execute(HttpConfig.login_name_value,
					partnerId, cardId, HttpConfig.platform_value);
		} catch (Exception err) {
			setLog.Log("CardDetail", "error1", mActivity);
		}
	}

	/**
	 * Carries the tapped row's position and the row count into the records screen's extras.
	 */
	public class recordOnClickListener implements View.OnClickListener {

		int tabIndex;
		int total;

		public recordOnClickListener(int tabIndex, int total) {
			this.tabIndex = tabIndex;
			this.total = total;
		}

		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("cardId", card.cardId);
			i.putExtra("partnerId", card.partnerId);
			i.putExtra("tabIndex", tabIndex);
			i.putExtra("total", total);
			i.setClass(mActivity, LoyaltyPointsRecords.class);
			startActivity(i);
		}
	}
	public class AgreementDetailOnClickListener implements View.OnClickListener {

		Agreement agreement;

		public AgreementDetailOnClickListener(Agreement agreement) {
			this.agreement = agreement;
		}

		public void onClick(View v) {
			// The full Agreement is passed through a static field on the target activity, set
			// before startActivity. Only the name and code travel as Intent extras.
			AgreementDetailActivity.agreement = agreement;
			Intent i = new Intent();
			i.putExtra("name", agreement.getName());
			i.putExtra("code", agreement.code);
			i.setClass(mActivity, AgreementDetailActivity.class);
			startActivity(i);
		}
	}
}
