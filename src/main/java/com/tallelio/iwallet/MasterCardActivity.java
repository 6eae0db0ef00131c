/*
 * Shows one card's holder details and balance. When the device is online, onCreate finds the
 * views, wires the three buttons, starts loading the card image from the launching intent's
 * "imageUrl" extra and opens a loading dialog. Each onResume then starts two background tasks that
 * post the configured card number and platform: one fetches holder info, the other the balance.
 * Each task clears its own loading flag when it finishes or is cancelled and then calls
 * cancelLoading, which closes the dialog only after both flags are false.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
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
import com.simple.util.SimpleTransition;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MasterCardActivity extends Activity {

	private ImageView cardImage;
	private TextView available_balance;
	private TextView card_num, cardName;
	private TextView user_name;
	private TextView email;
	private TextView status;
	
	private TextView consumer_records;
	/**
	 * The top-up button passes the card number exactly as it is displayed, so it carries the
	 * spaces added by cardnumFormat, or the not-available text if the info load failed.
	 */
	TextView mcTopUpButton,mcTopUpRecordsButton;

	Activity mActivity;
	SimpleDialog dialog;
	
	//Dynamically load balance
	boolean cardInfoLoading;
	/**
	 * Both flags are set true together in onResume, and each is cleared only by its own task. This
	 * lets the dialog wait for whichever response arrives last.
	 */
	boolean cardBalLoading;
	
	
	//Image Loading
	protected static ImageLoader imageLoader;
	/**
	 * Static and rebuilt on every onCreate, so every instance of this screen shares the most
	 * recent options.
	 */
	static DisplayImageOptions options ;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master_card);
		mActivity = this;

		// When offline, only the alert is shown and no view fields are assigned; onResume relies
		// on card_num staying null in that case.
		if(!SimpleHttp.isInternetAvailable(this)){
			SimpleDialog.alert(getString(R.string.alert), getString(R.string.client_protocol_error), getString(R.string.confirm), this);
		}else{
			
			Intent i = getIntent();
			String imageUrl = i.getExtras().getString("imageUrl");


			cardImage = (ImageView)findViewById(R.id.cardImage);

			available_balance = (TextView)findViewById(R.id.available_balance);
			card_num = (TextView)findViewById(R.id.card_num);
			user_name = (TextView)findViewById(R.id.user_name);
			email = (TextView)findViewById(R.id.user_email);
			status = (TextView)findViewById(R.id.status);
			cardName = (TextView)findViewById(R.id.cardName);
			
			consumer_records = (TextView)findViewById(R.id.consumer_records);
			
			mcTopUpButton = (TextView)findViewById(R.id.mcTopUp);
			mcTopUpRecordsButton = (TextView)findViewById(R.id.mcTopUpRecords);
			
			// The name label gets the screen width less dip2px's value for 132. For example, a
			// width of 1080 with dip2px returning 396 gives 684, with height fitting the text.
			cardName.setLayoutParams(new LinearLayout.LayoutParams(SimpleScreen.width(mActivity)-SimpleScreen.dip2px(mActivity, 132.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
			cardName.setText(R.string.ibrand_card_title);
			
			//Top Up Button 
			mcTopUpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("cardNo", card_num.getText().toString());
					
					i.setClass(mActivity, TopUpActivity.class);
					startActivity(i);
				}
			});
			
			//Top Up Records Button
			mcTopUpRecordsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tab index is handed over through a static field on the target class, not
					// through an intent extra.
					TopUpRecordsActivity.CURRENT_TAB_INDEX = 0;
					Intent i = new Intent();
					i.setClass(mActivity, TopUpRecordsActivity.class);
					startActivity(i);
				}
			});
			
			//Transaction Info of the card
			consumer_records.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, CardTransactionInfoActivity.class);
					startActivity(intent);
				}
			});

			File cacheDir = StorageUtils.getCacheDirectory(this);

			// Uses a 2 MB LRU memory cache and an unbounded disc cache in the app cache directory.
			// LIFO order means the most recently queued image request is served first.
			ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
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
			.enableLogging()
			.build();
			
			options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();

			imageLoader = ImageLoader.getInstance();
			// Runs on every onCreate against the process-wide ImageLoader singleton.
			imageLoader.init(imageLoaderConfig);

			// The listener fades the image in only the first time its URL is shown.
			imageLoader.displayImage(imageUrl, cardImage, options, animateFirstListener);
			
			dialog = new SimpleDialog(this);
			dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
			
		}


	}


	@Override
	protected void onResume() {
		super.onResume();
		// Offline at creation the views were never set up, so there is nothing to load into.
		if (card_num == null)
			return;
	
			try {
				cardInfoLoading =true;
				cardBalLoading = true;
				
				// Both flags are set before either task starts, so a fast first response cannot
				// close the dialog while the other request is still pending. Because this runs on
				// every resume, returning from another screen reloads the data.
				new GetCardInfo().execute(HttpConfig.card_number_value,HttpConfig.platform_value);
				new GetCardBalance().execute(HttpConfig.card_number_value,HttpConfig.platform_value);
			} catch (Exception e) {
				setLog.Log("CardDetail", "error1", mActivity);
			}

	}

	@Override
	protected void onStart() {

		super.onStart();

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_member_detail);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	public void cancelLoading(){
		// For example, if info returns first, the flags are false and true, so the dialog stays
		// open; once the balance returns, both are false and the dialog is dismissed.
		if(cardInfoLoading==false&&cardBalLoading==false){
			dialog.dismissLoading();
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.master_card, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and refresh are consumed here; any other item is passed to the superclass, whose
		// answer is returned.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			SimpleTransition.refreshActivity(mActivity);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}



	//get cardInfo

	public class GetCardInfo extends AsyncTask<String, Void, JSONObject>{
		boolean network_error = false;
		@Override
		protected JSONObject doInBackground(String... params) {			
			JSONObject jsonObject = null;
			// These names pair by position with params, which onResume passes as card number then
			// platform.
			String[] postDataName = {"cardno", "platform"};
			String[] postDataValue = params;
			try {
				jsonObject = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.CardCustomerInfo);
				// The payload sits under a key built from the endpoint name plus
				// HttpConfig.Result. A null response or a missing key throws here and is treated
				// as a network error.
				jsonObject = jsonObject.getJSONObject(HttpConfig.CardCustomerInfo+HttpConfig.Result);
			} catch (Exception e) {
				network_error=true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				jsonObject = null;
			}			
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// The flag is cleared and the dialog check runs before any view is filled.
			cardInfoLoading = false;
			MasterCardActivity.this.cancelLoading();
			// A fetch failure and a bad field both show red not-available text in all four fields,
			// but only the fetch failure also shows a toast.
			if (network_error){
				card_num.setText(mActivity.getString(R.string.error_not_available));
				user_name.setText(mActivity.getString(R.string.error_not_available));
				email.setText(mActivity.getString(R.string.error_not_available));
				status.setText(mActivity.getString(R.string.error_not_available));
				
				card_num.setTextColor(Color.parseColor("#ff0000"));
				user_name.setTextColor(Color.parseColor("#ff0000"));
				email.setTextColor(Color.parseColor("#ff0000"));
				status.setTextColor(Color.parseColor("#ff0000"));
				
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}else{

				try {
					card_num.setText(cardnumFormat(jsonObject.getString("cardNumber").trim()));
					user_name.setText(jsonObject.getString("realName").trim());
					email.setText(jsonObject.getString("email").trim());
					status.setText(jsonObject.getString("userStatusName").trim());
					// For UserInfo.COUNTRY "ENG", the status is replaced with cardStatusName_en,
					// which, unlike the other fields, is not trimmed.
					if(UserInfo.COUNTRY.equals("ENG"))
						status.setText(jsonObject.getString("cardStatusName_en"));
				} catch (Exception e) {
					card_num.setText(mActivity.getString(R.string.error_not_available));
					user_name.setText(mActivity.getString(R.string.error_not_available));
					email.setText(mActivity.getString(R.string.error_not_available));
					status.setText(mActivity.getString(R.string.error_not_available));
					
					card_num.setTextColor(Color.parseColor("#ff0000"));
					user_name.setTextColor(Color.parseColor("#ff0000"));
					email.setTextColor(Color.parseColor("#ff0000"));
					status.setTextColor(Color.parseColor("#ff0000"));	
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}

			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the flag on cancel as well keeps the dialog from waiting on a task that
			// will never post.
			cardInfoLoading = false;
			MasterCardActivity.this.cancelLoading();
		}
	}



	/**
	 * Adds a space after every fourth character except the last one. "1234567890123456" becomes
	 * "1234 5678 9012 3456", "123456" becomes "1234 56", "12345678" becomes "1234 5678" with no
	 * trailing space, and "" stays "".
	 */
	private String cardnumFormat(String cardnum){
		char[] buf = cardnum.toCharArray();    // 將string轉為字元陣列再做處理
		String buf_str = "";
		for(int i=0;i<buf.length;i++){
			buf_str+= buf[i];
			if((i+1)%4==0&&i!=buf.length-1){
				buf_str+=" ";
			}
		}
		return buf_str;
	}
	
	
	// get Card Balance
	
	public class GetCardBalance extends AsyncTask<String, Void, JSONObject>{
		boolean network_error = false;
		@Override
		protected JSONObject doInBackground(String... params) {			
			JSONObject jsonObject = null;
			// This endpoint takes the card number under "cardnum", not the "cardno" used by
			// GetCardInfo.
			String[] postDataName = {"cardnum", "platform"};
			String[] postDataValue = params;
			try {
				jsonObject = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL+HttpConfig.Card_Balance);
				jsonObject = jsonObject.getJSONObject(HttpConfig.Card_Balance+HttpConfig.Result);
			} catch (Exception e) {
				network_error=true;
				setLog.Log("GetCardDetailTask", "error1", mActivity);
				jsonObject = null;
			}			
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			cardBalLoading = false;
			MasterCardActivity.this.cancelLoading();
			// On a fetch failure, the balance view keeps its layout text and only a toast appears.
			// If both tasks fail, two toasts are shown.
			if (network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}else{

				try {
					// A missing "balance" key or a non-numeric value throws inside moneyFormat and
					// lands in the red not-available branch.
					available_balance.setText(moneyFormat(jsonObject.getString("balance")));
				} catch (Exception e) {
					available_balance.setText(mActivity.getString(R.string.error_not_available));
					available_balance.setTextColor(Color.parseColor("#ff0000"));
					setLog.Log("GetCardDetailTask", "error1", mActivity);
				}

			}
		}
		@Override
		protected void onCancelled() {
			cardBalLoading = false;
			MasterCardActivity.this.cancelLoading();
		}
	}
	

	
	/**
	 * Groups thousands and always shows two decimals. "1234.5" gives "1,234.50", "0" gives "0.00",
	 * and "-5" gives "-5.00". Text that is not a number makes parseDouble throw, and the caller
	 * catches it.
	 */
	private String moneyFormat(String value){
		DecimalFormat df = new DecimalFormat("#,##0.00");    //format to 2 decimals
		return df.format(Double.parseDouble(value));
	}
	
	//Image loading
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every instance and across image-loader
		 * threads. It remembers each URI for the life of the process and grows by one entry per
		 * distinct image.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load with no bitmap is ignored and is not recorded as displayed.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the image in over 500 ms, and only when its URI is not yet in the
					// list.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
