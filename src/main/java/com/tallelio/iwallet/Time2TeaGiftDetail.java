/*
 * Lists dated records fetched from the server in an expandable list. onCreate sets the request's
 * end date to today, fetches the reply named by method() on a background thread, and passes its
 * sections array to findViews() on the UI thread. findViews() makes one group per section, keyed
 * by its date, and one child row per record, made of desc and value. It then binds these through
 * the nested adapter, expands every group and blocks collapsing. The adapter reads parallel group
 * and child lists by position and colours each value by its sign, while a Loading activity covers
 * the screen until Loading.done is set.
 */
package com.tallelio.iwallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class Time2TeaGiftDetail extends Activity 
{	
	/**
	 * Matched by index with post_data_value; index 2 is the to key, whose value onCreate
	 * overwrites with today's date.
	 */
	private String[] post_data_name={HttpConfig.card_number_key,HttpConfig.from_key,HttpConfig.to_key,HttpConfig.lang_key,HttpConfig.platform_key};
	/**
	 * Built per instance from HttpConfig values, so writing the date into index 2 changes only
	 * this array.
	 */
	private String[] post_data_value={HttpConfig.card_number_value,HttpConfig.from_value,HttpConfig.to_value,HttpConfig.lang_value,HttpConfig.platform_value};
	private ExpandableListView ExpandablelistView;
	private JSONObject jsonobject;
	/**
	 * The reply's sections array; it stays null when the fetch or parse fails, which makes
	 * findViews() throw on the UI thread.
	 */
	private JSONArray jsonarray;
	private String URL;

	@SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_time2_tea_gift);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate=new Date(System.currentTimeMillis());
		// The to value is today's date in yyyy-MM-dd form, taken from the device clock and
		// formatted in its default time zone.
		post_data_value[2]=formatter.format(curDate);
		// The endpoint and the reply key read below both come from method(), so overriding
		// method() changes them together.
		URL=HttpConfig.URL+method();
		loading();
		Thread getDataThread = new Thread(new Runnable() {
			public void run() {
				JSONObject jsonObject_1=HttpRetriever.getData(post_data_name, post_data_value, URL);
				try {
					// Failures here are only printed; the UI-thread step still runs and reports
					// them through its own catches.
					jsonobject=jsonObject_1.getJSONObject(method()+HttpConfig.Result);
					jsonarray=jsonobject.getJSONArray("sections");
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						try {			
							findViews(jsonarray);
							Loading.done=true;//Stop the loading progressbar thread
						} catch (JSONException e) {
							Toast.makeText(Time2TeaGiftDetail.this, R.string.json_error, Toast.LENGTH_LONG).show();
							Loading.done=true;
							e.printStackTrace();
						} catch (Exception e) {
							// No reply, or one without its sections.
							Toast.makeText(Time2TeaGiftDetail.this, R.string.other_error, Toast.LENGTH_LONG).show();
							Loading.done=true;
						}
				 	}
				});
			}
		});
		getDataThread.start();
	}
	
	/**
	 * The server method whose dated records this screen lists.
	 */
	protected String method() {
		return HttpConfig.T2TGiftRecord;
	}
	
	@SuppressWarnings("rawtypes")
	private void findViews(JSONArray jsonarray) throws JSONException{

		ExpandablelistView = (ExpandableListView)findViewById(R.id.time2_tea_gift_detail_expandableListView); 
		 // Keys and view ids pair by index: "group" fills the group title, while "childTitle" and
		 // "childText_1" fill the child's text_1 and text_3 views.
		 String[] groupFrom=new String[] {"group"};		//name of column
		 int[] groupTo=new int[] {R.id.time2_tea_gift_detail_group_title};
		 String[] childFrom=new String[] {"childTitle","childText_1"}; 	
		 int[] childTo=new int[] {R.id.time2_tea_gift_detail_child_text_1,R.id.time2_tea_gift_detail_child_text_3};
		 List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();			
		 // group and childs are filled in step, so index i of each belongs to section i; the
		 // adapter counts groups from childs and relies on this.
		 List<List<Map<String, Object>>> childs = new ArrayList<List<Map<String, Object>>>(); 

		 for (int i = 0; i <jsonarray.length(); i++) {
			 Map<String, Object> groupData = new HashMap<String, Object>();  
			 // Each section needs a date string and a records array, and each record a desc and a
			 // value; a missing one throws JSONException, shown as json_error.
			 groupData.put("group",jsonarray.getJSONObject(i).getString("date")); 
	            System.out.println(jsonarray.getJSONObject(i).getString("date"));
			 group.add(groupData);
	          List<Map<String, Object>> child_1 = new ArrayList<Map<String, Object>>();
	            for(int j=0;j<jsonarray.getJSONObject(i).getJSONArray("records").length();j++){
	            	 Map<String, Object> childData_1 = new HashMap<String, Object>(); 
	            	 childData_1.put("childTitle",jsonarray.getJSONObject(i).getJSONArray("records").getJSONObject(j).getString("desc"));
	            	 childData_1.put("childText_1",jsonarray.getJSONObject(i).getJSONArray("records").getJSONObject(j).getString("value"));
	   	             child_1.add(childData_1);
	   	           System.out.println(jsonarray.getJSONObject(i).getJSONArray("records").getJSONObject(j).getString("desc"));
	   	        System.out.println(jsonarray.getJSONObject(i).getJSONArray("records").getJSONObject(j).getString("value"));
	            }
	            childs.add(child_1);
		 }
		  // This constructor reuses one group layout for both expansion states and one child
		  // layout for last and other children.
		  TVConsumerDetailAdapter adapter = new TVConsumerDetailAdapter(   
				   getApplicationContext(), group ,R.layout.adapter_time2_tea_gift_detail_group,groupFrom,groupTo, childs ,R.layout.adapter_time2_tea_gift_detail_child,childFrom,childTo);
		   ExpandablelistView.setAdapter(adapter); 
		   // Counted before any group is expanded, when the flat item count equals the number of
		   // groups, so the loop expands each group once.
		   int groupCount = ExpandablelistView.getCount();  
		   for (int i = 0; i < groupCount; i++) {  
			    ExpandablelistView.expandGroup(i);  
		   }  
		   ExpandablelistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
			   @Override  
			   public boolean onGroupClick(ExpandableListView parent,View v, int groupPosition, long id) {  
				    // Returning true consumes every group click, so expanded groups cannot be
				    // collapsed.
				    return true;  
			   }  
		   }); 
		   ExpandablelistView.addFooterView(new View(this),null,true); 
	}


    protected void loading()
    {
		//intent to loading.java(show loading icon.)
	    Intent intent=new Intent(this,Loading.class);
	    startActivity(intent);
	    // Cleared after the Loading activity is launched; the UI-thread step sets it true on
	    // success or failure.
	    Loading.done=false;
    }

	@Override
	protected void onStart() {
		super.onStart();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean reValue=true;
		switch (item.getItemId()) {
		// Go back
		case android.R.id.home:
			Time2TeaGiftDetail.this.finish();
			break;
		default:
			reValue = super.onOptionsItemSelected(item);
			break;
		}
		return reValue;
	}
	
	 /**
	  * Reads parallel lists: mGroupData holds one map per group, and mChildData holds one list of
	  * maps per group. The from/to arrays name which map key fills which TextView.
	  */
	 class TVConsumerDetailAdapter  extends BaseExpandableListAdapter {  
		   
		   private List<? extends Map<String, ?>> mGroupData;  
		   private int mExpandedGroupLayout;  
		   private int mCollapsedGroupLayout;  
		   private String[] mGroupFrom;  
		   private int[] mGroupTo;  
		   
		   private List<? extends List<? extends Map<String, ?>>> mChildData;  
		   private int mChildLayout;  
		   private int mLastChildLayout;  
		   private String[] mChildFrom;  
		   private int[] mChildTo;  
		   private LayoutInflater mInflater;  

		   public TVConsumerDetailAdapter(Context context,  
		     List<? extends Map<String, ?>> groupData, int groupLayout,  
		     String[] groupFrom, int[] groupTo,  
		     List<? extends List<? extends Map<String, ?>>> childData,  
		     int childLayout, String[] childFrom, int[] childTo) {  
		    // Delegates with the same group layout for both expansion states and the same child
		    // layout for last and other children.
		    this(context, groupData, groupLayout, groupLayout, groupFrom,  
		      groupTo, childData, childLayout, childLayout, childFrom,  
		      childTo);  
		   }  
		     
		   public TVConsumerDetailAdapter(Context context,  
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
		    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		   }  
		     
		   public Object getChild(int groupPosition, int childPosition) {  
		    return mChildData.get(groupPosition).get(childPosition);  
		   }  
		   
		   /**
		    * Ids are plain positions, which hasStableIds() declares stable; this holds as long as
		    * the lists are not changed after construction.
		    */
		   public long getChildId(int groupPosition, int childPosition) {  
		    return childPosition;  
		   }  
		   
		   public View getChildView(int groupPosition, int childPosition,  
		     boolean isLastChild, View convertView, ViewGroup parent) {  
		    View v;  
		    // A recycled view is reused as it is, and only a new view's layout depends on
		    // isLastChild; reuse therefore relies on both child layouts being the same resource,
		    // as in findViews().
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
		    return mChildData.get(groupPosition).size();  
		   }  
		   
		   public Object getGroup(int groupPosition) {  
		    return mGroupData.get(groupPosition);  
		   }  
		   
		   public int getGroupCount() {  
		    // Counts groups from mChildData, not mGroupData, so the two lists must have equal
		    // length.
		    return mChildData.size();  
		   }  
		   
		   public long getGroupId(int groupPosition) {  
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
		   private void bindGroupView(View view, Map<String, ?> list, String[] from, int[] to) 
		   {
			   // Only from[0] and to[0] are used, and the group value must be a String or the cast
			   // throws.
			   TextView title_group = (TextView) view.findViewById(to[0]);
			   title_group.setText((String)list.get(from[0]));
			   title_group.setTextColor(Color.argb(255, 10, 10, 10));
		   }
		   private void bindChildView(View view, Map<String, ?> data, String[] from, int[] to)
		   {		
				TextView text_child_1 = (TextView) view.findViewById(to[0]);
				text_child_1.setText((String)data.get(from[0]));
				text_child_1.setTextColor(Color.argb(255, 10, 10, 10));
				
				TextView text_child_2 = (TextView) view.findViewById(to[1]);
				// moneyFormat parses the raw string directly, so "-20" shows as "-20.00".
				text_child_2.setText(moneyFormat((String) data.get(from[1])));
				// This near-black is always replaced by the sign check below, which strips commas
				// before parsing: "0" turns green and "-20" turns red.
				text_child_2.setTextColor(Color.argb(255, 10, 10, 10));
				// non-negative values in green, negative in red
				if(Double.parseDouble(((String)data.get(from[1])).replaceAll(",",""))>=0.0)
					text_child_2.setTextColor(Color.argb(255, 0,180, 0));
				else
					text_child_2.setTextColor(Color.argb(255, 255, 0, 0));
		   }
		  }
	 /**
	  * Shared with the nested adapter: two fixed decimals with grouping, so "1500" gives
	  * "1,500.00", while a null or non-numeric value throws.
	  */
	 private String moneyFormat(String value) {
    	DecimalFormat df =new DecimalFormat("#,##0.00");
      	return df.format(Double.parseDouble(value));
    }
}
