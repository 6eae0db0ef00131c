/*
 * Shows one voucher, held in the static iGroupon, as a card image with its values printed over it,
 * then lists its usage records below. The caller must assign iGroupon before this activity starts.
 * If it is null, onCreate stops right after setting the layout, so nothing is filled in. Otherwise
 * onCreate scales the card to the screen width, capped at the artwork's native 1333x833 size. It
 * then converts each label position from native artwork pixels to the shown size and places each
 * TextView by its left and top margins, and finally inflates one usage row per list entry.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelio.object.IGroupon;
import com.simple.util.SimpleScreen;
import com.simple.util.SimpleString;

public class IGrouponDetailActivity extends Activity {

	/**
	 * Static, so it is shared by every instance and outlives the activity; onCreate only reads it
	 * and never assigns it.
	 */
	public static IGroupon iGroupon;
	public static Display display = null;
	/**
	 * Filled in onCreate from the default display; size.x is the screen width in pixels that
	 * drives all the scaling below.
	 */
	public static Point size = null;
	/**
	 * Native pixel size of the card artwork; every X/Y pair below is a label anchor measured in
	 * this same pixel grid.
	 */
	public static final int IMG_ORIGINAL_WIDTH = 1333;
	public static final int IMG_ORIGINAL_HEIGHT = 833;
	public static final int IMG_ORIGINAL_HKD_X = 500;
	public static final int IMG_ORIGINAL_HKD_Y = 335;
	public static final int IMG_ORIGINAL_IPOINT_X = 230;
	public static final int IMG_ORIGINAL_IPOINT_Y = 200;
	public static final int IMG_ORIGINAL_EXDATE_X = 640;
	public static final int IMG_ORIGINAL_EXDATE_Y = 45;
	public static final int IMG_ORIGINAL_REFNUM_X = 1000;
	public static final int IMG_ORIGINAL_REFNUM_Y = 70;
	public static final int IMG_ORIGINAL_INITIAL_VALUE_X = 660;
	public static final int IMG_ORIGINAL_INITIAL_VALUE_Y = 515;
	ImageView igroupon_img ;
	static Activity mActivity;
	TextView igHkd;
	TextView igIpoint;
	TextView igExpiryDate;
	TextView igRefNum;
	TextView igInitialValue;
	LinearLayout usage_placeholder;
	LinearLayout usage_placeholder_container;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_igroupon_detail);

		//code for calculate the best ratio of igroupon
		display = getWindowManager().getDefaultDisplay();
		size = new Point();
		display.getSize(size);
		mActivity = this;
		
		// Checked only after display, size and mActivity are stored, so those are set even when
		// there is no voucher to show.
		if(iGroupon == null)
			return;

		igroupon_img = (ImageView)findViewById(R.id.igroupon_img);
		igroupon_img.setImageDrawable(getResources().getDrawable(R.drawable.igroupon));
		// Exact string match: only the text "0" picks the grey artwork; any other spelling of zero
		// keeps the normal one.
		if(iGroupon.cashValue.equals("0")){
			igroupon_img.setImageDrawable(getResources().getDrawable(R.drawable.igroupon_grey));
		}

		
		// Shown width is the screen width minus 20 px, and the height keeps the 833:1333 artwork
		// ratio, truncated to whole pixels; a 720 px screen gives 700 by (int)437.43 = 437.
		double ratio_w = size.x - 20;
		double ratio_h = (int)((833d/1333d)*(size.x-20));
		// On screens wider than the artwork the image is not upscaled: both sizes clamp to
		// 1333x833, and the container gets that size plus 20 dp of width and 10 dp of height;
		// narrower screens keep the layout's own sizing.
		if(ratio_w > IGrouponDetailActivity.IMG_ORIGINAL_WIDTH){
			ratio_w = IGrouponDetailActivity.IMG_ORIGINAL_WIDTH;
			ratio_h = IGrouponDetailActivity.IMG_ORIGINAL_HEIGHT;
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.igroupon_container);
			rl.getLayoutParams().width = (int)ratio_w + SimpleScreen.dip2px(this, 20);
			rl.getLayoutParams().height = (int)ratio_h + SimpleScreen.dip2px(this, 10);
			ImageView imv =  (ImageView)findViewById(R.id.igroupon_img);
			imv.getLayoutParams().width = (int)ratio_w;
			imv.getLayoutParams().height = (int)ratio_h;
		}
		
		// Divisors that map native artwork pixels to shown pixels; with 700x437 they are about
		// 1.904 and 1.906, so the HKD anchor (500, 335) lands at margins (262, 175) after
		// truncation, and when clamped both are 1 so anchors are used unchanged.
		double widthRatio = IGrouponDetailActivity.IMG_ORIGINAL_WIDTH / ratio_w;
		double heightRatio = IGrouponDetailActivity.IMG_ORIGINAL_HEIGHT / ratio_h;
		int imgHkdX = (int)(IGrouponDetailActivity.IMG_ORIGINAL_HKD_X/widthRatio);
		int imgHkdY = (int)(IGrouponDetailActivity.IMG_ORIGINAL_HKD_Y/heightRatio);
		
		igHkd = (TextView)findViewById(R.id.igroupon_hkd);
		// Each label gets new WRAP_CONTENT params whose left and top margins offset it from the
		// container's top-left corner; the text size is a fixed sp value and does not follow the
		// image scale.
		RelativeLayout.LayoutParams t = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t.setMargins(imgHkdX, imgHkdY, 0, 0);
		igHkd.setLayoutParams(t);
		igHkd.setIncludeFontPadding(false);
		igHkd.setTextSize(36);
		
		int imgIpointX = (int)(IGrouponDetailActivity.IMG_ORIGINAL_IPOINT_X/widthRatio);
		int imgIpointY = (int)(IGrouponDetailActivity.IMG_ORIGINAL_IPOINT_Y/heightRatio);
		igIpoint = (TextView)findViewById(R.id.igroupon_ipoint);
		RelativeLayout.LayoutParams t2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t2.setMargins(imgIpointX, imgIpointY, 0, 0);
		igIpoint.setLayoutParams(t2);
		igIpoint.setIncludeFontPadding(false);
		igIpoint.setTextSize(25);
		
		int imgExDateX = (int)(IGrouponDetailActivity.IMG_ORIGINAL_EXDATE_X/widthRatio);
		int imgExDateY = (int)(IGrouponDetailActivity.IMG_ORIGINAL_EXDATE_Y/heightRatio);
		igExpiryDate = (TextView)findViewById(R.id.igroupon_expiry_date);
		RelativeLayout.LayoutParams t3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t3.setMargins(imgExDateX, imgExDateY, 0, 0);
		igExpiryDate.setLayoutParams(t3);
		igExpiryDate.setIncludeFontPadding(false);
		igExpiryDate.setTextSize(12);
		
		int imgRefNumX = (int)(IGrouponDetailActivity.IMG_ORIGINAL_REFNUM_X/widthRatio);
		int imgRefNumY = (int)(IGrouponDetailActivity.IMG_ORIGINAL_REFNUM_Y/heightRatio);
		igRefNum = (TextView)findViewById(R.id.igroupon_ref_num);
		RelativeLayout.LayoutParams t4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t4.setMargins(imgRefNumX, imgRefNumY, 0, 0);
		igRefNum.setLayoutParams(t4);
		igRefNum.setIncludeFontPadding(false);
		igRefNum.setTextSize(12);
		
		int imgInitialValueX = (int)(IGrouponDetailActivity.IMG_ORIGINAL_INITIAL_VALUE_X/widthRatio);
		int imgInitialValueY = (int)(IGrouponDetailActivity.IMG_ORIGINAL_INITIAL_VALUE_Y/heightRatio);
		igInitialValue = (TextView)findViewById(R.id.igroupon_initial_value);
		RelativeLayout.LayoutParams t5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		t5.setMargins(imgInitialValueX, imgInitialValueY, 0, 0);
		igInitialValue.setLayoutParams(t5);
		igInitialValue.setIncludeFontPadding(false);
		igInitialValue.setTextSize(18);

		
		igHkd.setText(SimpleString.commaFormat(iGroupon.cashValue));
		igIpoint.setText(SimpleString.commaFormat(iGroupon.balance));
		String expiryDateValue;
		// An empty expiry date shows a dash placeholder instead of a blank label.
		if(iGroupon.expiryDate.equals(""))
			expiryDateValue = "------";
		else
			expiryDateValue = iGroupon.expiryDate;
		igExpiryDate.setText(expiryDateValue);
		igRefNum.setText(iGroupon.voucherNum);
		igInitialValue.setText(SimpleString.commaFormat(iGroupon.initialValue) + " iCoin");
		
		//dynamic iVoucherList
		usage_placeholder_container = (LinearLayout) findViewById(R.id.usage_placeholder_container);
		// The usage list is given the same width as the shown card image.
		usage_placeholder_container.getLayoutParams().width = (int)ratio_w;
		
		usage_placeholder = (LinearLayout) findViewById(R.id.usage_placeholder);
		// Cleared first so only the rows built below appear.
		usage_placeholder.removeAllViews();
		// A null list leaves the usage area empty.
		if(iGroupon.iVoucherUsageList != null){
			for(int i=0;i<iGroupon.iVoucherUsageList.size();i++){
				View row = getLayoutInflater().inflate(R.layout.igroupon_usage_item, null);
				TextView time = (TextView) row.findViewById(R.id.time);
				TextView value = (TextView) row.findViewById(R.id.value);
				TextView desc = (TextView) row.findViewById(R.id.desc);
				time.setText(iGroupon.iVoucherUsageList.get(i).date+" "+iGroupon.iVoucherUsageList.get(i).time);
				value.setText(SimpleString.commaFormat(iGroupon.iVoucherUsageList.get(i).value));
				
				
				// UserInfo.COUNTRY picks the description field: "CHN" uses desc, "TWN" uses
				// desc_zh, and any other value uses desc_en.
				if(UserInfo.COUNTRY.equals("CHN"))
					desc.setText(iGroupon.iVoucherUsageList.get(i).desc);
				else if(UserInfo.COUNTRY.equals("TWN"))
					desc.setText(iGroupon.iVoucherUsageList.get(i).desc_zh);
				else
					desc.setText(iGroupon.iVoucherUsageList.get(i).desc_en);
				
				// The value string is parsed only to choose its color: positive, negative and zero
				// each get their own color.
				if(Double.parseDouble(iGroupon.iVoucherUsageList.get(i).value) > 0)
					value.setTextColor(Color.parseColor("#2fba00"));
				else if(Double.parseDouble(iGroupon.iVoucherUsageList.get(i).value) < 0)
					value.setTextColor(Color.parseColor("#ff0000"));
				else
					value.setTextColor(Color.parseColor("#000000"));
				
				usage_placeholder.addView(row);

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.igroupon_detail, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		// Title and Up arrow are set again each time the activity becomes visible.
		actionBar.setTitle(R.string.title_activity_igroupon_detail);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow only closes this activity, returning to whatever screen lies below it in
		// the back stack.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
