/*
 * Shows the member's iPoint balance with the partner card image, and links out to four related
 * screens. onCreate first checks connectivity. When offline it only shows an alert and binds no
 * views, so tv_balance stays null. When online it finds the card named by the partnerId and cardId
 * extras, shows the cached UserInfo.ipoint, wires the buttons and loads the card image through a
 * newly configured ImageLoader. Each onResume then runs GetCardInfo, which fetches the current
 * balance, stores it back in UserInfo.ipoint and either rewrites the balance text or shows a
 * network-error toast.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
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
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.Card;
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

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class IPointActivity extends Activity {
	
	/**
	 * Static, so the loader and options are shared by all instances; onCreate reassigns both each
	 * time it takes the online branch.
	 */
	protected static ImageLoader imageLoader;
	static DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	Activity mActivity;
	
	/**
	 * Looked up from UserInfo in onCreate; the exchange button's click reads its ids.
	 */
	Card card;
	com.tallelio.object.CardDetail cardDetail;
	ImageView cardImage;

	TextView tv_balance;
	TextView iVoucherButton;
	TextView iVoucherRecordsButton;
	TextView exchangeIPointButton;
	TextView exchangeIPointRecordsButton;
	
	TextView cardName;

	SimpleDialog dialog;
	
	LinearLayout container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipoint);
		mActivity = this;
		
		// When offline, nothing in the else branch runs: no views are looked up, no listeners are
		// set and no image loads.
		if (!SimpleHttp.isInternetAvailable(this))
			SimpleDialog.alert(getString(R.string.alert),
					getString(R.string.client_protocol_error), getString(R.string.confirm), this);
		else {
			// set partner card info
			Intent i = getIntent();
			Bundle extras = i.getExtras();
			String partnerId = extras.getString("partnerId");
			String cardId = extras.getString("cardId");
			// The card comes from UserInfo's data, keyed by both ids from the launching Intent.
			card = UserInfo.getCard(partnerId, cardId);
			
			container = (LinearLayout)findViewById(R.id.container);
			cardImage = (ImageView)findViewById(R.id.cardImage);
			tv_balance = (TextView)this.findViewById(R.id.balance);
			cardName = (TextView)this.findViewById(R.id.cardName);
			// The card name width is the screen width minus 132 dp, with a height that wraps its
			// text.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SimpleScreen.width(mActivity) - SimpleScreen.dip2px(mActivity, 132), LinearLayout.LayoutParams.WRAP_CONTENT);
			cardName.setLayoutParams(layoutParams);

			cardName.setText(R.string.title_activity_ipoint);
			// Shows the last stored balance right away; onResume replaces it once the fetch
			// returns.
			tv_balance.setText(SimpleString.commaFormat(UserInfo.ipoint));
			

			
			iVoucherButton =  (TextView)this.findViewById(R.id.iVoucher);
			iVoucherButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(mActivity, IVoucherActivity.class);
					startActivity(i);
				}
			});
			
			iVoucherRecordsButton =  (TextView)this.findViewById(R.id.ipoint_records);
			iVoucherRecordsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(mActivity, IPointUsageActivity.class);
					startActivity(i);
				}
			});
			
			// Only this screen receives the card's ids; the other three buttons start their
			// activities with no extras.
			exchangeIPointButton =  (TextView)this.findViewById(R.id.exchangeiPoint);
			exchangeIPointButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("cardId", card.cardId);
					i.putExtra("partnerId", card.partnerId);
					i.setClass(mActivity, IPointExchange2OtherActivity.class);
					startActivity(i);
				}
			});
			
			exchangeIPointRecordsButton =  (TextView)this.findViewById(R.id.exchangeiPointRecords);
			exchangeIPointRecordsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(mActivity, IPointExchangeUsageActivity.class);
					startActivity(i);
				}
			});
			
			/*********************************** Images ***********************************/
			File cacheDir = StorageUtils.getCacheDirectory(this);
			// LRU memory cache of 2 MB, a disk cache in the app cache directory, threads two steps
			// below normal priority, and LIFO queueing so the newest request is served first.
			ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging().build();
	
			// Images are kept in memory and on disk and stretched to fill the ImageView exactly.
			options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(imageLoaderConfig);
			// The image URL is the configured domain followed by the card's imageUrl; the listener
			// fades the image in on its first display.
			imageLoader.displayImage(HttpConfig.Domain+card.imageUrl, cardImage, options, animateFirstListener);
		}
	}
	/**
	 * Fades an image in only the first time its URI finishes loading in this process; later loads
	 * of the same URI appear at once.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every listener instance and can take adds
		 * from loader threads; entries are never removed.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a later successful load of that
			// URI still fades in.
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

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_ipoint);
		actionBar.setDisplayHomeAsUpEnabled(true);
	
	}
	
	/**
	 * Runs after onCreate too, so the balance is fetched on each visit once the views are set up;
	 * exceptions thrown while starting the task are dropped.
	 */
	@Override
	public void onResume(){
		super.onResume();
		// tv_balance is null only when onCreate took the offline branch, so no fetch runs in that
		// case.
		if (tv_balance == null)
			return;
		try {
			// Login name and platform are passed as params; only params[0] is used in the request.
			new GetCardInfo().execute(HttpConfig.login_name_value, HttpConfig.platform_value);	
		} catch (Exception e) {	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ipoint, menu);
		return true;
	}
	
	/**
	 * Fetches the current balance on a background thread, then updates the screen on the UI
	 * thread.
	 */
	public class GetCardInfo extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute; each onResume creates a new task, so it
		 * starts false.
		 */
		boolean network_error = false;

		@Override
		protected Boolean doInBackground(String... params) {
			String login_name = params[0];//this value is not useful. just to enable the use of doInBackground
			String[] postDataName = new String[] { "name", HttpConfig.platform_key };
			String[] postDataValue = new String[] { params[0], HttpConfig.platform_value };
			try {
				// Posts the name and platform to the partner card list endpoint; the wanted object
				// sits under the endpoint name joined with the Result suffix.
				JSONObject user_results = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL
						+ HttpConfig.iMemberPartnerCardList).getJSONObject(
						HttpConfig.iMemberPartnerCardList + HttpConfig.Result);
				
				// Written to the shared UserInfo, so other screens that read ipoint see the new
				// value.
				UserInfo.ipoint = user_results.getString("ipoint");
			} catch (Exception networkException) {
				// Any failure, whether the request or a missing JSON key, is reported as a network
				// error.
				network_error = true;
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean result) {
			
			// Checks the flag rather than result; both carry the same outcome.
			if(network_error){
				Toast.makeText(mActivity,mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
			else{
				tv_balance.setText(SimpleString.commaFormat(UserInfo.ipoint));
			}
		}
		
		/**
		 * Cancelling does nothing, so the balance text keeps its earlier value.
		 */
		@Override
		protected void onCancelled() {}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow only closes this activity, returning to the screen below it in the back
		// stack.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
