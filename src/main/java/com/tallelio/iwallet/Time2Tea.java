/*
 * Shows a member summary screen: onCreate first shows the last row cached in the T2TSummaryResult
 * SQLite table, then fetches a fresh summary on a background thread. On the UI thread it writes
 * that summary back through update() and redraws the same text views. show() and update() share
 * the id field, so show() must run before update() for the write to target the cached row rather
 * than insert another. A separate Loading activity covers the screen until some path sets
 * Loading.done to true, and labels in the layout open the detail, gift and top-up screens.
 */
package com.tallelio.iwallet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import com.galdeno.ibrand.DBHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class Time2Tea extends Activity{

	
	/**
	 * Summary object taken from the reply; it is written on the worker thread and read inside the
	 * UI-thread runnable that the worker posts.
	 */
	JSONObject time2tea_json=null;
	JSONObject cardbalance=null;
	/**
	 * Created in openDatabase() and closed in onDestroy(); both the cached read and the later
	 * write go through it.
	 */
	private DBHelper dbhelper=null;
	/**
	 * Column order matters: show() copies columns 1 to 7 into resultMemberinfo 0 to 6, skipping
	 * _id.
	 */
	private String[] memberinfoColumns = { "_id","memberNum",
			"name","mobile","email",
			"registrationDate","cert","tv" };
	/**
	 * Cached values by index: 0 memberNum, 1 name, 2 mobile, 3 email, 4 registrationDate, 5 cert,
	 * 6 tv. Index 0 stays null when the table has no rows.
	 */
	private String[] resultMemberinfo=new String[7];
	/**
	 * _id of the last row show() read, which update() targets; after an insert it holds the new
	 * row id. Stays 0 if no row was read.
	 */
	private int id=0;

	/**
	 * Names paired by index with post_data_value_1 and posted to URL_1.
	 */
	private String[] post_data_name_1 = {HttpConfig.card_number_key,HttpConfig.platform_key};
	private String[] post_data_value_1 = {HttpConfig.card_number_value,HttpConfig.platform_value};
	private String URL_1=HttpConfig.URL+HttpConfig.T2TSummary; 

	Intent intent;
	static Activity mActivity;
	Bitmap bmp;
	Matrix matrix;
	int image_width;
	int image_height;
	float scaleWidth;
	float scaleHeight;
    Bitmap newbmp;
	private ImageView mCard;
	private TextView PI1,PI2,PI3,PI4,PI5,TeaCard1,TeaCard2,TV1,TV2,gift,Topup,TopupRecords;
	private LinearLayout mCardInfo_LinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Runs before super.onCreate so the loading screen is started at once; every later outcome
		// sets Loading.done back to true to dismiss it.
		loading();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time2_tea);

		mActivity=this;
		
		//get width and height
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		int width=metrics.widthPixels;

		//set mCard to imageView1
		mCard = (ImageView)findViewById(R.id.imageView1);
		mCard.buildDrawingCache();
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cardlayout_2a);
		mCard.setImageBitmap(bmp);

		//get image_width and image_height
		image_width = bmp.getWidth(); 
		image_height = bmp.getHeight();
		
		//get scale_width and scale_height
		scaleWidth =(float) (width*1.0/(image_width*1.0));
		// Both axes use width / image_width, so the card keeps its aspect ratio and fills the
		// screen width; e.g. a 540x340 image on a 1080-pixel screen scales by 2.0 to 1080x680.
		scaleHeight=(float) (width*1.0/(image_width*1.0));
		
		//resize image
		matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		newbmp = Bitmap.createBitmap(bmp, 0, 0, image_width, image_height, matrix, true);
		mCard.setImageBitmap(newbmp);

		mCardInfo_LinearLayout=(LinearLayout)findViewById(R.id.mcard_info_linearlayout);
		

		//Get TextView ID
		PI1=(TextView)findViewById(R.id.member_name);
		PI2=(TextView)findViewById(R.id.user_id);
		PI3=(TextView)findViewById(R.id.cell_phone_number);
		PI4=(TextView)findViewById(R.id.time2tea_email);
		PI5=(TextView)findViewById(R.id.date_of_registration);
		TeaCard1=(TextView)findViewById(R.id.tea_available_evidence);
		TeaCard2=(TextView)findViewById(R.id.tea_card_usage_records);
		TV1=(TextView)findViewById(R.id.available_tv);
		TV2=(TextView)findViewById(R.id.tv_usage_records);
		gift=(TextView)findViewById(R.id.gift_list);
		Topup=(TextView)findViewById(R.id.prepaid_card_recharge);
		TopupRecords=(TextView)findViewById(R.id.topup_records);
		
		//Go to TeaCardDetail Activity
		TeaCard2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent =new Intent(Time2Tea.this,TeaCardDetail.class);	
				startActivity(intent);
				}
		});

		//Go to TVConsumerDetail Activity
		TV2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent =new Intent(Time2Tea.this,TVConsumerDetail.class);	
				startActivity(intent);
				}
		});

		//Go to Time2TeaGiftDetail Activity
		gift.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent =new Intent(Time2Tea.this,Time2TeaGiftDetail.class);	
				startActivity(intent);
				}
		});

		//Go to TopUp Activity
		Topup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent =new Intent(Time2Tea.this,TopUp.class);	
				startActivity(intent);
				}
		});

		//Go to TopUpDetail Activity
		TopupRecords.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent =new Intent(Time2Tea.this,TopUpDetail.class);	
				startActivity(intent);
				}
		});
		
		//show memberinfo from local storage
		try{
			openDatabase();
			// TABLE_NAME is a static on DBHelper, so it is set before show() queries it and is
			// still in place for the later update().
			DBHelper.TABLE_NAME="T2TSummaryResult";
			show();
			// Only a cached row fills the views; Loading is then dismissed at once, and the
			// network reply overwrites these views when it arrives.
			if(resultMemberinfo[0]!=null){
				PI1.setText(resultMemberinfo[1]);
				PI2.setText(resultMemberinfo[0]);
				PI3.setText(resultMemberinfo[2]);
				PI4.setText(resultMemberinfo[3]);
				PI5.setText(resultMemberinfo[4]);
				// A null or non-numeric cached cert or tv makes parseDouble throw, which the catch
				// below turns into a toast and a log entry.
				TeaCard1.setText(commaFormat(resultMemberinfo[5]));
				TV1.setText(moneyFormat(resultMemberinfo[6]));
				Loading.done=true;
			}
		}catch(Exception e){
			Toast.makeText(this, e.toString(),Toast.LENGTH_LONG).show();
			setLog.Log("Time2Tea<getDB>", e.toString(),this);
		}
		
		//http 
		Thread getDataThread = new Thread(new Runnable() {
			 public void run() {
						// Runs off the UI thread; views and the database are touched only inside
						// runOnUiThread.
						JSONObject jsonObject_1=HttpRetriever.getData(post_data_name_1, post_data_value_1, URL_1);
						try {
							// A reply without the PostT2TSummaryResult key throws JSONException,
							// handled by the first catch below; a null reply falls to the generic
							// catch.
							time2tea_json=(JSONObject)jsonObject_1.get("PostT2TSummaryResult");
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// An empty memberNum means nothing is stored or shown, but
										// the loading screen is still dismissed.
										if(!"".equals(time2tea_json.getString("memberNum"))){
											ContentValues values = new ContentValues();
										    	values.put("memberNum", time2tea_json.getString("memberNum"));
										    	values.put("name", time2tea_json.getString("name"));
										    	values.put("mobile", time2tea_json.getString("mobile"));
										    	values.put("email", time2tea_json.getString("email"));
										    	values.put("registrationDate", time2tea_json.getString("registrationDate"));
										    	values.put("cert", time2tea_json.getString("cert"));
										    	values.put("tv", time2tea_json.getString("tv"));
										    	// Rewrites only the row whose _id was last read by
										    	// show(), or inserts it when the table was empty.
										    	update(values);
						
											PI1.setText(time2tea_json.getString("name"));
											PI2.setText(time2tea_json.getString("memberNum"));
											PI3.setText(time2tea_json.getString("mobile"));
											PI4.setText(time2tea_json.getString("email"));
											PI5.setText(time2tea_json.getString("registrationDate"));
											TeaCard1.setText(commaFormat(time2tea_json.getString("cert")));
											// tv must arrive as a JSON string for this cast; any
											// other type throws ClassCastException, which reaches
											// the generic catch and shows other_error.
											TV1.setText(moneyFormat((String)time2tea_json.get("tv")));
										}// Stop the loading progressbar thread
										Loading.done=true;
									} catch (JSONException e) {
										//Internet is connected，error in json
										Toast.makeText(Time2Tea.this, R.string.json_error, Toast.LENGTH_LONG).show();
										Loading.done=true;
										e.printStackTrace();
									}catch(Exception e){
										Toast.makeText(Time2Tea.this, R.string.other_error, Toast.LENGTH_LONG).show();
										Loading.done=true;
									}
								 }
						  });
						} catch (JSONException e) {
							//unexpected response
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Time2Tea.this, R.string.other_error, Toast.LENGTH_LONG).show();
									Loading.done=true;
								}
							});
							e.printStackTrace();
						}catch(Exception e){
							//Internet can't connect
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Time2Tea.this, R.string.other_error, Toast.LENGTH_LONG).show();
									Loading.done=true;
								}
							});
						}		
				}
			});
		// Started after the local read, so cached values appear first; every branch of the thread
		// ends by setting Loading.done.
		getDataThread.start();
	}
	protected void loading()
    {
		//intent to loading.java(show loading icon.)
	    intent=new Intent(this,Loading.class);
	    startActivity(intent);
	    // done is cleared after the Loading activity is launched; a later true from the local read
	    // or from the thread dismisses it.
	    Loading.done=false;
    }
	@Override
	protected void onStart() {
		super.onStart();
		// Shows the home arrow, which onOptionsItemSelected handles as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.time2_tea, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean reValue=true;
		switch (item.getItemId()) {
		// Go back
		case android.R.id.home:
			Time2Tea.this.finish();
			break;
		// Refresh starts a new instance of this screen and finishes this one, so both the cached
		// read and the network fetch run again.
		case R.id.action_refresh:
			    Intent intent=new Intent(this,Time2Tea.class);
				startActivity(intent);
				finish();
				break;
		default:
			reValue = super.onOptionsItemSelected(item);
			break;
		}
		return reValue;
	}

	//update new value in sqlite
    private void update(ContentValues values) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // update() returns the number of rows changed. A result of 0 (empty table, or no row with
        // this id) falls through to insert, whose new row id becomes id, so the next update
        // rewrites that row.
        if (db.update(DBHelper.TABLE_NAME, values, "_id=" + id, null) == 0)
            id = (int) db.insert(DBHelper.TABLE_NAME, null, values);
    }

	private Cursor getCursor(){
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query(DBHelper.TABLE_NAME, memberinfoColumns, null, null, null, null, null);
        // The activity manages this cursor's lifecycle, so show() does not close it.
        startManagingCursor(cursor);
        return cursor;
	}

    private void show() {
        Cursor cursor = getCursor();
	   // Each row overwrites the previous one, so after the loop id and resultMemberinfo hold the
	   // last row returned; with no rows both keep their earlier values.
	   while (cursor.moveToNext()) {
		   id = cursor.getInt(0); 
		   for(int i=0;i<resultMemberinfo.length;i++)
	    	resultMemberinfo[i] =  cursor.getString(i+1);
	 	}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDatabase();
	}
	
    private void openDatabase() {
        dbhelper = new DBHelper(this);
    }
    private void closeDatabase() {
    	dbhelper.close();
    }

    /**
     * Two fixed decimals with grouping: "1234.5" gives "1,234.50" and "0" gives "0.00"; a null or
     * non-numeric value throws.
     */
    private String moneyFormat(String value) {
    	DecimalFormat df =new DecimalFormat("#,##0.00");
      	return df.format(Double.parseDouble(value));
    }
    
    /**
     * Separators follow the device's default locale; in an English locale "1234" gives "1,234".
     */
    private String commaFormat(String value) {
      	return NumberFormat.getInstance().format(Double.parseDouble(value));
    }
}
