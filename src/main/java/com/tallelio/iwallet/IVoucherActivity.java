package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.IGroupon;
import com.tallelio.object.iVoucherUsage;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleHttp;
import com.simple.util.SimpleString;
import com.simple.util.SimpleTransition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts three tabbed pages of voucher usage. The action bar tabs and the ViewPager pages share one
 * index, and each page shows the voucher records filtered by that page's statusId.
 */
public class IVoucherActivity extends FragmentActivity implements
		ActionBar.TabListener {

	static Activity mActivity;
	/**
	 * Static so that IVoucherFragment, a static nested class, can read it. It must be filled
	 * before the adapter is attached, because getCount and onCreateView both read it.
	 */
	static ArrayList<PageSectionInfo> pageInfoList;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	public static ViewPager mViewPager;
	/**
	 * Static, so it survives the activity being recreated by the refresh action. onCreate reads it
	 * to reopen the tab the user was on.
	 */
	public static int CURRENT_TAB_INDEX = 0;

	public static JSONObject topUpJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ivoucher);

		mActivity = this;

		if (SimpleHttp.isInternetAvailable(this)) {
			final ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Create the adapter that will return a fragment for each of the
			// three primary sections
			// of the activity.
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager());

			// The list position is the page and tab index. statusId picks the filter used in
			// doInBackground: 0 keeps every voucher, 1 keeps vouchers with a balance above 0, and
			// 2 keeps vouchers with a balance of 0 or less.
			pageInfoList = new ArrayList<IVoucherActivity.PageSectionInfo>();
			pageInfoList.add(new PageSectionInfo(getString(R.string.tu_all), 0));
			pageInfoList.add(new PageSectionInfo(getString(R.string.iv_unused),
					1));
			pageInfoList.add(new PageSectionInfo(getString(R.string.iv_used), 2));

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			// This runs after pageInfoList is filled, because setAdapter can query getCount right
			// away.
			mViewPager.setAdapter(mSectionsPagerAdapter);

			// Keeps the selected tab in step with swipes. onTabSelected handles the other
			// direction, from tab clicks to the pager.
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							actionBar.setSelectedNavigationItem(position);
						}
					});

			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				TextView tv = new TextView(IVoucherActivity.this);
				tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						-1, Gravity.CENTER));
				tv.setText(pageInfoList.get(i).tabName);
				tv.setTextSize(18);
				tv.setGravity(Gravity.CENTER);
				actionBar.addTab(actionBar.newTab().setCustomView(tv)
						.setTabListener(IVoucherActivity.this));

			}

			// Restores the tab saved in onOptionsItemSelected before the refresh. It is 0 on the
			// first launch.
			mViewPager.setCurrentItem(CURRENT_TAB_INDEX);

		} else {
			// With no connection, no tabs or pager adapter are set up, and only the alert is
			// shown.
			SimpleDialog.alert(getString(R.string.alert),
					getString(R.string.client_protocol_error),
					getString(R.string.confirm), IVoucherActivity.this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static field so the next instance does not see data from this one.
		topUpJson = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_ivoucher);
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ivoucher, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			// Saves the current page before the activity is recreated, so the new instance reopens
			// the same tab. Offline at creation there is no pager, and the tab stays as it was.
			if (mViewPager != null)
				CURRENT_TAB_INDEX =  mViewPager.getCurrentItem();

			SimpleTransition.refreshActivity(mActivity);
			break;

		default:
			r = super.onOptionsItemSelected(item);
		}

		return r;

	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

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
			// Return an IVoucherFragment (defined as a static inner class
			// below) with the page number as its lone argument.
			Fragment fragment = new IVoucherFragment();
			Bundle args = new Bundle();
			// The page position is stored rather than the status. The fragment maps it back
			// through pageInfoList to get the status.
			args.putInt(IVoucherFragment.ARG_SECTION_NUMBER, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// One page per section info entry.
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

	private class PageSectionInfo {

		public String tabName;
		public int statusId;

		public PageSectionInfo(String tabName, int statusId) {
			this.tabName = tabName;
			this.statusId = statusId;

		}
	}

	/**
	 * A fragment containing a simple view.
	 */
	public static class IVoucherFragment extends Fragment {

		public BaseAdapter adapter;
		public TextView loadingBar;
		public ListView listView;
		public ArrayList<iVoucherUsage> iVoucherList;
		public TextView noRecordView;
		public View rootView;
		public String from;
		public int tabId;

		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		public IVoucherFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_top_up_records,
					container, false);
			// Converts the page position in the arguments into the filter status used by
			// GetiVoucherUsage.
			tabId = pageInfoList.get(getArguments().getInt(
					ARG_SECTION_NUMBER)).statusId;

			iVoucherList = new ArrayList<iVoucherUsage>();

			listView = (ListView) rootView.findViewById(R.id.listView);

			/**
			 * 页面loading
			 */
			loadingBar = (TextView) rootView.findViewById(R.id.loadingBar);
			loadingBar.setVisibility(View.VISIBLE);

			/**
			 * 记录为空status
			 */
			noRecordView = (TextView) rootView.findViewById(R.id.no_record);

			// Reads the iVoucherList field on each call. Replacing the list in onPostExecute and
			// then calling notifyDataSetChanged is enough to refresh the rows.
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return iVoucherList.size();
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

					View v = LayoutInflater.from(rootView.getContext())
							.inflate(R.layout.ivu_list_item, null);
					LinearLayout headContainer = (LinearLayout) v
							.findViewById(R.id.headContainer);
					TextView voucherNum = (TextView) v
							.findViewById(R.id.voucherNum);
					TextView balance = (TextView) v.findViewById(R.id.balance);
					TextView dateView = (TextView) v.findViewById(R.id.date);
					TextView desc = (TextView) v.findViewById(R.id.desc);
					TextView value = (TextView) v.findViewById(R.id.value);
					TextView time = (TextView) v.findViewById(R.id.time);
					TextView expiryDate = (TextView) v
							.findViewById(R.id.expiryDate);

					String expiryDateValue = "";

					// An empty expiry date is shown with the "none" string instead of a blank.
					if (iVoucherList.get(position).expiryDate.equals("")) {
						expiryDateValue = getString(R.string.none);
					} else {
						expiryDateValue = iVoucherList.get(position).expiryDate;
					}

					// Only the first usage row of each voucher has head set, so the voucher number
					// and balance header appears once per voucher group.
					if (!iVoucherList.get(position).head) {
						headContainer.setVisibility(View.GONE);
					} else {
						headContainer.setVisibility(View.VISIBLE);
					}

					voucherNum.setText(iVoucherList.get(position).voucherNum);
					balance.setText(SimpleString
							.commaFormat(iVoucherList.get(position).balance));
					// CHN shows desc, TWN shows desc_zh, and every other country shows desc_en.
					if (UserInfo.COUNTRY.equals("CHN")) {
						desc.setText(iVoucherList.get(position).desc);
					} else if (UserInfo.COUNTRY.equals("TWN")) {
						desc.setText(iVoucherList.get(position).desc_zh);
					} else {
						desc.setText(iVoucherList.get(position).desc_en);
					}
					value.setText(SimpleString
							.commaFormat(iVoucherList.get(position).value));
					time.setText(iVoucherList.get(position).date + " "
							+ iVoucherList.get(position).time);
					expiryDate.setText(": " + expiryDateValue);

					// Green for a credit, red for a debit, and black for zero. The value must
					// parse as a double; otherwise getView throws.
					if (Double
							.parseDouble(iVoucherList.get(position).value) > 0) {
						value.setTextColor(Color.parseColor("#2fba00"));

					} else if (Double.parseDouble(iVoucherList.get(position).value) < 0) {
						value.setTextColor(Color.parseColor("#ff0000"));
					} else {
						value.setTextColor(Color.parseColor("#000000"));
					}

					return v;
				}

			};

			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// A tap opens the voucher: its figures, and every usage row that it has in this list.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					iVoucherUsage voucher = iVoucherList.get(position);
					ArrayList<iVoucherUsage> usageList = new ArrayList<iVoucherUsage>();
					double initialValue = 0;
					for (iVoucherUsage usage : iVoucherList) {
						if (usage.voucherNum.equals(voucher.voucherNum)) {
							usageList.add(usage);
							double value = Double.parseDouble(usage.value);
							if (value > 0)
								initialValue += value;
						}
					}
					IGrouponDetailActivity.iGroupon = new IGroupon(voucher.voucherNum, voucher.balance,
							voucher.issueDate, voucher.expiryDate, voucher.cashValue, String.valueOf(initialValue));
					IGrouponDetailActivity.iGroupon.iVoucherUsageList = usageList;
					startActivity(new Intent(mActivity, IGrouponDetailActivity.class));
				}
			});

			try {

				// Every country except TWN requests "cn", including the countries whose rows show
				// desc_en.
				String lang = "cn";
				if (UserInfo.COUNTRY.equals("TWN")) {
					lang = "zh";
				}

				// The values line up by position with postDataName in doInBackground: name, from,
				// to, lang, platform. Sending empty from and to strings leaves the date range
				// open.
				new GetiVoucherUsage().execute(HttpConfig.login_name_value, "", "", lang,
						HttpConfig.platform_value);
			} catch (Exception e) {
				setLog.Log("CardDetail", "error1", mActivity);

			}

			return rootView;
		}

		public class GetiVoucherUsage extends
				AsyncTask<String, Void, ArrayList<iVoucherUsage>> {

			boolean network_error = false;

			@Override
			protected ArrayList<iVoucherUsage> doInBackground(
					String... postDataValue) {
				ArrayList<iVoucherUsage> result = new ArrayList<iVoucherUsage>();

				String postDataName[] = { "name", "from", "to", "lang",
						HttpConfig.platform_key };
				try {
					String address = HttpConfig.URL
							+ HttpConfig.iVoucherUsage;
					JSONObject j = HttpRetriever.getData(postDataName,
							postDataValue, address).getJSONObject(
							HttpConfig.iVoucherUsage + HttpConfig.Result);

					JSONArray json = j.getJSONArray("vouchers");

					for (int i = 0; i < json.length(); i++) {

						String voucherNum = json.getJSONObject(i).getString(
								"voucherNum");
						String balance = json.getJSONObject(i).getString(
								"balance");
						String issueDate = json.getJSONObject(i).getString(
								"issueDate");
						String expiryDate = json.getJSONObject(i).getString(
								"expiryDate");

						// 0 all 全部
						// 1 unused 有余额的
						// 2 used没余额的
						if (tabId == 1 && Double.parseDouble(balance) <= 0) {
							// skipped: no balance left on the "unused" tab
						} else if (tabId == 2 && Double.parseDouble(balance) > 0) {
							// skipped: balance left on the "used" tab

						} else {

							JSONArray items = json.getJSONObject(i)
									.getJSONArray("items");

							// Each item becomes one row that repeats the voucher's fields. A
							// voucher with no items adds no rows and no header.
							for (int j2 = 0; j2 < items.length(); j2++) {
								JSONObject k = items.getJSONObject(j2);

								iVoucherUsage iVU = new iVoucherUsage(
										voucherNum, balance, issueDate,
										expiryDate, k.getString("date"),
										k.getString("time"),
										k.getString("value"),
										k.getString("desc"),
										k.getString("desc_zh"),
										k.getString("desc_en"), balance);
								// Marks the first item of the voucher so getView shows the voucher
								// header on that row only.
								if (j2 == 0)
									iVU.head = true;

								result.add(iVU);
							}

						}

					}
				} catch (Exception e) {
					// Any failure, whether network, JSON or number parsing, is reported as a
					// network error. Rows gathered before the failure are never shown.
					network_error = true;
				}
				return result;
			}

			@Override
			protected void onCancelled() {

			}

			@Override
			protected void onPostExecute(ArrayList<iVoucherUsage> result) {
				// The loading bar is hidden on success and on failure alike.
				loadingBar.setVisibility(View.GONE);
				if (network_error) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				} else {
					// On error the previous list is kept and the no-record view is left unchanged.
					iVoucherList = result;

					// An empty list, whether from the server or from the tab filter, shows the
					// no-record text.
					if (iVoucherList.size() == 0) {
						noRecordView.setVisibility(View.VISIBLE);
					} else {
						noRecordView.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
