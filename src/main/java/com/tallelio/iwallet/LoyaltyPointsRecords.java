/*
 * Shows a card's loyalty point history as tabbed, swipeable pages: one page per point type, plus a
 * combined page first when the card has more than one type. onCreate reads the card from the
 * intent extras and builds the static pageInfoList, which both the pager adapter and each fragment
 * read. It then adds one action bar tab per page. Each fragment syncs its records with a
 * background task that posts a request, writes the response into a local table keyed by login,
 * partner, card and type, then reloads its list from that table. Static fields pass the activity,
 * card, pager and starting tab into the static fragment class, so onCreate must set them before
 * fragments build their views.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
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
import com.tallelio.object.Card;
import com.tallelio.object.LoyaltyPoints;
import com.tallelio.object.LoyaltyPointsUsage;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleHttp;
import com.simple.util.SimpleString;
import com.galdeno.ibrand.DB_LoyaltyPointsRecords;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoyaltyPointsRecords extends FragmentActivity implements
		ActionBar.TabListener {
	
	/**
	 * One pager page: its tab label, the card, and the point type shown, or null for the combined
	 * page.
	 */
	private class PageSectionInfo {
		public String tabName;
		public Card card;
		public LoyaltyPoints lp;

		public PageSectionInfo(String tName, Card c, LoyaltyPoints l) {
			tabName = tName;
			card = c;
			lp = l;
		}
		
		
	}

	/**
	 * One page of records. Its section number argument indexes pageInfoList, and it reads the
	 * static card and mActivity set by the activity.
	 */
	public static class LoyaltyPointsRecordsFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		public View rootView;
		public BaseAdapter adapter;
		public ArrayList<LoyaltyPointsUsage> lpuList;
		public DB_LoyaltyPointsRecords db;
		public String lpId, lpListId, from;

		public ListView listView;
		public TextView loadingBar;
		public TextView noRecordView;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			db = new DB_LoyaltyPointsRecords(mActivity);

			lpuList = new ArrayList<LoyaltyPointsUsage>();
			rootView = inflater.inflate(
					R.layout.fragment_loyalty_points_records, container, false);
			
			listView = (ListView) rootView.findViewById(R.id.listView);
			loadingBar = (TextView) rootView.findViewById(R.id.loadingBar);
			// The loading bar stays visible until onPostExecute hides it.
			loadingBar.setVisibility(View.VISIBLE);
			noRecordView = (TextView) rootView.findViewById(R.id.no_record);

			

			// "0" stands for the combined page that shows all loyalty point types
			lpId = pageInfoList.get(getArguments().getInt(ARG_SECTION_NUMBER)).lp == null ? "0" : 
				pageInfoList.get(getArguments().getInt(ARG_SECTION_NUMBER)).lp.lpId;

			// Every method reads the field lpuList at call time, so replacing lpuList in
			// onPostExecute and calling notifyDataSetChanged refreshes the rows. getItem returns
			// null, so callers cannot get records through it.
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return lpuList.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					View v;
					// A fresh row view is inflated for each position, so no state carries over
					// from convertView.
					v = View.inflate(rootView.getContext(),
							R.layout.lpr_list_item, null);

					LinearLayout dateContainer = (LinearLayout) v
							.findViewById(R.id.dateContainer);
					TextView date = (TextView) v.findViewById(R.id.date);
					TextView date_balance = (TextView)v.findViewById(R.id.date_balance);
					TextView desc = (TextView) v.findViewById(R.id.desc);
					TextView value = (TextView) v.findViewById(R.id.value);
					TextView time = (TextView) v.findViewById(R.id.time);
					TextView lpType = (TextView) v.findViewById(R.id.lp_type);
					LinearLayout balance_section = (LinearLayout)v.findViewById(R.id.balance_section);
					
					// Only pages for a single point type show the balance section; the combined
					// page hides it.
					if (lpId.equals("0")){
						balance_section.setVisibility(View.GONE);
					}
					
					
					// Only rows flagged head show the date header with that day's balance. The
					// rest hide it, so the list reads as groups by date.
					if (!lpuList.get(position).head) {
						dateContainer.setVisibility(View.GONE);
					} else {
						date.setVisibility(View.VISIBLE);
						date.setText(lpuList.get(position).date);
						date_balance.setVisibility(View.VISIBLE);
						date_balance.setText(" " + SimpleString.commaFormat(lpuList.get(position).balance,false));
					}

					// UserInfo.COUNTRY picks desc for "CHN", desc_zh for "TWN" and desc_en for any
					// other value.
					if (UserInfo.COUNTRY.equals("CHN"))
						desc.setText(lpuList.get(position).desc);
					else if (UserInfo.COUNTRY.equals("TWN"))
						desc.setText(lpuList.get(position).desc_zh);
					else
						desc.setText(lpuList.get(position).desc_en);

					value.setText(SimpleString
							.commaFormat(lpuList.get(position).value));
					time.setText(lpuList.get(position).time);
					lpType.setText(lpuList.get(position).getLpName());

					// The value string is parsed as a double to pick a colour: "120" is green,
					// "-50" red, "0" black. A non-numeric value makes parseDouble throw here.
					if (Double.parseDouble(lpuList.get(position).value) > 0)
						value.setTextColor(Color.parseColor("#008800"));
					else if (Double.parseDouble(lpuList.get(position).value) < 0)
						value.setTextColor(Color.parseColor("#ff0000"));
					else
						value.setTextColor(Color.parseColor("#000000"));

					return v;
				}

			};

			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			try {
				// Local storage key for this page. For login "u1", partner "p2", card "c3" on the
				// combined page it is "u1_p2_c3_0", so each page keeps its own records.
				lpListId = HttpConfig.login_name_value + "_"
						+ card.partnerId + "_" + card.cardId + "_" + lpId;
				
				// The newest stored date becomes the from parameter. When nothing is stored yet,
				// null becomes an empty string and doInBackground then skips the delete.
				from = db.getLastestDate(lpListId);
				from = from == null ? "": from ;
		
				// lang is "zh" only for "TWN" and "cn" for every other country.
				String lang = UserInfo.COUNTRY.equals("TWN") ? "zh" : "cn";

				// The values line up by position with postDataName in doInBackground; the "to"
				// value is empty.
				new GetiMemberLoyaltyPointsUsage().execute(
						HttpConfig.login_name_value,
						card.partnerId,
						card.cardId, 
						lpId,
						from, 
						"",
						lang, 
						HttpConfig.platform_value);

			} catch (Exception e) {
				// On failure the error is only logged, and the view is returned with the loading
				// bar still shown.
				setLog.Log("CardDetail", "error1", mActivity);
			}

			return rootView;
		}

		/**
		 * Fetches this page's records into the database off the UI thread; onPostExecute then
		 * reads them back on the UI thread.
		 */
		public class GetiMemberLoyaltyPointsUsage extends
				AsyncTask<String, Void, ArrayList<LoyaltyPointsUsage>> {

			/**
			 * Set in doInBackground and read in onPostExecute to choose between the toast and the
			 * list reload.
			 */
			boolean network_error;

			public GetiMemberLoyaltyPointsUsage() {

				network_error = false;
			}

			@Override
			protected ArrayList<LoyaltyPointsUsage> doInBackground(
					String... value) {

				// Field names pair by index with the executed values, so their order must match
				// the execute call.
				String[] postDataName = new String[] { "name", "partnerId",
						"cardId", "lpId", "from", "to", "lang", HttpConfig.platform_key };

				JSONObject jsonObject;
				ArrayList<LoyaltyPointsUsage> list = new ArrayList<LoyaltyPointsUsage>();

				try {
					// records of the last stored date are fetched again, so drop them first
					if (from.length() >0)
						db.deleteRecordsByDate(lpListId, from);

					jsonObject = HttpRetriever
							.getData(
									postDataName,
									value,
									HttpConfig.URL
											+ HttpConfig.iMemberLoyaltyPointsUsage)
							.getJSONObject(
									HttpConfig.iMemberLoyaltyPointsUsage
											+ HttpConfig.Result);
					
					// add to sqlite
					JSONArray sections = jsonObject.getJSONArray("sections");
					// Each section is one date with its balance and records. Every record is
					// stored with that date and balance, and with its time plus ":00", so date D
					// and time "14:30" give "D 14:30:00".
					for (int i = 0; i < sections.length(); i++) {
						
						String date = sections.getJSONObject(i).getString("date");
						String balance = sections.getJSONObject(i).getString("balance");
						JSONArray records = sections.getJSONObject(i).getJSONArray("records");
						
						for (int j = 0 ; j < records.length(); j++){
							
							JSONObject record = records.getJSONObject(j);
							
							db.addData(
									lpListId,
									record.getString("lpId"),
									date + " " + record.getString("time") + ":00",
									date,
									record.getString("time"),
									record.getString("lpName"),
									record.getString("lpName_zh"),
									record.getString("lpName_en"),
									record.getString("value"),
									record.getString("desc"),
									record.getString("desc_zh"), 
									record.getString("desc_en"),
									balance);
						}
							
					}


					

					// Both paths return null; results reach the UI only through the database.
					return null;

				} catch (Exception e) {
					// Any exception, including a missing JSON key, counts as a network error.
					// Records already added before it stay stored.
					network_error = true;
				}

				return null;

			}

			@Override
			protected void onPostExecute(final ArrayList<LoyaltyPointsUsage> arrays) {

				loadingBar.setVisibility(View.GONE);
				// On error the list is left as it was and only a toast appears.
				if (network_error) {
					Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
				else{

					// get all info
					
					lpuList = db.getDataList(lpListId);
					// lpuList now holds the database rows for this page's key, so the adapter
					// counts and draws those.
					adapter.notifyDataSetChanged();

					if (lpuList.size() == 0)
						noRecordView.setVisibility(View.VISIBLE);
					else
						noRecordView.setVisibility(View.GONE);

					// firstTime is static, so only the first fragment whose task succeeds moves
					// the pager back to tabIndex.
					if ( firstTime ){
						mViewPager.setCurrentItem(tabIndex);
						firstTime = false;
					}
						
					
				}
					
				
			}

			@Override
			protected void onCancelled() {
			}

		}

	}

	/**
	 * Shared with the static fragment class, which has no outer instance to reach.
	 */
	static Activity mActivity;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	public static ViewPager mViewPager;
	
	static Card card;
	/**
	 * Pager page to open first, already shifted past the combined page when one exists.
	 */
	public static int tabIndex;
	public static boolean firstTime;
	
	static ArrayList<PageSectionInfo> pageInfoList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loyalty_points_records);

		// Without a connection no tabs or pages are built; only an alert is shown.
		if (SimpleHttp.isInternetAvailable(this)) {

			// Data
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			
			String partnerId = bundle.getString("partnerId");
			String cardId = bundle.getString("cardId");

			card = UserInfo.getCard(partnerId, cardId);
			tabIndex = 0;

			// with more than one type the first tab is the combined one, so shift by one
			if (bundle.containsKey("tabIndex") && 
				bundle.containsKey("total") && 
				bundle.getInt("total") > 1 )
				tabIndex = bundle.getInt("tabIndex") + 1 ;
				
			firstTime = true;
			
			mActivity = this;
			
			// Set up the action bar.
			final ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			

			// Create the adapter that will return a fragment for each of the
			// sections of the activity.
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager());

			// The combined page is added only when there are two or more types, so 3 types give 4
			// pages and 1 type gives a single page.
			pageInfoList = new ArrayList<PageSectionInfo>();
			if ( card.cardDetail.loyaltyPointsList.size() > 1 )
				pageInfoList.add(new PageSectionInfo(
						getString(R.string.LoyaltyPointsRecords_all), card, null));

			for (int i = 0; i < card.cardDetail.loyaltyPointsList.size(); i++)
				pageInfoList.add(new PageSectionInfo(card.cardDetail.loyaltyPointsList.get(i).getLpName(), card, 
						card.cardDetail.loyaltyPointsList.get(i)));
			
			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			// A swipe selects the matching tab, and onTabSelected moves the pager, so the two stay
			// in step.
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							actionBar.setSelectedNavigationItem(position);
						}
					});

			// One tab per page, in the same order as pageInfoList, labelled with a centred
			// TextView.
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {

				TextView tv = new TextView(this);
				tv.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 17));
				tv.setText(pageInfoList.get(i).tabName);
				tv.setTextSize(18);
				tv.setGravity(Gravity.CENTER);

				actionBar.addTab(actionBar.newTab().setCustomView(tv)
						.setTabListener(this));

			}
			
			 mViewPager.setCurrentItem(tabIndex);

		} else
			SimpleDialog.alert(getString(R.string.alert),
					getString(R.string.client_protocol_error),
					getString(R.string.confirm), this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();

		actionBar.setTitle(R.string.title_activity_loyalty_points_records);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.loyalty_points_records, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;

		switch (item.getItemId()) {

		// The up button closes this screen.
		case android.R.id.home:
			finish();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}
	
	
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a LoyaltyPointsRecordsFragment with the page number as
			// its lone argument.
			Fragment fragment = new LoyaltyPointsRecordsFragment();
			Bundle args = new Bundle();
			// The position becomes the fragment's section number, which it uses to index
			// pageInfoList.
			args.putInt(LoyaltyPointsRecordsFragment.ARG_SECTION_NUMBER, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Page count follows pageInfoList, so the list must be filled before the adapter is
			// set on the pager.
			return pageInfoList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageInfoList.get(position).tabName;
		}

		public int getPageIcon(int position) {
			return (Integer) null;
		}
	}

}
