/*
 * Shows a member card's details: a card image, holder name, card number, status and available
 * balance. Cached values are loaded from the local database first, via show(0), before any network
 * data arrives. A background thread then posts two requests in sequence, where the second needs
 * the card number returned by the first. The UI update, the database write through update() and
 * dismissing the loading dialog run on the UI thread. DBHelper.TABLE_NAME must be set before
 * show() or update() runs, because both read it for the table name.
 */
package com.tallelio.iwallet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.simple.util.SimpleScreen;
import com.simple.util.SimpleTransition;
import com.galdeno.ibrand.DBConstants;
import com.galdeno.ibrand.DBHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberDetails extends Activity {
    private ImageView mCard;
    Bitmap bmp; 
    Matrix matrix;
    int image_width, image_height;  
    Bitmap newbmp;
    float scaleWidth,scaleHeight;  
    private TextView PI1,PI2,PI3;
    private TextView Balance1,ConsumerDetail1;
    JSONObject memberinfo_json = null;
    JSONObject cardbalance = null;
    private DBHelper dbhelper = null;
    TextView cardName;
    private int id = 0;
    SimpleDialog dialog ;
    /**
     * Rows are the shared DBConstants result arrays themselves, so show() writes cached values
     * straight into them; indexed in parallel with columns_table.
     */
    private String[][] result_table = 
    	{
	        		DBConstants.resultMemberinfo,
	        		DBConstants.resultT2TSummary	        		
        }; 
    
    /**
     * Query projection for each result_table row at the same index; show(n) reads
     * result_table[n].length columns from it, so it must have at least that many.
     */
    private String[][] columns_table =
    	{
	    		DBConstants.memberinfoColumns,
	    		DBConstants.T2TSummaryColumns	   	
        };
    
    // POST DATA
	private String[] post_data_name_1 = {HttpConfig.card_number_key, HttpConfig.platform_key};
	private String[] post_data_value_1 = {HttpConfig.card_number_value, HttpConfig.platform_value};
	private String URL_1 = new StringBuilder().append(HttpConfig.URL).append(HttpConfig.CardCustomerInfo).toString();
	/**
	 * Element 0 is overwritten at runtime with the card number taken from the first response
	 * before the balance request is sent.
	 */
	private String[] post_data_name_2 = {"cardnum", HttpConfig.platform_key};
	private String[] post_data_value_2 = {HttpConfig.card_number_value, HttpConfig.platform_value};
	private String URL_2 = new StringBuilder().append(HttpConfig.URL).append(HttpConfig.Card_Balance).toString();
   
	TextView mcTopUpButton;
	TextView mcTopUpRecordsButton;
	
	/** imageLoader start */
	protected static ImageLoader imageLoader; 
	static DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading in the process.
	 * The static synchronized list is shared by all instances and is never cleared.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	/** imageLoader end */
	
	static Activity mActivity; 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcard_info);
        // dialog show 
        dialog = new SimpleDialog(this);
        // Shown before any data is read; it is dismissed early if cached data exists, otherwise
        // when the network result or an error arrives.
        dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);

        mActivity = this;
        
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		cardName = (TextView) findViewById(R.id.cardName);
		// Width is the screen width minus 132 dp converted to pixels, so the title leaves room
		// beside it.
		cardName.setLayoutParams(new LinearLayout.LayoutParams(
				SimpleScreen.width(mActivity) - SimpleScreen.dip2px(mActivity, 120+12),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		cardName.setText(R.string.ibrand_card_title);
        
		/** imageLoader start */
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		String imageUrl = bundle.getString("imageUrl");
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // LIFO processing makes the most recently requested image load first; images are cached in
        // both memory and disk under the app cache directory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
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
        imageLoader.init(config);
		mCard = (ImageView) findViewById(R.id.imageView1);
		
		imageLoader.displayImage(imageUrl, mCard, options, animateFirstListener);

		PI1=(TextView)findViewById(R.id.user_name);
		PI2=(TextView)findViewById(R.id.card_num);
		PI3=(TextView)findViewById(R.id.effective_date);

		mcTopUpButton = (TextView)findViewById(R.id.mcTopUp);
		mcTopUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Once the network data has loaded, PI2 holds the space-grouped number from
				// cardnumFormat, so the extra includes those spaces.
				intent.putExtra("cardNo", PI2.getText().toString());
				intent.setClass(mActivity, TopUpActivity.class);
				startActivity(intent);
			}
		});
		mcTopUpRecordsButton = (TextView)findViewById(R.id.mcTopUpRecords);
		mcTopUpRecordsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The static tab index is reset to 0 before launching, so the records screen
				// starts from the same tab each time.
				TopUpRecordsActivity.CURRENT_TAB_INDEX = 0;
				Intent intent = new Intent();
				intent.setClass(mActivity, TopUpRecordsActivity.class);
				startActivity(intent);
			}
		});
		
		Balance1=(TextView)findViewById(R.id.available_balance);
		ConsumerDetail1=(TextView)findViewById(R.id.consumer_records);
		ConsumerDetail1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberDetails.this, CardTransactionInfoActivity.class);
				MemberDetails.this.startActivity(intent);
			}
		});
		
		try{
			openDatabase();	
			// Must be set before show(0) and before the later update(), because getCursor and
			// update both use this static table name.
			DBHelper.TABLE_NAME = "CardCustomerInfoResult";
			show(0);
			// show(0) filled DBConstants.resultMemberinfo through result_table[0], so a non-null
			// entry means a cached row exists and the dialog can close before the network answers.
			if(DBConstants.resultMemberinfo[1] != null)
				dialog.dismissLoading();;
		}catch (Exception e) {
			setLog.Log("MemberDetails<openData>", e.toString(), mActivity);
		}
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs off the UI thread because it is a blocking network call; the response is
				// keyed by endpoint name plus the result suffix.
				JSONObject jsonObject = HttpRetriever.getData(post_data_name_1, post_data_value_1, URL_1);
				try {
					memberinfo_json = (JSONObject) jsonObject.get(new StringBuilder().append(HttpConfig.CardCustomerInfo).append(HttpConfig.Result).toString());	
					// The balance request depends on this, so any failure in the first response
					// skips the second request entirely.
					post_data_value_2[0] = memberinfo_json.getString("cardNumber");
					JSONObject jsonObject2 = HttpRetriever.getData(post_data_name_2, post_data_value_2, URL_2);
					cardbalance = (JSONObject) jsonObject2.get(new StringBuilder().append(HttpConfig.Card_Balance).append(HttpConfig.Result).toString());		
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								// Runs on the UI thread, since views and the loading dialog may
								// only be touched there.
								PI1.setText(memberinfo_json.getString("realName"));
								PI2.setText(cardnumFormat(memberinfo_json.getString("cardNumber")));
								PI3.setText(memberinfo_json.getString("userStatusName"));
								// Only for "ENG" is the status replaced with the English card
								// status field; other countries keep userStatusName.
								if(UserInfo.COUNTRY.equals("ENG")){
									PI3.setText(memberinfo_json.getString("cardStatusName_en"));
								}
								
								// Both responses must report success before anything is cached or
								// shown as a balance; otherwise the balance shows an error in red.
								if(memberinfo_json.getBoolean("result") && cardbalance.getBoolean("result")){
									ContentValues updateData = new ContentValues();
									// Copies every member-info column except the first (the row
									// id) and the last from the JSON response into the update.
									for(int i = 1;i < DBConstants.memberinfoColumns.length-1;i++){		
										updateData.put(DBConstants.memberinfoColumns[i], memberinfo_json.getString(DBConstants.memberinfoColumns[i]));
									}
									updateData.put("balance", cardbalance.getString("balance"));
									// The update targets the _id that show() recorded; if the
									// table had no rows, update inserts the row.
									update(updateData);
									// available balance
									
									Balance1.setText(moneyFormat((String)cardbalance.get("balance")));
									// Reset to black because the failure branch may have turned it
									// red.
									Balance1.setTextColor(Color.parseColor("#000000"));
									setLog.Log("MemberDetails<getJSONResult>", "get CardCustomerInfo Success", mActivity);
								}else{
									setLog.Log("MemberDetails<getJSONResult>", "get CardCustomerInfo Fail", mActivity);
									Balance1.setText(mActivity.getString(R.string.error_not_available));
									Balance1.setTextColor(Color.parseColor("#ff0000"));
									// Member-info failure takes precedence, so only one toast is
									// shown even if both requests failed.
									if(!memberinfo_json.getBoolean("result")){
										String msg = "" ;
										if(UserInfo.COUNTRY.equals("CHN")){
											msg = memberinfo_json.getString("errorMsg");
										}else{
											msg = memberinfo_json.getString("errorMsg_zh");
										}
										Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
									}else if(!cardbalance.getBoolean("result")){
										String msg = "" ;
										if(UserInfo.COUNTRY.equals("CHN")){
											msg = cardbalance.getString("errorMsg");
										}else{
											msg = cardbalance.getString("errorMsg_zh");
										}
										Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
									}
								}
								dialog.dismissLoading();
							} catch (JSONException e) {
								// Any JSONException here, including a missing key, shows the JSON
								// error toast and closes the dialog.
								showMessage.showToast(MemberDetails.this,
										getResources().getString(
												R.string.json_error));
								setLog.Log("MemberDetails<JSONException>", e.toString(), mActivity);
								dialog.dismissLoading();
								e.printStackTrace();
							} catch (Exception e) {
								// Catches other failures such as a non-numeric balance rejected by
								// moneyFormat.
								showMessage.showToast(MemberDetails.this,
										getResources().getString(
												R.string.other_error));
								setLog.Log("MemberDetails<Exception>", e.toString(), mActivity);
								dialog.dismissLoading();
							}
						}
						
					});

				} catch (JSONException e) {
					showMessage.showToast(MemberDetails.this,
							getResources().getString(
									R.string.other_error));
					setLog.Log("MemberDetails<JSONException>", e.toString(), mActivity);
					dialog.dismissLoading();
					e.printStackTrace();
				} catch (Exception e) {
					showMessage.showToast(MemberDetails.this,
							getResources().getString(
									R.string.other_error));
					setLog.Log("MemberDetails<Exception>", e.toString(), mActivity);
					dialog.dismissLoading();
				}
			}}).start();
		this.setTitle(mActivity.getString(R.string.title_activity_member_detail));
    }
	
	Intent intent;
	/**
	 * Loading.done is set only after startActivity returns, so the new activity may read the old
	 * value.
	 */
	protected void loading(){
		intent = new Intent(this, Loading.class);
		startActivity(intent);
		Loading.done = false;
	}
	
    /**
	 * set actionbar home btn true
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Shows the up arrow that onOptionsItemSelected handles as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	// action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.member_details, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen; refresh delegates to SimpleTransition with the static activity
		// reference.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.action_refresh:
			SimpleTransition.refreshActivity(MemberDetails.mActivity);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * update data
	 * 
	 * @param updateData
	 */
	private void update(ContentValues updateData) {
		// Updates the row recorded by show(); the id returned by insert is stored, so later
		// updates target the new row.
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		if (db.update(
				DBHelper.TABLE_NAME,
				updateData,
				"_id="
						+ id, null) == 0)
			id = (int) db.insert(DBHelper.TABLE_NAME, null, updateData);
	}

	/**
	 * get Cursor
	 * 
	 * @param index
	 * @return
	 */
	private Cursor getCursor(int index) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String[] columns = columns_table[index];

		// Reads all rows of DBHelper.TABLE_NAME with no filter or ordering.
		Cursor cursor = db.query(DBHelper.TABLE_NAME, columns, null, null, null,
				null, null);

		// The activity manages the cursor over its lifecycle, so it is not closed here.
		startManagingCursor(cursor);

		return cursor;
	}
	

	/**
	 * show the data
	 * 
	 * @param n
	 */
	private void show(int n) {
		// With several rows, the loop leaves id and the values from the last row read. With no
		// rows, id stays 0 and the result arrays are untouched.
		Cursor cursor = getCursor(n);
		while (cursor.moveToNext()) {
			// 將ID記下來，之後更新資料會用上
			id = cursor.getInt(0);
			// 從0~'table length'，顯示資料
			for (int i = 0; i < result_table[n].length; i++) {
				result_table[n][i] = cursor.getString(i);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper that openDatabase created in onCreate.
		closeDatabase();
	}

    private void openDatabase() {
    	dbhelper = new DBHelper(this);
    }
    
    private void closeDatabase(){
    	dbhelper.close();
    }
    
    /**
     * cardnum Format
     * 
     * @param cardnum
     * @return String
     */
    private String cardnumFormat(String cardnum){
    	// Inserts a space after every fourth digit except at the end: "1234567812345678" becomes
    	// "1234 5678 1234 5678", "123456" becomes "1234 56", and an empty string gives "".
    	char[] buf = cardnum.toCharArray();
    	String buf_str = "";
    	for(int i = 0; i < buf.length; i++){
    		buf_str = buf_str + buf[i];
    		if((i+1)%4 == 0 && i != buf.length-1){
    			buf_str += " ";
    		}
    	}
    	return buf_str;
    }
    
    private String moneyFormat(String value){
    	// Two fixed decimals with grouping: "1234.5" gives "1,234.50". Parsing throws
    	// NumberFormatException on non-numeric input.
    	DecimalFormat df = new DecimalFormat("#,##0.00");
    	return df.format(Double.parseDouble(value));
    }
	
}
