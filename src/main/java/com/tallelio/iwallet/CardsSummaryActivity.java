/*
 * Lists the logged-in member's cards with their loyalty point balances. onCreate first checks
 * connectivity; offline, it only shows an alert. Online, it shows a loading dialog, configures the
 * shared ImageLoader, attaches an adapter over cardSummaryList and starts GetCardSummaryTask with
 * the login name and platform. The task parses the cards JSON into CardSummary objects with
 * LoyaltyPoint lists. onPostExecute dismisses the dialog and swaps in that list. Each row's detail
 * view opens one of three activities depending on cardId.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.CardSummary;
import com.tallelio.object.LoyaltyPoint;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardsSummaryActivity extends Activity {
	Activity mActivity;
	/**
	 * Used to size the card-name column: the screen width minus 200dp. If dip2px turns 200dp into
	 * 600px on a 1080px screen, the name gets 480px.
	 */
	int screenWidth;
	SimpleDialog dialog;
	ListView listView;
	public BaseAdapter adapter;
	ArrayList<CardSummary> cardSummaryList;
	/**
	 * Static fields, so every instance shares them; they are assigned only on the online path of
	 * onCreate.
	 */
	protected static ImageLoader imageLoader;
	static DisplayImageOptions options;
	/**
	 * Passed to every displayImage call so that fade-in tracking is shared across rows.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards_summary);
		mActivity = this;
		screenWidth = SimpleScreen.width(this);

		if (SimpleHttp.isInternetAvailable(this)) {
			// The dialog, list, image loader and adapter exist only when the connectivity check
			// passes.
			dialog = new SimpleDialog(this);
			dialog.showLoading("", this.getString(R.string.loading));
			cardSummaryList = new ArrayList<CardSummary>();
			
			File cacheDir = StorageUtils.getCacheDirectory(this);
			// Holds images in a 2,097,152-byte LRU memory cache and an unlimited disc cache in the
			// app cache directory. LIFO order loads the most recently requested images, the rows
			// now on screen, first.
			ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(
					this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024)
					.memoryCacheSizePercentage(13)
					.discCache(new UnlimitedDiscCache(cacheDir))
					.discCacheSize(50 * 1024 * 1024)
					.discCacheFileCount(100)
					.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.enableLogging().build();
			
			// Images are cached in memory and on disc and stretched exactly to the ImageView.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(imgLoaderConfig);
			listView = (ListView) this.findViewById(R.id.listView);
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return cardSummaryList.size();
				}

				@Override
				public Object getItem(int arg0) {
					return null;
				}

				@Override
				public long getItemId(int arg0) {
					return arg0;
				}

				@Override
				public View getView(final int position, View arg1,
						ViewGroup arg2) {
					// A fresh row is inflated on every call, so the loyalty rows added below never
					// pile up on a reused view.
					View view = getLayoutInflater().inflate(
							R.layout.card_summary_item, null);

					ImageView cardImage = (ImageView) view
							.findViewById(R.id.cardImage);

					// imageUrl is relative; the domain is prefixed to form the full address.
					imageLoader
							.displayImage(
									HttpConfig.Domain
											+ cardSummaryList.get(position).imageUrl,
									cardImage, options, animateFirstListener);

					TextView cardName = (TextView) view
							.findViewById(R.id.cardName);
					cardName.setLayoutParams(new LinearLayout.LayoutParams(
							screenWidth - SimpleScreen.dip2px(mActivity, 200),
							LinearLayout.LayoutParams.WRAP_CONTENT));
					cardName.setText(cardSummaryList.get(position)
							.getCardName());

					LinearLayout placeHolder = (LinearLayout) view
							.findViewById(R.id.placeHolder);
					// Each loyalty point becomes a horizontal row holding its name and its
					// comma-formatted balance, followed by a 1dp grey divider. Both text views
					// have weight 19, so they split the leftover width equally; the balance is
					// right-aligned.
					for (int j = 0; j < cardSummaryList.get(position).loyaltyPointList
							.size(); j++) {
						LinearLayout s1 = new LinearLayout(mActivity);
						s1.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

						TextView remark = new TextView(mActivity);
						remark.setText(cardSummaryList.get(position).loyaltyPointList
								.get(j).getLpName());
						remark.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 19));
						remark.setPadding(SimpleScreen.dip2px(mActivity, 10),
								SimpleScreen.dip2px(mActivity, 8),
								SimpleScreen.dip2px(mActivity, 0),
								SimpleScreen.dip2px(mActivity, 8));
						remark.setTextSize(14);

						TextView pm1 = new TextView(mActivity);
						pm1.setText(SimpleString
								.commaFormat(cardSummaryList.get(position).loyaltyPointList
										.get(j).balance));
						pm1.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 19));
						pm1.setPadding(SimpleScreen.dip2px(mActivity, 0),
								SimpleScreen.dip2px(mActivity, 8),
								SimpleScreen.dip2px(mActivity, 10),
								SimpleScreen.dip2px(mActivity, 8));
						pm1.setTextSize(14);
						pm1.setGravity(Gravity.RIGHT);

						TextView divider = new TextView(mActivity);
						divider.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						divider.setBackgroundColor(Color.parseColor("#efefef"));
						divider.setHeight(SimpleScreen.dip2px(mActivity, 1));

						placeHolder.addView(s1);
						s1.addView(remark);
						s1.addView(pm1);
						placeHolder.addView(divider);
					}

					// "mc" opens MemberDetails with the full image URL. "ic" opens IPointActivity
					// with partnerId and cardId. Any other id opens CardDetail with the same two
					// extras.
					if (cardSummaryList.get(position).cardId.equals("mc")) {
						view.findViewById(R.id.detail).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										Intent i = new Intent();
										i.putExtra("imageUrl", HttpConfig.Domain + cardSummaryList.get(position).imageUrl);
										i.setClass(mActivity,
												MemberDetails.class);
										startActivity(i);
									}
								});
					} else if (cardSummaryList.get(position).cardId.equals("ic")) {
						view.findViewById(R.id.detail).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										Intent i = new Intent();
										i.putExtra("partnerId",
												cardSummaryList.get(position).partnerId);
										i.putExtra("cardId",
												cardSummaryList.get(position).cardId);
										i.setClass(mActivity,
												IPointActivity.class);
										startActivity(i);
									}
								});
					} else {
						view.findViewById(R.id.detail).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										Intent i = new Intent();
										i.putExtra(
												"partnerId",
												cardSummaryList.get(position).partnerId);
										i.putExtra("cardId",
												cardSummaryList.get(position).cardId);
										i.setClass(mActivity, CardDetail.class);
										startActivity(i);
									}
								});
					}

					return view;
				}

			};

			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			try {
				// Values are paired by index with the names "name" and "platform" in
				// doInBackground.
				new GetCardSummaryTask().execute(
						HttpConfig.login_name_value,
						HttpConfig.platform_value);
			} catch (Exception error) {
			}
		} else {
			// When offline, only this alert is shown and no request is made.
			SimpleDialog
					.alert(this.getString(R.string.alert),
							this.getString(R.string.client_protocol_error),
							this.getString(R.string.confirm), this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cards_summary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the 500ms fade plays only the first time each image URI
		 * loads in the process, whichever instance or thread loads it. The list grows with each
		 * distinct URI.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a later successful load still
			// fades in.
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

	public class GetCardSummaryTask extends
			AsyncTask<String, Void, ArrayList<CardSummary>> {
		boolean network_error = false;

		protected ArrayList<CardSummary> doInBackground(String... param) {

			String[] _postData_name = new String[] { "name",
					"platform" };
			String[] _postData = param;
			// Cards parsed before an exception remain here, but onPostExecute ignores the result
			// when network_error is set.
			ArrayList<CardSummary> csList = new ArrayList<CardSummary>();
			try {
				JSONObject jObject = HttpRetriever.getData(_postData_name,
						_postData, HttpConfig.URL+HttpConfig.iMemberCardSummary).getJSONObject(HttpConfig.iMemberCardSummary+HttpConfig.Result);
				
				JSONArray cards = jObject.getJSONArray("cards");

				// getString throws on any missing key, which marks the whole task as a network
				// error.
				for (int i = 0; i < cards.length(); i++) {
					String partnerId = cards.getJSONObject(i).getString(
							"partnerId");
					String cardId = cards.getJSONObject(i)
							.getString("cardId");
					String cardName = cards.getJSONObject(i)
							.getString("cardName");
					String cardName_zh = cards.getJSONObject(i)
							.getString("cardName_zh");
					String cardName_en = cards.getJSONObject(i)
							.getString("cardName_en");
					String memberNum = cards.getJSONObject(i).getString(
							"memberNum");
					String memberCardNum = cards.getJSONObject(i).getString(
							"memberCardNum");
					String imageUrl = cards.getJSONObject(i).getString(
							"imageUrl");

					CardSummary cs = new CardSummary(partnerId, cardId,
							cardName, cardName_zh, cardName_en, memberNum,
							memberCardNum, imageUrl);
					ArrayList<LoyaltyPoint> loyaltyPointList = new ArrayList<LoyaltyPoint>();

					JSONArray items = cards.getJSONObject(i).getJSONArray(
							"loyaltyPoints");
					for (int itemIdx = 0; itemIdx < items.length(); itemIdx++) {
						JSONObject item = items.getJSONObject(itemIdx);
						
						LoyaltyPoint lp = new LoyaltyPoint(item
								.getString("lpId"), item.getString("lpName"),
								item.getString("lpName_zh"), item
										.getString("lpName_en"), item
										.getString("balance"));
						loyaltyPointList.add(lp);
					}

					// The loyalty list is attached only after all its items have parsed.
					cs.loyaltyPointList = loyaltyPointList;
					csList.add(cs);
				}

			} catch (Exception e) {
				network_error = true;
			}
			return csList;
		}

		protected void onPostExecute(ArrayList<CardSummary> result) {

			// The dialog is dismissed on both outcomes before anything else.
			dialog.dismissLoading();
			if (network_error) {

				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
			} else {
				// The field is replaced rather than filled; the adapter reads the field on each
				// call, so notifyDataSetChanged shows the new cards.
				cardSummaryList = result;
				adapter.notifyDataSetChanged();
			}
		}

		protected void onCancelled() {
			// A cancelled task also clears the loading dialog, which would otherwise stay up.
			dialog.dismissLoading();
		}
	};
}
