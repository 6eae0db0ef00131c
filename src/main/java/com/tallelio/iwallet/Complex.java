/*
 * Shows the member's cards and their loyalty point balances as an expandable list. onCreate
 * records the screen width, shows a loading dialog and starts GetData, which posts the login name
 * and platform to the member card summary endpoint. Its onPostExecute closes the dialog,
 * initialises ImageLoader if needed and calls findViews, which turns the "cards" array into group
 * maps (name, image URL) and child lists (point name, balance). ComplexAdapter binds these maps to
 * the group and child layouts, and every group is expanded. The stored width drives both the card
 * image scaling and the group text padding.
 */
package com.tallelio.iwallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.simple.util.SimpleDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Complex extends Activity {
	JSONObject memberinfo_json, cardbalance,T2TSummary_json;
	Bitmap bmp, newbmp;
	int[] image_id = { R.drawable.cardlayout_1a,
			R.drawable.cardlayout_2a,};
	/**
	 * Name and value arrays are paired by index; field initialisers read HttpConfig's static
	 * values when the activity instance is created, so later changes to them are not seen here.
	 */
	private String[] post_data_name_1 = {
			HttpConfig.card_number_key,
			HttpConfig.platform_key,
			};
	private String[] post_data_value_1 = {
			HttpConfig.card_number_value,
			HttpConfig.platform_value,
			};

	private String URL_1 = HttpConfig.URL + HttpConfig.CardCustomerInfo;

	private String[] post_data_name_2 = {
			"cardnum",
			HttpConfig.platform_key,
			};
	private String[] post_data_value_2 = {
			HttpConfig.card_number_value,
			HttpConfig.platform_value,
			};

	private String URL_2 = HttpConfig.URL + HttpConfig.Card_Balance;
	
	private String[] post_data_name_3 = {
			HttpConfig.card_number_key,
			HttpConfig.platform_key,
			};
	private String[] post_data_value_3 = {
			HttpConfig.card_number_value,
			HttpConfig.platform_value,
			};

	private String URL_3 = HttpConfig.URL + HttpConfig.T2TSummary;
	ExpandableListView listView;
	Drawable card_Drawable;
	ImageView card_image;
	TextView title, more, reward, card_num, card_value;
	LinearLayout LL;
	/**
	 * width is set in onCreate from the display metrics and used by card() and bindGroupView to
	 * size the image and the text padding.
	 */
	int width,image_width,image_height;
	float scaleWidth,scaleHeight;
	Matrix matrix;
	SimpleDialog dialog;
	Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complex);
		mActivity = this;
		dialog = new SimpleDialog(this);
		// The indicator stays up until GetData finishes or is cancelled.
		dialog.showLoading();
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 螢幕寬度（畫素）

			
			try{
	    		
	        	// The fetch runs off the UI thread; findViews is called only from its
	        	// onPostExecute.
	        	new GetData().execute(
	        		HttpConfig.login_name_value,
	        		HttpConfig.platform_value
	        	); 
			}
			catch(Exception e){
	    		setLog.Log("CardDetail","error1",Complex.this);
			}
	}



	/**
	 * Each entry of "cards" becomes a group map with its Chinese name and an image URL prefixed
	 * with HttpConfig.Domain, plus a child list of its loyalty points with name and balance kept
	 * as strings. Throws JSONException when any key is absent and NullPointerException on a null
	 * json; the caller catches both.
	 */
	public void findViews(JSONObject json) throws JSONException{
		
		listView = (ExpandableListView) this
				.findViewById(R.id.complex_expandableListView);

			List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
			List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
			
			JSONArray cards = json.getJSONArray("cards");
			
			
			for(int i = 0 ; i<cards.length(); i++){
				JSONObject obj = cards.getJSONObject(i);
				
				
				String groupName = obj.getString("cardName_zh");
				String groupImage = HttpConfig.Domain+obj.getString("imageUrl");
				
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("group", groupName);
				item.put("groupimage", groupImage);
				groupData.add(item);
				
				JSONArray loyaltyPoints = obj.getJSONArray("loyaltyPoints");
				
				
				List<Map<String, Object>> child = new ArrayList<Map<String, Object>>();
		
				
				for(int j = 0;j<loyaltyPoints.length();j++){
					Map<String, Object> temp = new HashMap<String, Object>();

					temp.put("childTextView",loyaltyPoints.getJSONObject(j).getString("lpName_zh"));
					temp.put("value",loyaltyPoints.getJSONObject(j).getString("balance"));
					  
					child.add(temp);
				}
				// One child list is added per card, even an empty one, so childData and groupData
				// stay the same length and index-aligned, which getGroupCount relies on.
				childData.add(child);
				
			}
			
			ComplexAdapter adapter = new ComplexAdapter(
					this.getApplicationContext(), groupData,
					R.layout.adapter_complex_group, new String[] { "group",
							"groupimage" }, new int[] {
							R.id.complex_textView_group,
							R.id.complex_imageView_group }, childData,
					R.layout.adapter_complex_child, new String[] {
							"childTextView", "value" }, new int[] {
							R.id.complex_textview_child_name,
							R.id.complex_textview_child });

			listView.setAdapter(adapter);
			listView.setDivider(null);
			
			// Read before any group is expanded, so the count equals the number of cards.
			int groupCount = listView.getCount();
			for (int i = 0; i < groupCount; i++)
				listView.expandGroup(i);
		
	}

	/* Scales the card image to 35% of the screen width */
	public ImageView card(ImageView card_image, int id) {

		card_image.buildDrawingCache();

		// Decodes the resource on every call and keeps both bitmaps in fields; the unscaled bitmap
		// set next is replaced by the scaled one below.
		bmp = BitmapFactory.decodeResource(getResources(), id);

		card_image.setImageBitmap(bmp);

		image_width = bmp.getWidth();
		image_height = bmp.getHeight();

		// both factors use the width so the aspect ratio is kept
		scaleWidth = (float) ((width * 0.35) / (image_width * 1.0));
		scaleHeight = (float) ((width * 0.35) / (image_width * 1.0));

		// Example: width 1080 and a 600-pixel-wide bitmap give 378 / 600 = 0.63 on both axes, so a
		// 600x380 bitmap becomes about 378x239.
		matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		newbmp = Bitmap.createBitmap(bmp, 0, 0, image_width, image_height,
				matrix, true);

		card_image.setImageBitmap(newbmp);

		return card_image;

	}
	
	/**
	 * Opens the Loading activity and clears its static done flag.
	 */
	protected void loading(){
		Intent intent = new Intent(this,Loading.class);
		startActivity(intent);
		Loading.done = false;
    }
	
	@SuppressLint("NewApi") @Override
	protected void onStart(){
		super.onStart(); 
		
		getActionBar().setDisplayHomeAsUpEnabled(true); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.complex, menu);
	    return true;  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
	    boolean result=false;  
	    switch(item.getItemId()){  
	    	case android.R.id.home: 
	    		finish();
	    		result=true;  
	    		break;  
	    	// Refresh starts a new Complex and finishes this one, so onCreate runs again and
	    	// refetches the summary.
	    	case R.id.action_refresh:
	    		Intent intent = new Intent();
				intent.setClass(this, Complex.class);
				startActivity(intent);
				finish();
	    		result=true;  
	    		break;
	    	default:  
	    		result=super.onOptionsItemSelected(item);  
	    }
	    return result;  
	} 
	
	
	/* Inserts a space after every four characters of the card number */
    private String cardnumFormat(String cardnum){
    	// Example: "1234567812345678" gives "1234 5678 1234 5678", and "123456" gives "1234 56";
    	// the last-index check keeps a trailing space off when the length is a multiple of four.
    	char[] buf = cardnum.toCharArray();       
    	String buf_str = "";
    	for(int i = 0; i < buf.length; i++)
    	{
    		buf_str += buf[i];
    		if((i+1) % 4 == 0 && i != (buf.length-1))
    		{
    			buf_str += " ";
    		}
    	}
    	return buf_str;
    }
	
	/* Formats with thousands separators and two decimals */
    private String moneyFormat(String value){
    	// For example, "1234.5" gives "1,234.50"; Double.parseDouble throws NumberFormatException
    	// on non-numeric input and NullPointerException on null.
    	DecimalFormat formater = new DecimalFormat("#,##0.00");
    	return formater.format(Double.parseDouble(value));
    } 
	
    private String commaFormat(String value){
    	// Uses the default locale's grouping and decimal marks and keeps at most three fraction
    	// digits by default, so "1234567.8912" gives "1,234,567.891" in a US locale.
    	return NumberFormat.getInstance().format(Double.parseDouble(value));
    }
	
	@SuppressWarnings("deprecation")
	class ComplexAdapter extends BaseExpandableListAdapter {

		private int mExpandedGroupLayout;
		private int mCollapsedGroupLayout;
		private String[] mGroupFrom;
		private int[] mGroupTo;

		private String[] mChildFrom;
		private int[] mChildTo;

		private LayoutInflater mInflater;
		private List<? extends Map<String, ?>> mGroupData;
		private List<? extends List<? extends Map<String, ?>>> mChildData;
		private int mChildLayout;
		private int mLastChildLayout;

		public ComplexAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			// Uses the same layout for expanded and collapsed groups, and for last and other
			// children.
			this(context, groupData, groupLayout, groupLayout, groupFrom,
					groupTo, childData, childLayout, childLayout, childFrom,
					childTo);
		}

		public ComplexAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, int lastChildLayout, String[] childFrom,
				int[] childTo) {

			mGroupData = groupData;
			mExpandedGroupLayout = expandedGroupLayout;
			mCollapsedGroupLayout = collapsedGroupLayout;
			mGroupFrom = groupFrom;
			mGroupTo = groupTo;

			mChildData = childData;
			mChildLayout = childLayout;
			mLastChildLayout = lastChildLayout;
			mChildFrom = childFrom;
			mChildTo = childTo;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public Object getChild(int groupPosition, int childPosition) {

			return mChildData.get(groupPosition).get(childPosition);

		}

		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;

		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View v;

			// A recycled view keeps the layout it was first inflated with; only new views choose
			// by isLastChild, which matters only when the two child layouts differ.
			if (convertView == null) {

				v = newChildView(isLastChild, parent);

			} else {

				v = convertView;

			}
			bindChildView(v, mChildData.get(groupPosition).get(childPosition),
					mChildFrom, mChildTo);

			return v;

		}

		public int getChildrenCount(int groupPosition) {

			return ((List<?>) mChildData.get(groupPosition)).size();

		}

		public Object getGroup(int groupPosition) {

			return mGroupData.get(groupPosition);

		}

		public int getGroupCount() {

			// Counts the child lists rather than the group maps, so both lists must hold one entry
			// per group.
			return mChildData.size();

		}

		public long getGroupId(int groupPosition) {

			// Ids are positions; together with hasStableIds returning true, this assumes the lists
			// are not reordered once set.
			return groupPosition;

		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View v;

			if (convertView == null) {

				v = newGroupView(isExpanded, parent);

			} else {

				v = convertView;

			}

			bindGroupView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo);

			return v;

		}

		public boolean hasStableIds() {

			return true;

		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;

		}

		public View newGroupView(boolean isExpanded, ViewGroup parent) {

			return mInflater.inflate(isExpanded ? mExpandedGroupLayout
					: mCollapsedGroupLayout, parent, false);

		}

		public View newChildView(boolean isLastChild, ViewGroup parent) {

			return mInflater.inflate(isLastChild ? mLastChildLayout
					: mChildLayout, parent, false);

		}

		private void bindGroupView(View view, Map<String, ?> list,
				String[] from, int[] to) {

			ImageView image = (ImageView) view
					.findViewById(R.id.complex_imageView_group);

			// from[1] holds the image URL; ImageLoader must be initialised first, which
			// GetData.onPostExecute does before calling findViews.
			ImageLoader.getInstance().displayImage((String) list.get(from[1]), image);

			TextView v = (TextView) view.findViewById(to[0]);

			v.setText((String) list.get(from[0]));

			v.setTextColor(Color.argb(255, 0, 0, 90));
			// The left padding clears the card image sized to 35% of the width: for example, a
			// width of 1080 gives 378 + 40 = 418 pixels.
			int paddingleft = (int) (0.35 * (float) width) + 40;

			v.setPadding(paddingleft, 40, 10, 20);

		}

		private void bindChildView(View view, Map<String, ?> data,
				String[] from, int[] to) {

			TextView tv1 = (TextView) view.findViewById(to[0]);
			TextView tv2 = (TextView) view.findViewById(to[1]);

			// tv2 is used only when tv1 is found, so the child layout must contain both ids.
			if (tv1 != null) {

				tv1.setText((String) data.get(from[0]));

				if (data.get(from[1]) != null)
					tv2.setText((String) data.get(from[1]));

				tv1.setTextColor(Color.argb(255, 50, 50, 50));
				tv2.setTextColor(Color.argb(255, 50, 50, 50));

			}
			ImageView image = (ImageView) view
					.findViewById(R.id.complex_imageview_child);

			if (data.get(from[0]).equals(R.string.details)) {
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_back));

				tv2.setText("");
			} else
				image.setImageDrawable(null);

		}

	}

	
	/**
	 * Returns the object under the summary's result key; any failure is swallowed and yields null.
	 */
	public class GetData extends AsyncTask<String, Void, JSONObject>{
		String partnerId,cardId;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			
			String[] postDataName = {"name","platform"};
			String[] postDataValue = params;
			try{
				json = HttpRetriever.getData(
						postDataName, 
						postDataValue,
						HttpConfig.URL + HttpConfig.iMemberCardSummary
						)
						.getJSONObject(HttpConfig.iMemberCardSummary+HttpConfig.Result);
			}
			catch(Exception e){
				
			}
			return json;
		}
		
		/**
		 * Dismisses the dialog before building the list so it closes even when parsing fails;
		 * failures are logged with the exception text.
		 */
		protected void onPostExecute(JSONObject result) {
			dialog.dismissLoading();
			try {
				if (!ImageLoader.getInstance().isInited())
					ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mActivity));
				findViews(result);
			} catch (Exception e) {
				setLog.Log("Complex<findViews>", e.toString(), mActivity);
			}
		}
		
		protected void onCancelled(){
			dialog.dismissLoading();
		}
	}

}
