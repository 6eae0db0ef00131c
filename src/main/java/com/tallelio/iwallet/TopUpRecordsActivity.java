/*
 * Shows the card top-up history in four swipeable tabs, each listing records filtered by a status
 * id. The activity builds the tab list, links the action-bar tabs and the ViewPager in both
 * directions, and creates one TopUpRecordsFragment per page. Each fragment either parses the
 * shared static topUpJson response or, when it is still null, starts a GetiMemberTopUpRecord task
 * that fetches the history, stores the response in topUpJson and returns the fragment's filtered
 * records. The refresh menu item saves the current tab in a static field so the reloaded activity
 * opens on it.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.TopUpRecord;
import com.simple.util.SimpleString;
import com.simple.util.SimpleTransition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopUpRecordsActivity extends FragmentActivity implements
        ActionBar.TabListener{
	
/**
 * Static so the static fragment class and its fetch task can show toasts and write logs against
 * the activity; it is set in onCreate.
 */
static Activity mActivity;

/**
 * Static, so it outlives the activity instance: the refresh action stores the current page here
 * and onCreate moves the pager back to it.
 */
public static int CURRENT_TAB_INDEX = 0;

/**
 * Response cache shared by all fragments. The fetch task writes it off the UI thread, fragments
 * created later read it so they skip the network call, and onDestroy sets it back to null.
 */
public static JSONObject topUpJson = null;
String partnerId;
String cardId;
	
    SectionsPagerAdapter mSectionsPagerAdapter;

    public static ViewPager mViewPager;

    /**
     * Static because TopUpRecordsFragment is a static class and reads its page's status filter
     * from here. The position in this list is both the page index and the tab index.
     */
    static ArrayList<PageSectionInfo> pageInfoList;
    
    /**
     * Pairs a tab label with the status filter its page applies. Status 0 keeps every record; any
     * other value keeps only records whose status equals it.
     */
    private class PageSectionInfo{
    	public String tabName;
    	public int statusId;
    	public PageSectionInfo(String tabName,int statusId){
    		this.tabName = tabName;
    		this.statusId = statusId;
    	}
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up_records);
        
        mActivity = this;
        
        final ActionBar actionBar = getActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());
        
       
         pageInfoList = new ArrayList<PageSectionInfo>();
        
        pageInfoList.add(new PageSectionInfo(getString(R.string.tu_all), 0));
        pageInfoList.add(new PageSectionInfo(getString(R.string.tu_inprogress), 2));
        pageInfoList.add(new PageSectionInfo(getString(R.string.tu_completed), 3));
        pageInfoList.add(new PageSectionInfo(getString(R.string.tu_cancelled), 4));
       
    
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // setAdapter makes the pager ask for getCount, so pageInfoList has to be filled above
        // first.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        

        // Keeps the selected action-bar tab in step when the user swipes. onTabSelected handles
        // the opposite direction, so each one can drive the other.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        
        // Adds one custom text tab per page, in pageInfoList order, so a tab's position always
        // equals its page index.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
	        			TextView tv = new TextView(this);
	    				tv.setLayoutParams(new LinearLayout.LayoutParams(
	    						LinearLayout.LayoutParams.MATCH_PARENT,
	    						LinearLayout.LayoutParams.MATCH_PARENT,
	    						(float) 17));
	    			
	    				tv.setText(pageInfoList.get(i).tabName);
	    				tv.setTextSize(16);
	    				tv.setGravity(Gravity.CENTER);
	    				
	    				actionBar.addTab(actionBar.newTab()
	    					.setCustomView(tv)
	    		            .setTabListener(this));
        }
        
        // Reopens the page saved by the refresh action; this is 0 on a first launch.
        mViewPager.setCurrentItem(CURRENT_TAB_INDEX);

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Drops the shared response so that data cached for this activity is not reused after the
    	// activity is gone.
    	topUpJson = null;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	ActionBar actionBar = getActionBar();
    	actionBar.setTitle(R.string.title_activity_top_up_records);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    }

  
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position. The
            // position passed in the arguments later selects this page's status filter.
            Fragment fragment = new TopUpRecordsFragment();
            Bundle args = new Bundle();
            args.putInt(TopUpRecordsFragment.ARG_SECTION_NUMBER, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
        	return pageInfoList.size();
        }
        
		public int getPageIcon(int position) {
			return ((Integer) null).intValue();
		}

        @Override
        public CharSequence getPageTitle(int position) {
        	return pageInfoList.get(position).tabName;
        }
    }
    
        /**
         * One page of the pager. It holds the records for a single status filter in turList and
         * fills that list either from topUpJson or from a network fetch.
         */
        public static class TopUpRecordsFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";
        public TopUpRecordsFragment() {
        }
        
        public String from;
        
        public ArrayList<TopUpRecord> turList;
        public ListView listView;
        public BaseAdapter adapter;
        public int statusId;
        public TextView loadingBar;
        public TextView noRecordView;
        public View rootView;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	 rootView = inflater.inflate(
                    R.layout.fragment_top_up_records, container, false);
           // The page index set by getItem. It indexes pageInfoList to get this page's statusId.
           int index = getArguments().getInt(ARG_SECTION_NUMBER);
           
           
           this.turList = new ArrayList<TopUpRecord>();
           this.statusId = pageInfoList.get(index).statusId;
           
           listView = (ListView)rootView.findViewById(R.id.listView);
           loadingBar = (TextView)rootView.findViewById(R.id.loadingBar);
           
           loadingBar.setVisibility(View.VISIBLE);
           noRecordView = (TextView)rootView.findViewById(R.id.no_record);
           
           // Renders turList directly and builds a fresh row from tur_list_item on each getView
           // call.
           this.adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
				view = inflater.inflate(R.layout.tur_list_item, null);
				
				LinearLayout dateContainer = (LinearLayout)view.findViewById(R.id.dateContainer);
				TextView date = (TextView)view.findViewById(R.id.date);
				TextView desc = (TextView)view.findViewById(R.id.desc);
				TextView amount = (TextView)view.findViewById(R.id.value);
				TextView time = (TextView)view.findViewById(R.id.time);
				TextView status = (TextView)view.findViewById(R.id.status);
				
				// Only the first kept record of each date section has head set. The date header
				// therefore appears once per section and is hidden for the remaining rows.
				if(!turList.get(position).head){
					dateContainer.setVisibility(View.GONE);
				}else{
					date.setVisibility(View.VISIBLE);
					date.setText(turList.get(position).date);
				}
				
				desc.setText(turList.get(position).desc);
				amount.setText(SimpleString.toMoneyFormat(turList.get(position).amount));
				time.setText(turList.get(position).time);
				status.setText(turList.get(position).statusName);
				
				// The status text colour is picked from the status string for the values 2, 3 and
				// 4; any other status keeps the layout's colour.
				if(turList.get(position).status.equals("2")){
					status.setTextColor(Color.parseColor("#3B6FFF"));
				}else if(turList.get(position).status.equals("3")){
					status.setTextColor(Color.parseColor("#000000"));
				}else if(turList.get(position).status.equals("4")){
					status.setTextColor(Color.parseColor("#ff0000"));
				}
				
				// The amount must parse as a number. Its sign selects one colour for positive,
				// another for negative and a third for zero; for example, "-50" takes the negative
				// branch.
				if(Double.parseDouble(turList.get(position).amount) > 0.0){
					amount.setTextColor(Color.parseColor("#2fba00"));
				}else if(Double.parseDouble(turList.get(position).amount) < 0.0){
					amount.setTextColor(Color.parseColor("#ff0000"));
				}else{
					amount.setTextColor(Color.parseColor("#000000"));
				}
				
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return turList.size();
			}
		};
		
        listView.setAdapter(adapter);
        // Shows an empty list until records arrive from the cache or from the fetch.
        adapter.notifyDataSetChanged();
		
		// A page created after an earlier fetch has already stored the response reads it here and
		// sends no request.
		if(topUpJson != null){
			try{
				JSONArray sectionArr = topUpJson.getJSONArray("sections");
  	      		for (int i=0; i<sectionArr.length();i++) {
  	      			String date = sectionArr.getJSONObject(i).getString("date");
	      			JSONArray recordArr = sectionArr.getJSONObject(i).getJSONArray("records");
	      			// Reset for each date section, so the first record that passes the filter in
	      			// each section becomes that section's header row.
	      			boolean sectionHead = true;
		  	      	for(int j=0; j<recordArr.length();j++){
		  	      		JSONObject obj = recordArr.getJSONObject(j);
		  	      		TopUpRecord tr = new TopUpRecord(date, obj.getString("time"), obj.getString("type"), obj.getString("status"), obj.getString("statusName"), obj.getString("amount"), obj.getString("desc"));
		  	      		// Example: a section whose records have statuses 2, 3 and 2, on the tab
		  	      		// whose statusId is 2, adds the first and third records and marks only the
		  	      		// first as head. On the tab with statusId 0, all three are added and the
		  	      		// first is head.
		  	      		if(statusId == 0 || statusId == obj.getInt("status")){
		  	      			turList.add(tr);
		  	      			if(sectionHead){
		  	      				tr.head = true;
		  	      				sectionHead = false;
		  	      			}
		  	      		}
		  	      	}
  	      		}
  	      		loadingBar.setVisibility(View.GONE);
  	      		adapter.notifyDataSetChanged();
  	      		
  	      		// Switches between the list and the no-record message based on how many records
  	      		// passed the filter.
  	      		if(turList.size() == 0){
  	      			noRecordView.setVisibility(View.VISIBLE);
  	      		}else{
  	      			noRecordView.setVisibility(View.GONE);
  	      		}
			}catch(Exception e){
				// A malformed cache stops parsing. The loading text is hidden, records added
				// before the failure stay in turList, and the no-record view is left as it was.
				loadingBar.setVisibility(View.GONE);
			}
			
		}else{
		 //get history
        try{
	        from = "";
	        // The request language follows UserInfo.COUNTRY: TWN gives zh, CHN gives cn, and
	        // anything else gives en.
	        String lang ="en"; 
	        if (UserInfo.COUNTRY.equals("TWN"))
	        	lang ="zh";
	        else if(UserInfo.COUNTRY.equals("CHN"))
	        	lang="cn";
	        // The arguments are matched by position to postDataName in doInBackground: name, from,
	        // to, lang and the platform key. Each page created while topUpJson is still null
	        // starts its own request.
	        new GetiMemberTopUpRecord().execute(HttpConfig.login_name_value,from,"",lang,HttpConfig.platform_value);
        }catch(Exception e){
        	setLog.Log("CardDetail", "error1", mActivity);
		}
		}
        return rootView;
        
        }
    
	/**
	 * Fetches the history, shares the response through topUpJson, and returns this fragment's
	 * records, which onPostExecute adds to turList on the UI thread.
	 */
	public class GetiMemberTopUpRecord extends AsyncTask<String, Void, ArrayList<TopUpRecord>> {
		
	    /**
	     * Set by any exception in doInBackground, including JSON errors. onPostExecute reads it
	     * and shows the network error toast instead of the records.
	     */
	    boolean network_error = false;
	 
	    @Override
	    protected ArrayList<TopUpRecord> doInBackground(String... postDataValue) {
	    	// The field names are paired by index with the execute arguments, so the two orders
	    	// must match.
	    	String[] postDataName = { "name", "from", "to", "lang", HttpConfig.platform_key };
	    	ArrayList<TopUpRecord> product_list = new ArrayList<TopUpRecord>();
	    	
	      	try {
	      		// The payload sits under a key formed from the endpoint name followed by
	      		// HttpConfig.Result.
	      		JSONObject jobj = HttpRetriever.getData(postDataName, postDataValue, (HttpConfig.URL + HttpConfig.iMemberiBrandCardTopupHistory)).getJSONObject(HttpConfig.iMemberiBrandCardTopupHistory + HttpConfig.Result);
	      		
	      		// Stored before parsing, so later pages reuse the raw response even if the parsing
	      		// below fails here.
	      		topUpJson = jobj;
	      		
	      		JSONArray sectionArr = jobj.getJSONArray("sections");
	      		for (int i=0; i<sectionArr.length();i++) {
	      			String date = sectionArr.getJSONObject(i).getString("date");
	      			JSONArray recordArr = sectionArr.getJSONObject(i).getJSONArray("records");
	      			boolean sectionHead = true;
		  	      	for(int j=0; j<recordArr.length();j++){
		  	      		JSONObject obj = recordArr.getJSONObject(j);
		  	      		TopUpRecord tr = new TopUpRecord(date, obj.getString("time"), obj.getString("type"), obj.getString("status"), obj.getString("statusName"), obj.getString("amount"), obj.getString("desc"));
		  	      		// Applies the same filtering and head marking as the cached path in
		  	      		// onCreateView, using this fragment's statusId.
		  	      		if(statusId == 0 || statusId == obj.getInt("status")){
		  	      			product_list.add(tr);
		  	      			if(sectionHead){
		  	      				tr.head = true;
		  	      				sectionHead = false;
		  	      			}
		  	      		}
		  	      	}
  	      		}
		  	      	
	      	 } catch (Exception e) {
	      		network_error = true;
	      	}
			return product_list;
	    }
	
	    @Override
	    protected void onPostExecute(ArrayList<TopUpRecord> result) {
	    	// Runs on the UI thread, where the views and the adapter's list can be touched.
	    	loadingBar.setVisibility(View.GONE);
			// On error, the partly built result is discarded and turList gets nothing from this
			// task.
			if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
	    	}else{
	 	    	// Appended to turList rather than replacing it, then the adapter is told to
	 	    	// redraw.
	 	    	turList.addAll(result);
	 	    	adapter.notifyDataSetChanged();
	 	    	if(turList.size() == 0){
	 	    		noRecordView.setVisibility(View.VISIBLE);
	 	    	}else{
	 	    		noRecordView.setVisibility(View.GONE);
	 	    	}
	    	}
	        
	    }
	
	    @Override
	    protected void onCancelled() {
	 
	    }
	    
	}
  }

				
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.top_up_records,menu);
      return true;
  }
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
		    	break;
			case R.id.action_refresh:
				// Saved before the reload so that onCreate of the refreshed activity opens this
				// same tab.
				CURRENT_TAB_INDEX = mViewPager.getCurrentItem();
				
				SimpleTransition.refreshActivity(mActivity);
				break;
		    default:
		    	rtn = super.onOptionsItemSelected(item);
		    	
		}
		
		return rtn;
	}
	

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    	// Tab clicks move the pager; the page-change listener in onCreate covers swipes.
    	mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
    
    

}
