/*
 * Runs the wallet's main tabbed screen: an action bar with five tabs kept in step with a
 * ViewPager, where each page is a fragment whose content is chosen by its 1-based section number.
 * Sections 1 and 2 list card summaries and agreements; AsyncTasks post to the server, parse the
 * JSON reply on a background thread, then swap a static list and notify the adapter on the UI
 * thread. Sections 3 to 5 show an about layout, a contact list with dial, mail and browse actions,
 * and a settings panel. Activity and fragments share state through static fields, so onCreate must
 * set mActivity, imageLoader, options, width and resources before any fragment or card() runs. Two
 * helpers split card numbers into groups of four and format balances with two decimals.
 */
package com.tallelio.iwallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.tallelio.object.Agreement;
import com.tallelio.object.Card;
import com.tallelio.object.CardSummary;
import com.tallelio.object.LoyaltyPoint;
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
import com.simple.util.SimpleTransition;
import com.galdeno.ibrand.DB_CardTransactionInfo;
import com.galdeno.ibrand.DB_LoyaltyPointsRecords;
import com.galdeno.ibrand.DB_iPointExchangeUsage;
import com.galdeno.ibrand.DB_iPointUsage;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own ActionBar.TabListener, so each tab added in onCreate reports back here.
 * Tab selection then drives the ViewPager, and page swipes drive the selected tab.
 */
@SuppressLint("NewApi") 
@TargetApi(Build.VERSION_CODES.HONEYCOMB)  

public class ActionbarTabListener extends FragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Holds the five section fragments. It is only created when the device is online in onCreate,
	 * so onTabSelected depends on that branch having run.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	JSONObject memberinfo_json = null;
	JSONObject cardbalance = null;

	/**
	 * The loading text shows only the first time the card or agreement page is built in this
	 * process. onDestroy sets both flags back to true so the next launch shows it again.
	 */
	public static boolean	cardListFirstTimeLoading 							= true;
	public static boolean	activityListFirstTimeLoading 						= true;
	/**
	 * Set to true when getView renders a card whose cardId is "ic", and passed as the "hasIpoint"
	 * extra to CardDetail. It follows what has been rendered, not what was clicked, and onCreate
	 * clears it.
	 */
	static boolean hasIpoint = false;
	/**
	 * The fragment class is a static nested class, so it reaches the host activity through this
	 * field for context, strings and dialogs.
	 */
	static Activity mActivity;
	/**
	 * These are static so the static fragment and its tasks can reach them. Each one is reassigned
	 * whenever its section's view is created, so it always points at the newest fragment view.
	 */
	private static ListView	listView1, listView2, listView3, listView4;
	private static SimpleAdapter simpleAdapter2;
	private static SimpleAdapter simpleAdapter3;
	private static TabHost	mTabHost;
	private static TextView no_agreement;
	private static LinearLayout	settingview;
	
	static List<Map<String, Object>> items;
	SimpleDialog dialog;
	
	/**
	 * Data sources read live by adapter1 and adapter4. The tasks replace each list as a whole
	 * rather than editing it, so replacing the reference and calling notifyDataSetChanged is
	 * enough to refresh.
	 */
	static ArrayList<CardSummary>	cardSummaryList;
	static ArrayList<Agreement>	agreementList;

	/**
	 * Screen width in pixels, captured in onCreate. card() scales every card bitmap to this width.
	 */
	static int width;
	/**
	 * Scratch views reused on each pass of the tab-building loop. After the loop they hold the
	 * last tab's views, which is what view() returns.
	 */
	ImageView image ;
	TextView text;
	View tabView;
	private static Resources resources;
	protected static ImageLoader	imageLoader;
	/**
	 * Working values overwritten by every call to card(). They keep no meaning between calls.
	 */
	static Bitmap bmp, newbmp;
	static int image_width, image_height;
	static float scaleWidth, scaleHeight;
	static Matrix matrix;
	/**
	 * Shared display options for both list adapters: cached in memory and on disc, and stretched
	 * to exactly fill the target ImageView.
	 */
	static DisplayImageOptions	options;




	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the static fields below must be set before any fragment's
		// onCreateView or card() reads them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actionbar_tab_listener);
		final ActionBar actionBar;
		
		// Static fields outlive the activity, so values left over from an earlier instance are
		// cleared here.
		hasIpoint = false;
		mActivity = ActionbarTabListener.this;
		dialog = new SimpleDialog(this);
		// Fresh empty lists make both adapters report zero rows until a task delivers data.
		cardSummaryList = new ArrayList<CardSummary>();
		agreementList = new ArrayList<Agreement>();
		// The whole UI is built only when a connection exists. Otherwise the user gets only a
		// retry alert, and mViewPager and mSectionsPagerAdapter stay null until checkInternet
		// refreshes the activity.
		if (SimpleHttp.isInternetAvailable(ActionbarTabListener.this)) {
			File cacheDir = StorageUtils.getCacheDirectory(this);
			// LIFO task order loads the most recently requested images first, which suits lists
			// the user scrolls through.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			        .threadPriority(Thread.NORM_PRIORITY - 2)					
			        .memoryCache(new LruMemoryCache(2097152))
			        .memoryCacheSize(2097152)
			        .memoryCacheSizePercentage(13)
	            	.discCache(new UnlimitedDiscCache(cacheDir))
			        .discCacheSize(52428800)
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
			
			// ImageLoader is a process-wide singleton, and init must run before the adapters call
			// displayImage.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
			DisplayMetrics dm = new DisplayMetrics();
			ActionbarTabListener.this.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			width = dm.widthPixels;
			resources = getResources();

			// Set up the action bar.
			actionBar = getActionBar();
			// Tab navigation mode has to be set before tabs are added in the loop below.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Create the adapter that will return a fragment for each of the
			// primary sections of the activity.
			mSectionsPagerAdapter = new SectionsPagerAdapter(	getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			
			
			// Swiping a page selects the matching tab, and onTabSelected moves the pager to a
			// selected tab. Together these keep the tabs and pages in step in both directions.
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
				}
			});
			setLog.Log("AAAAAA", "-10", mActivity);

			// Builds one custom tab per page from the adapter's icon and title. Tab index i lines
			// up with page position i.
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				tabView=getLayoutInflater().inflate(R.layout.adapter_test, null);
				image= (ImageView) tabView.findViewById(R.id.tab_image);
				text = (TextView) tabView.findViewById(R.id.tab_text);
				image.setImageResource(mSectionsPagerAdapter.getPageIcon(i));
				if(i==0)
				{
				// Only the first tab's icon gets extra vertical padding, 5 px above and below.
				image.setPadding(0, 5, 0, 5);
				}
				text.setText(mSectionsPagerAdapter.getPageTitle(i));

				actionBar.addTab(actionBar.newTab().setCustomView(tabView)
						.setTabListener(this));
			}
			setLog.Log("AAAAAA", "-9", mActivity);
			// Starts each session with an empty card list. The card-summary task later replaces
			// it.
			UserInfo.cardList = new ArrayList<Card>();
		}
		else
		{
			// Offline path: the retry button calls checkInternet, which keeps prompting until a
			// connection appears.
			SimpleDialog.alert(getString(R.string.alert), getString(R.string.client_protocol_error), getString(R.string.retry), this, new Callable<Object>(){
				public Object call() {
					checkInternet();
					return null;
				}
			});
		}
		
	}

	/**
	 * Returns the last tab's icon view left by the onCreate loop. The inflater argument is never
	 * used.
	 */
	public View view(LayoutInflater inflater)
	{
		return image;
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static first-load flags so the next activity instance shows the loading text
		// again.
		cardListFirstTimeLoading = true;
		activityListFirstTimeLoading = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_tab_listener, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, reports the item as handled by returning true.
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button, enabled in onStart, simply closes this screen.
			finish();
			return true;

		case R.id.action_settings:
			Intent intent_setting = new Intent(ActionbarTabListener.this,
					Setting.class);
			startActivity(intent_setting);
			break;
		case R.id.logout:
			// Logout runs only after the user confirms. The confirm callback clears the activity
			// stack and starts Logout.
			SimpleDialog.confirm(ActionbarTabListener.mActivity.getString(R.string.alert), ActionbarTabListener.mActivity.getString(R.string.logout_confirm), ActionbarTabListener.mActivity, ActionbarTabListener.mActivity.getString(R.string.yes), ActionbarTabListener.mActivity.getString(R.string.no), new Callable<Object>(){
				public Object call() {
					SimpleTransition.clearAllAndStartActivity(ActionbarTabListener.mActivity, Logout.class);
					return null;
				}
			}, null);
			
			break;
		}
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,FragmentTransaction ft)
	{
		// Mirrors the tab index onto the ViewPager page, which has the same index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,	FragmentTransaction fragmentTransaction)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,	FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Loops through retry alerts while offline. Once online, refreshActivity rebuilds the screen
	 * so onCreate takes its online branch.
	 */
	public void checkInternet()
	{
		if( !SimpleHttp.isInternetAvailable(this) )
		{
			SimpleDialog.alert(getString(R.string.alert), getString(R.string.client_protocol_error), getString(R.string.retry), this, new Callable<Object>(){
				public Object call() {
					checkInternet();
					return null;
				}
			});
		}
		else
			SimpleTransition.refreshActivity(this);
	}

	/**
	 * Scales a drawable to the screen width while keeping its aspect ratio, since both scale
	 * factors are width divided by the image width. For example, width 1080 and a 540×340 image
	 * give a factor of 2.0 and a 1080×680 bitmap. It needs resources and width from onCreate's
	 * online branch.
	 */
	public static ImageView card(ImageView card_image,int image)
	{
		card_image.buildDrawingCache();
		bmp = BitmapFactory.decodeResource(resources, image);
		card_image.setImageBitmap(bmp);
		image_width = bmp.getWidth();
		image_height = bmp.getHeight();
		// Multiplying by 1.00 makes the division floating point. Pure int division would truncate
		// 1080/720 to 1 instead of 1.5.
		scaleWidth = (float) (width / (image_width * 1.00));
		scaleHeight = (float) (width / (image_width * 1.00));
		matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		newbmp = Bitmap.createBitmap(bmp, 0, 0, image_width, image_height,
				matrix, true);
		// Replaces the unscaled bitmap set earlier with the scaled copy.
		card_image.setImageBitmap(newbmp);
		return card_image;
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		// Shows the up affordance; the android.R.id.home case in onOptionsItemSelected handles the
		// tap by finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fragments come from the support FragmentManager, so pages are support-library fragments
		 * hosted by this FragmentActivity.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment (defined as a static inner class
			// below) with the page number as its lone argument.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Section numbers are position + 1, so the fragment's checks run from 1 to 5 while
			// pager positions run from 0 to 4.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Must match the cases handled in getPageTitle and getPageIcon and the sections in
		 * onCreateView.
		 */
		@Override
		public int getCount() {
			// Show 5 total pages.
			return 5;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 4 fall through the switch and return null.
			String l = null;
			switch (position) {
			case 0:
				l = getString(R.string.title_section1);
				break;
			case 1:
				l = getString(R.string.title_section2);
				break;
			case 2:
				l = getString(R.string.title_section3);
				break;
			case 3:
				l = getString(R.string.title_section4);
				break;
			case 4:
				l = getString(R.string.title_section5);
				break;
			}
			return l;
		}

		/**
		 * Callers must pass a position from 0 to getCount() - 1. The result is unboxed from the
		 * Integer set in the switch.
		 */
		public int getPageIcon(int position) {
			Integer l = null;
			switch (position) {
			case 0:
				l = R.drawable.tab_icon_card;

				break;
			case 1:
				l = R.drawable.tab_icon_agreement;

				break;
			case 2:
				l = R.drawable.tab_icon_about_me;

				break;
			case 3:
				l = R.drawable.tab_icon_contact_me;

				break;
			case 4:
				l = R.drawable.tab_icon_spot;
				break;
			}
			return l;
		}
	}

	/**
	 * A fragment showing one of the tabs, chosen by its section number.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * One listener per fragment instance, but the set of displayed URIs it checks is static
		 * and shared.
		 */
		ImageLoadingListener	animateFirstListener	= new AnimateFirstDisplayListener();
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER					= "section_number";
		
		public BaseAdapter	adapter1, adapter4;
		/**
		 * Hidden by the tasks' onPostExecute. It is reassigned in sections 1 and 2, so each
		 * fragment's tasks hide that fragment's own loading text.
		 */
		public TextView loadingBar;
		
		private int[] image= {R.drawable.cardlayout_1a,R.drawable.cardlayout_2a};
		private int[] imgText = {R.string.prepaid_card,R.string.membership_card};
		private int[] spot = {R.string.shot_1, R.string.shot_2, R.string.shot_3, R.string.shot_4, R.string.shot_5,
				R.string.shot_6, R.string.shot_7, R.string.shot_8, R.string.shot_9, R.string.shot_10, R.string.shot_11,
				R.string.shot_12, R.string.shot_13, R.string.shot_14, R.string.shot_15, R.string.shot_16};
		private String[] URI = {"http://www.wifi.gov.mo/tc/Find.php",
				"http://portal.gov.mo/web/guest/info_detail?infoid=283", "http://cc.informac.gov.mo/c/certshop.asp",
				"http://www.macauheritage.net/cn/Default.aspx", "http://www.wh.mo/wh/mhfileC.asp",
				"http://www.macauheritage.net/vr/preview/indexc.asp",
				"http://www.cityguide.gov.mo/submenu.aspx?page=macauheritage", "http://www.wh.mo/theatre/cn/",
				"http://www.wh.mo/mandarinhouse/cn/Default.aspx", "http://www.macauheritage.net/80/cn/Default.aspx",
				"http://www.macauheritage.net/cn/HeritageInfo/HeritageContent.aspx?t=M&hid=6",
				"http://www.macaupanda.org.mo/c/info/default.aspx", "http://www.msc.org.mo",
				"http://www.macauart.net/ts/", "http://www.macaumuseum.gov.mo",
				"http://portal.gov.mo/web/guest/tourist/catpage?catid=37"};
		/**
		 * Runs parallel to value: entry i of text labels value[i], so both arrays must keep the
		 * same length and order. The contact list's click positions also depend on this order.
		 */
		int[] text = {R.string.hello_word,R.string.tel,R.string.fax, R.string.email,R.string.website,
				R.string.address,R.string.tel24 };

		private String[] value = {"","(853) 2800-0101","(853) 2800-0102", "enquiry@cardvendor.example","www.cardvendor.example",
				"",
				" "};
		/**
		 * Set once the agreement task has finished, whether or not it found any agreements.
		 */
		boolean isGetBilateralAgreementListTask = false;
	
		public DummySectionFragment() {
			// Any exception from the logging call is swallowed, so building the fragment never
			// fails because of it.
			try{
				setLog.Log("AAAAAA", "1", mActivity);
			}catch (Exception e) {
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// Every section inflates the same layout and then shows and fills only its own child
			// view. The other children stay hidden.
			final View rootView = inflater.inflate(
					R.layout.fragment_actionbar_tab_listener_dummy, container,
					false);

			if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
				
				listView1 = (ListView) rootView.findViewById(R.id.listView);

				listView1.setVisibility(View.VISIBLE);
				loadingBar = (TextView) rootView.findViewById(R.id.loadingBar);
				// Only the first card page built in the process shows the loading text.
				// GetCardSummaryTask's onPostExecute hides it again.
				if(cardListFirstTimeLoading)
				{
					cardListFirstTimeLoading = false;
					loadingBar.setVisibility(View.VISIBLE);							   
				}
				
				// Reads the static cardSummaryList on every call, so the adapter shows whatever
				// list is current when it is notified.
				adapter1 = new BaseAdapter()
				{
					@Override
					public int getCount()
					{
						return cardSummaryList.size();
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
					public View getView(final int position, View convertView, ViewGroup parent)
					{
						// A new row is inflated on every call instead of reusing convertView.
						// Loyalty-point rows are added to placeHolder each time, so a reused view
						// would pile up duplicate rows.
						convertView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.card_summary_item, null);
						
						ImageView cardImage = (ImageView) convertView.findViewById(R.id.cardImage);
						// Image URLs in the summary are relative, so the configured domain is put
						// in front.
						imageLoader.displayImage(HttpConfig.Domain+cardSummaryList.get(position).imageUrl, cardImage, options, animateFirstListener);
						
						TextView cardName = (TextView) convertView.findViewById(R.id.cardName);
						// The name is given a fixed width of the screen width minus 132 dp.
						cardName.setLayoutParams(new LinearLayout.LayoutParams(SimpleScreen.width(mActivity) - SimpleScreen.dip2px(mActivity, 132),LinearLayout.LayoutParams.WRAP_CONTENT));
						cardName.setText(cardSummaryList.get(position).getCardName());
						LinearLayout placeHolder = (LinearLayout) convertView.findViewById(R.id.placeHolder);
						
						
						
						// Card ids starting with "mc" get an extra card-number row. The length
						// check stops substring from throwing on ids shorter than two characters.
						// The number comes from HttpConfig.card_number_value, not from the
						// summary.
						if( cardSummaryList.get(position).cardId.length() >= 2&& cardSummaryList.get(position).cardId.substring(0, 2).equals("mc") )
						{
							LinearLayout tmp_linearLayout = new LinearLayout(mActivity);
							tmp_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
								    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							
							TextView tv_cardNum_title = new TextView(mActivity);
							tv_cardNum_title.setText(mActivity.getString(R.string.label_card_no));
							tv_cardNum_title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 19f));
							tv_cardNum_title.setPadding(SimpleScreen.dip2px(mActivity, 10), SimpleScreen.dip2px(mActivity, 8), SimpleScreen.dip2px(mActivity, 0), SimpleScreen.dip2px(mActivity, 8));
							tv_cardNum_title.setTextSize(16);
							
							TextView cardNumTextView = new TextView(mActivity);
							String cardNum = cardnumFormat(HttpConfig.card_number_value);
							cardNumTextView.setText(cardNum);
							cardNumTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 19f));
							cardNumTextView.setPadding(SimpleScreen.dip2px(mActivity, 0), SimpleScreen.dip2px(mActivity, 8), SimpleScreen.dip2px(mActivity, 10), SimpleScreen.dip2px(mActivity, 8));
							cardNumTextView.setTextSize(16);
							cardNumTextView.setGravity(Gravity.RIGHT);
							
							TextView lineBreak = new TextView(mActivity);
							lineBreak.setLayoutParams(new LinearLayout.LayoutParams(
								    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							// A 1 dp light grey view serves as the divider under each row.
							lineBreak.setBackgroundColor(Color.parseColor("#efefef"));
							lineBreak.setHeight(SimpleScreen.dip2px(mActivity, 1));
							
							placeHolder.addView(tmp_linearLayout);
							tmp_linearLayout.addView(tv_cardNum_title);
							tmp_linearLayout.addView(cardNumTextView);
							placeHolder.addView(lineBreak);
							
						}
						
						
						// Adds one name/balance row and one divider per loyalty point, so row
						// height grows with the size of the point list.
						for(int j = 0 ; j < cardSummaryList.get(position).loyaltyPointList.size() ; j++)
						{
							
							LinearLayout tmp_linearLayout = new LinearLayout(mActivity);
							tmp_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
								    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							
							TextView lpName = new TextView(mActivity);
							lpName.setText(cardSummaryList.get(position).loyaltyPointList.get(j).getLpName());
							lpName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 19f));
							lpName.setPadding(SimpleScreen.dip2px(mActivity, 10), SimpleScreen.dip2px(mActivity, 8), SimpleScreen.dip2px(mActivity, 0), SimpleScreen.dip2px(mActivity, 8));
							lpName.setTextSize(16);
							
							TextView balance = new TextView(mActivity);
							
							
							// For "mc" cards, a null or empty balance shows a red error text;
							// otherwise moneyFormat gives two decimals with grouping, so "1234.5"
							// becomes "1,234.50". Other cards use SimpleString.commaFormat on the
							// raw balance.
							if( cardSummaryList.get(position).cardId.length() >= 2&& cardSummaryList.get(position).cardId.substring(0, 2).equals("mc") )
							{
								if(cardSummaryList.get(position).loyaltyPointList.get(j).balance == null || cardSummaryList.get(position).loyaltyPointList.get(j).balance.equals(""))
								{
									balance.setText(mActivity.getString(R.string.error_not_available));
									balance.setTextColor(Color.parseColor("#ff0000"));
								}
								else
									balance.setText(moneyFormat(cardSummaryList.get(position).loyaltyPointList.get(j).balance));
							}
							else
								balance.setText(SimpleString.commaFormat(cardSummaryList.get(position).loyaltyPointList.get(j).balance));
							
							balance.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 19f));
							balance.setPadding(SimpleScreen.dip2px(mActivity, 0), SimpleScreen.dip2px(mActivity, 8), SimpleScreen.dip2px(mActivity, 10), SimpleScreen.dip2px(mActivity, 8));
							balance.setTextSize(16);
							balance.setGravity(Gravity.RIGHT);
							
							TextView lineBreak = new TextView(mActivity);
							lineBreak.setLayoutParams(new LinearLayout.LayoutParams(
								    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							lineBreak.setBackgroundColor(Color.parseColor("#efefef"));
							lineBreak.setHeight(SimpleScreen.dip2px(mActivity, 1));
							
							
							
							
							
							placeHolder.addView(tmp_linearLayout);
							tmp_linearLayout.addView(lpName);
							tmp_linearLayout.addView(balance);
							placeHolder.addView(lineBreak);
						}
						// Click routing by card id: "mc" cards open MasterCardActivity with the
						// card number and full image URL, "ic" opens IPointActivity, and every
						// other card opens CardDetail.
						if( cardSummaryList.get(position).cardId.length() >= 2&& cardSummaryList.get(position).cardId.substring(0, 2).equals("mc") )
						{
							convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("cardNum", HttpConfig.card_number_value);
									intent.putExtra("imageUrl", HttpConfig.Domain+cardSummaryList.get(position).imageUrl);									
									intent.setClass(mActivity, MasterCardActivity.class);
									startActivity(intent);
								}
							});
						}
						else if( cardSummaryList.get(position).cardId.equals("ic"))
						{
							// Set while the row is drawn, not when it is clicked. CardDetail
							// receives true only if an "ic" row has already been rendered.
							hasIpoint = true;
							convertView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.putExtra("partnerId", cardSummaryList.get(position).partnerId);
									i.putExtra("cardId", cardSummaryList.get(position).cardId);
									i.setClass(mActivity, IPointActivity.class);
									startActivity(i);
								}
							});
						}
						else
						{
							convertView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									Intent i = new Intent();
									i.putExtra("partnerId", cardSummaryList.get(position).partnerId);
									i.putExtra("cardId", cardSummaryList.get(position).cardId);
									// Passes the hasIpoint flag as it stands when the click
									// happens.
									i.putExtra("hasIpoint", hasIpoint);
									i.setClass(mActivity, CardDetail.class);
									startActivity(i);
								}
							});
						}
						
						return convertView;
					}
				};
				listView1.setAdapter(adapter1);
				// Draws whatever the list holds now, which is empty on the first load. onResume
				// starts the task that fills it.
				adapter1.notifyDataSetChanged();
	
			}
			else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
				try {
					// The task starts before the views below are looked up. This still works
					// because onPostExecute is posted to the UI thread and cannot run until this
					// method returns. A failure to start is swallowed.
					new GetBilateralAgreementListTask().execute(HttpConfig.login_name_value, HttpConfig.platform_value);
				} catch (Exception e) {
				}
				no_agreement = (TextView) rootView.findViewById(R.id.no_agreement);
				
				
				listView4 = (ListView) rootView.findViewById(R.id.listView4);

				listView4.setVisibility(View.VISIBLE);
				loadingBar = (TextView) rootView.findViewById(R.id.loadingBar);
				// Like the card page, the loading text shows only on the first build in the
				// process.
				if(activityListFirstTimeLoading)
				{
					activityListFirstTimeLoading = false;
					loadingBar.setVisibility(View.VISIBLE);							   
				}
				
				adapter4	= new BaseAdapter()
				{
					@Override
					public int getCount() {
						return agreementList.size();
					}
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Always inflates a new row, ignoring convertView, just like adapter1.
						convertView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.agreement_item, null);
						Agreement thisAgreement = agreementList.get(position);
						
						ImageView agreement_image = (ImageView) convertView.findViewById(R.id.agreement_image);
						imageLoader.displayImage(HttpConfig.Domain+agreementList.get(position).imageUrl, agreement_image, options, animateFirstListener);
						
						TextView agreement_title = (TextView) convertView.findViewById(R.id.agreement_title);
						TextView agreement_target = (TextView) convertView.findViewById(R.id.agreement_target);
						TextView agreement_psPartner = (TextView) convertView.findViewById(R.id.agreement_psPartner);
						TextView agreement_date = (TextView) convertView.findViewById(R.id.agreement_date);
						
						agreement_title.setText(thisAgreement.getName());
						agreement_target.setText(" "+thisAgreement.getPtPartnerName());
						agreement_psPartner.setText(" "+thisAgreement.getPsPartnerName());
						// Shows the date range as start, the localized "to" string, and end, each
						// with a leading space.
						agreement_date.setText(" "+thisAgreement.startDate+" "+mActivity.getString(R.string.to)+" "+thisAgreement.endDate);
						
						// Each row's listener keeps its own Agreement, so a click opens the
						// agreement shown on that row.
						convertView.setOnClickListener(new AgreementDetailOnClickListener(thisAgreement));
						return convertView;
					}

					@Override
					public Object getItem(int position) {
						return null;
					}

					@Override
					public long getItemId(int position) {
						return position;
					}
				};
				listView4.setAdapter(adapter4);
				adapter4.notifyDataSetChanged();
				
				
				
			}
			else if (getArguments().getInt(ARG_SECTION_NUMBER) == 3) {
				// The about page is a separate layout added on top of the root and stretched to
				// fill it.
				View view3 = this.getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_about, null);
				view3.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				((ViewGroup) rootView).addView(view3);
			}
			else if (getArguments().getInt(ARG_SECTION_NUMBER) == 4) {
				listView3 = (ListView) rootView.findViewById(R.id.listView3);
				listView3.setVisibility(View.VISIBLE);
				// Rows for SimpleAdapter. Keys that are not set, or are set to null, read as null
				// when binding.
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < text.length; i++) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("text", getText(this.text[i]));
					item.put("value", this.value[i]);

					// The fax row keeps its label and value but clears both images.
					if (text[i] == R.string.fax) {
					
						item.put("image", null);
						item.put("logo_image", null);
					}
					else
					if (text[i] == R.string.hello_word) {
						
						// The first row shows only the logo; its label and value are cleared.
						item.put("logo_image", R.drawable.ibrand_logo_blue);
						item.put("text", null);
						item.put("image", null);
						item.put("value", null);
					} 
			
					else if(text[i] == R.string.address)
					{
						// The address and 24-hour phone rows keep only their label text.
						item.put("logo_image", null);
						item.put("image", null);
						item.put("value", null);
						
						
					}
			
					else if(text[i] == R.string.tel24)
					{
						item.put("logo_image", null);
						item.put("image", null);
						item.put("value", null);

					}

					items.add(item);	
				}
				// The from-keys and to-ids are matched by index, so "logo_image" binds to
				// imageView2 and "value" binds to Name.
				simpleAdapter3 = new SimpleAdapter(
						rootView.getContext(), items, R.layout.simple_adapter3,
						new String[] {  "logo_image","image", "text","value" }, new int[] {
								R.id.imageView2, R.id.imageView1, R.id.telfaxemail,R.id.Name });
				listView3.setAdapter(simpleAdapter3);
				listView3.setBackgroundColor(Color.rgb(230, 230, 230));
				// Actions depend on row position, which follows the order of the text array: 1 is
				// phone, 3 is e-mail, 4 is website and 6 is the 24-hour line. Each branch breaks,
				// so the loop acts at most once. For any other position it runs through without
				// doing anything.
				listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									for (int i = 0; i < text.length; i++)
									{
										if (position == 1) {
											Intent intent = new Intent();
											// ACTION_DIAL opens the dialer with the number filled
											// in. It does not place the call.
											intent.setAction(Intent.ACTION_DIAL);
											intent.setData(Uri.parse("tel:"+"(+853)"+"2800-0101"));
											startActivity(intent);
											break;
										} 
										
										else if (position == 3) {
											// e-mail
											Intent intent = new Intent();
											
											intent.setData(Uri.parse("mailto:enquiry@cardvendor.example"));  
											startActivity(intent);
											
											break;
										}
										
										else if (position == 4) {
											// A VIEW intent with an http URI is handed to a
											// browser.
											Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.cardvendor.example"));
										
											startActivity(intent);
											break;
										}
										else if (position == 6) {
											//call
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_DIAL);
											intent.setData(Uri.parse("tel:"+"+(86)"+"1000000000"));
											startActivity(intent);
											break;
										}
									}
								}
							});
				}
			else if (getArguments().getInt(ARG_SECTION_NUMBER) == 5) {
				
				// The settings page puts its own inflated settings layout inside settingView.
				settingview = (LinearLayout) rootView.findViewById(R.id.settingView);
				settingview.setVisibility(View.VISIBLE);
				View view5 = LayoutInflater.from(rootView.getContext()).inflate(R.layout.activity_settings, null);
				
				
				TextView lang_button_ = (TextView) view5.findViewById(R.id.lang_button);
				lang_button_.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(mActivity, Setting.class);
						startActivity(i);
					}
				});
				
				
				TextView view2 = (TextView) view5.findViewById(R.id.tv_lang);
				
				TextView tv_app_version = (TextView) view5.findViewById(R.id.tv_app_version);
				try {
					// Reads this package's own version name for display. If the lookup fails, the
					// stack trace is printed and the text stays unchanged.
					PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
			        int versionCode = pinfo.versionCode;
			        String versionName = pinfo.versionName;
			        tv_app_version.setText(versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				TextView change_password_button_ = (TextView) view5.findViewById(R.id.change_password_button);
				change_password_button_.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(mActivity, ChangePasswordActivity.class);
						startActivity(i);
					}
				});
				TextView intro_button_ = (TextView) view5.findViewById(R.id.intro_button);
				intro_button_.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent();
						// The extra tells TutorialActivity it was opened from settings.
						i.putExtra("fromSettings", true);
						i.setClass(mActivity, TutorialActivity.class);
						startActivity(i);
					}
				});
				
				
				TextView clear_cache_button_ = (TextView) view5.findViewById(R.id.clear_cache_button);
				clear_cache_button_.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// After confirmation, clears the four local tables in order. The success
						// alert comes last, so it appears only if every clear succeeded. Any
						// exception stops the sequence silently.
						SimpleDialog.confirm(ActionbarTabListener.mActivity.getString(R.string.alert), ActionbarTabListener.mActivity.getString(R.string.clear_cache_confirm), ActionbarTabListener.mActivity, ActionbarTabListener.mActivity.getString(R.string.yes), ActionbarTabListener.mActivity.getString(R.string.no), new Callable<Object>(){
							public Object call() {
								try{
									DB_CardTransactionInfo dbtranferinfo = new DB_CardTransactionInfo(ActionbarTabListener.mActivity);
									dbtranferinfo.clearAllData();
									DB_iPointExchangeUsage dbipointexchangeusage = new DB_iPointExchangeUsage(ActionbarTabListener.mActivity);
									dbipointexchangeusage.clearAllData();
									DB_iPointUsage dbipointusage = new DB_iPointUsage(ActionbarTabListener.mActivity);
									dbipointusage.clearAllData();
									DB_LoyaltyPointsRecords dblprecords = new DB_LoyaltyPointsRecords(ActionbarTabListener.mActivity);
									dblprecords.clearAllData();
									
									// success dialog
									SimpleDialog.alert(ActionbarTabListener.mActivity.getString(R.string.alert), ActionbarTabListener.mActivity.getString(R.string.clear_cache_success), ActionbarTabListener.mActivity.getString(R.string.confirm), ActionbarTabListener.mActivity);
								}
								catch(Exception e)
								{
									
								}
								return null;
							}
						}, null);
					}
				});
				
				
				// Added after all listeners are attached, so the panel is fully wired before it is
				// shown.
				settingview.addView(view5);
			}
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The card list reloads on every resume, so balances refresh after returning from a
			// detail screen.
			if (getArguments().getInt(ARG_SECTION_NUMBER) == 1)
			{
				try {
					new GetCardSummaryTask().execute(HttpConfig.login_name_value, HttpConfig.platform_value);
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Fetches the partner card list and the ipoint value, then rebuilds UserInfo.cardList
		 * sorted by each record's 1-based "order". doInBackground always returns false, and any
		 * failure leaves the list as it was.
		 */
		public class GetCardListTask extends AsyncTask<String, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(String... params) {
				setLog.Log("AAAAAA", "2", mActivity);
				String tmp = params[0];
				
				String[] postDataName = { "name", HttpConfig.platform_key };
				String[] postDataValue = { params[0],
						HttpConfig.platform_value };
				try {
					

					JSONObject jsonObject = HttpRetriever.getData(postDataName, postDataValue,HttpConfig.URL+HttpConfig.iMemberPartnerCardList);
					// The reply nests its payload under the endpoint name joined with
					// HttpConfig.Result.
					JSONObject respJSON = jsonObject.getJSONObject(HttpConfig.iMemberPartnerCardList+HttpConfig.Result);

					UserInfo.ipoint = respJSON.getString("ipoint"); 

					ArrayList<Card> tempCardList = new ArrayList<Card>();
					int totalCard = respJSON.getInt("total");
					JSONArray jArray = respJSON.getJSONArray("records");
					// Add the cards sorted by their "order" field
					for(int i = 0 ; i < totalCard ; i++)
					{
						for(int j = 0 ; j < totalCard ; j++)
						{
							JSONObject obj = jArray.getJSONObject(j);
							int order = obj.getInt("order")-1;
							if( i == order)
								tempCardList.add(new Card(obj.getString("partnerId"), obj.getString("cardId"), obj.getString("cardName"), obj.getString("cardName_zh"), obj.getString("cardName_en"), obj.getString("imageUrl"), obj.getInt("order")));
						}
					}
					// Replaced only after the whole parse succeeds.
					UserInfo.cardList = tempCardList;
					
					setLog.Log("AAAAAA", "5", mActivity);
				

				} catch (Exception e) {
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				adapter1.notifyDataSetChanged();
			}

			@Override
			protected void onCancelled() {
				
			}

		}
		
		/**
		 * Posts the login name and platform. It returns one CardSummary per card, with its loyalty
		 * points, and also rebuilds UserInfo.cardList with each card's index as its order.
		 */
		public class GetCardSummaryTask extends AsyncTask<String, Void, ArrayList<CardSummary> >
		{
			@Override
			protected ArrayList<CardSummary> doInBackground(String... params) {
				
				String[] postDataName = { "name", "platform" };
				// The caller's arguments are used directly as post values, so they must come in
				// the same order as the names: login name, then platform.
				String[] postDataValue = params;
				ArrayList<CardSummary> csList = new ArrayList<CardSummary>();
				
				try {
					
					JSONObject jsonObject = HttpRetriever.getData(postDataName, postDataValue,HttpConfig.URL+HttpConfig.iMemberCardSummary);
					JSONObject respJSON = jsonObject.getJSONObject(HttpConfig.iMemberCardSummary+HttpConfig.Result);
					JSONArray jArray = respJSON.getJSONArray("cards");
					ArrayList<Card> tempCardList = new ArrayList<Card>();
					for(int i = 0 ; i < jArray.length() ; i++)
					{
						String 	partnerId = jArray.getJSONObject(i).getString("partnerId"),
								partnerName = jArray.getJSONObject(i).getString("partnerName"),
								partnerName_zh = jArray.getJSONObject(i).getString("partnerName_zh"),
								partnerName_en = jArray.getJSONObject(i).getString("partnerName_en"),
								cardId = jArray.getJSONObject(i).getString("cardId"),
								cardName = jArray.getJSONObject(i).getString("cardName"),
								cardName_zh = jArray.getJSONObject(i).getString("cardName_zh"),
								cardName_en = jArray.getJSONObject(i).getString("cardName_en"),
								imageUrl = jArray.getJSONObject(i).getString("imageUrl");
						
						tempCardList.add(new Card(partnerId, partnerName, partnerName_zh, partnerName_en, cardId, cardName, cardName_zh, cardName_en, imageUrl, i));
						
					
						String 	memberNum = jArray.getJSONObject(i).getString("memberNum"),
								memberCardNum = jArray.getJSONObject(i).getString("memberCardNum");
						CardSummary cs = new CardSummary(partnerId, cardId, cardName, cardName_zh, cardName_en, memberNum, memberCardNum, imageUrl);
						
						ArrayList<LoyaltyPoint>	loyaltyPointList = new ArrayList<LoyaltyPoint>();
						// Each card carries its own "loyaltyPoints" array. Balances stay strings
						// so the adapter can choose how to format them.
						JSONArray tmpJSONArray = jArray.getJSONObject(i).getJSONArray("loyaltyPoints");
						for(int j = 0 ; j < tmpJSONArray.length() ; j++)
						{
							JSONObject tmpJSONObj = tmpJSONArray.getJSONObject(j);
							
							String 	lpId = tmpJSONObj.getString("lpId"),
									lpName = tmpJSONObj.getString("lpName"),
									lpName_zh = tmpJSONObj.getString("lpName_zh"),
									lpName_en = tmpJSONObj.getString("lpName_en"),
									balance = tmpJSONObj.getString("balance");
							
							LoyaltyPoint lp = new LoyaltyPoint(lpId, lpName, lpName_zh, lpName_en, balance);
							
							loyaltyPointList.add(lp);
						}
						cs.loyaltyPointList = loyaltyPointList;
						csList.add(cs);
					}
					
					// Set only if every card parsed. A JSON error partway through leaves
					// UserInfo.cardList untouched, but the partial csList is still returned.
					UserInfo.cardList = tempCardList;
				} catch (Exception e) {
				}
				
				return csList;
			}

			@Override
			protected void onPostExecute(ArrayList<CardSummary> csList) {
				// Hides the loading text whatever the result.
				loadingBar.setVisibility(View.GONE);
				// An empty result, from no cards or a failed request, keeps the cards already
				// shown rather than clearing them.
				if( csList.size() > 0 )
				{
					cardSummaryList = csList;
					adapter1.notifyDataSetChanged();
				}
			}

			@Override
			protected void onCancelled() {
				
			}

		}
		
		/**
		 * Posts the login name and platform and builds one Agreement per entry, each holding the
		 * cards the agreement covers. Errors are swallowed and the list built so far is returned.
		 */
		public class GetBilateralAgreementListTask extends AsyncTask<String, Void, ArrayList<Agreement> >
		{
			@Override
			protected ArrayList<Agreement> doInBackground(String... params) {
				
				String[] postDataName = { "name", "platform" };
				String[] postDataValue = params;
				ArrayList<Agreement> agList = new ArrayList<Agreement>();
				try
				{
					JSONObject jsonObject = HttpRetriever.getData(postDataName, postDataValue,HttpConfig.URL+HttpConfig.BilateralAgreementList);
					JSONObject respJSON = jsonObject.getJSONObject(HttpConfig.BilateralAgreementList+HttpConfig.Result);
					JSONArray jArray = respJSON.getJSONArray("agreement");
					
					for(int i = 0 ; i < jArray.length() ; i++)
					{
						JSONArray cardArray = jArray.getJSONObject(i).getJSONArray("cards");
						ArrayList<Card>	cardList = new ArrayList<Card>();
						for(int j = 0 ; j < cardArray.length() ; j++)
						{
							cardList.add
							(
								new Card(
									cardArray.getJSONObject(j).getString("cardId"),
									cardArray.getJSONObject(j).getString("cardName"),
									cardArray.getJSONObject(j).getString("cardName_zh"),
									cardArray.getJSONObject(j).getString("cardName_en"),
									cardArray.getJSONObject(j).getString("lpId"),
									cardArray.getJSONObject(j).getString("lpName"),
									cardArray.getJSONObject(j).getString("lpName_zh"),
									cardArray.getJSONObject(j).getString("lpName_en"),
									cardArray.getJSONObject(j).getDouble("balance")
								)
							);
						}
						
						agList.add
							(
								new Agreement(
									jArray.getJSONObject(i).getString("code"),
									jArray.getJSONObject(i).getString("name"),
									jArray.getJSONObject(i).getString("name_zh"),
									jArray.getJSONObject(i).getString("name_en"),
									jArray.getJSONObject(i).getString("desc"),
									jArray.getJSONObject(i).getString("desc_zh"),
									jArray.getJSONObject(i).getString("desc_en"),
									jArray.getJSONObject(i).getString("imageUrl"),
									jArray.getJSONObject(i).getString("psPartnerId"),
									jArray.getJSONObject(i).getString("psPartnerName"),
									jArray.getJSONObject(i).getString("psPartnerName_zh"),
									jArray.getJSONObject(i).getString("psPartnerName_en"),
									jArray.getJSONObject(i).getString("ptPartnerId"),
									jArray.getJSONObject(i).getString("ptPartnerName"),
									jArray.getJSONObject(i).getString("ptPartnerName_zh"),
									jArray.getJSONObject(i).getString("ptPartnerName_en"),
									jArray.getJSONObject(i).getString("startDate"),
									jArray.getJSONObject(i).getString("endDate"),
									cardList
								)
							);
					}
				}
				catch(Exception e)
				{
					
				}
				
				return agList;
			}

			@Override
			protected void onPostExecute(ArrayList<Agreement> aList) {
				loadingBar.setVisibility(View.GONE);
				isGetBilateralAgreementListTask = true;
				// An empty list, whether from no agreements or a failed request, hides the list
				// and shows the no_agreement text instead.
				if( aList.size() > 0 )
				{
					agreementList = aList;
					adapter4.notifyDataSetChanged();
				}
				else
				{
					no_agreement.setVisibility(View.VISIBLE);
					listView4.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onCancelled() {
				
			}
		}
		
		/**
		 * Fades in an image only the first time its URI is shown in this process. The URI set is
		 * static and synchronized because load callbacks can come from any list or fragment, and
		 * it only grows.
		 */
		private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						// Fades in over 500 ms.
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		}


		/**
		 * Carries one Agreement into AgreementDetailActivity through that activity's static field,
		 * plus name and code extras.
		 */
		public class AgreementDetailOnClickListener implements View.OnClickListener{
			Agreement agreement;
			public AgreementDetailOnClickListener( Agreement agreement)
			{
				this.agreement = agreement;
			}
			public void onClick(View v) {
				// Set before startActivity so the detail screen can read the full object when it
				// starts.
				AgreementDetailActivity.agreement = agreement;
				Intent i = new Intent();
				i.putExtra("name", agreement.getName());
				i.putExtra("code", agreement.code);
				i.setClass(mActivity, AgreementDetailActivity.class);
				startActivity(i);
			}
		}

	}

	/**
	 * Activity-level version of the card-list fetch. It appends cards in "order" sequence to the
	 * existing UserInfo.cardList, which onCreate sets to an empty list, instead of building a new
	 * list.
	 */
	public class GetCardListTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			setLog.Log("AAAAAA", "2", mActivity);
			String tmp = params[0];
			
			String[] postDataName = { "name", HttpConfig.platform_key };
			String[] postDataValue = { params[0],
					HttpConfig.platform_value };
			try {
				JSONObject jsonObject = HttpRetriever.getData(postDataName, postDataValue,HttpConfig.URL+HttpConfig.iMemberPartnerCardList);
				JSONObject respJSON = jsonObject.getJSONObject(HttpConfig.iMemberPartnerCardList+HttpConfig.Result);

				UserInfo.ipoint = respJSON.getString("ipoint"); 

				int totalCard = respJSON.getInt("total");
				JSONArray jArray = respJSON.getJSONArray("records");
				// Add the cards sorted by their "order" field
				for(int i = 0 ; i < totalCard ; i++)
				{
					for(int j = 0 ; j < totalCard ; j++)
					{
						JSONObject obj = jArray.getJSONObject(j);
						int order = obj.getInt("order")-1;
						// Cards are appended only when the record's order minus one matches the
						// current slot, so the list ends up sorted by "order".
						if( i == order)
							UserInfo.cardList.add(new Card(obj.getString("partnerId"), obj.getString("cardId"), obj.getString("cardName"), obj.getString("cardName_zh"), obj.getString("cardName_en"), obj.getString("imageUrl"), obj.getInt("order")));
					}
				}
				
				setLog.Log("AAAAAA", "5", mActivity);
			} catch (Exception e) {
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Splits the string into groups of four with single spaces between them. "1234567812345678"
	 * becomes "1234 5678 1234 5678", "123456" becomes "1234 56", and an empty string returns "".
	 */
	static String cardnumFormat(String cardNum)
	{
		char[] buffer = cardNum.toCharArray();
		String bufferStr = "";
		
		for(int i = 0 ; i < buffer.length ; i++)
		{
			
			bufferStr += buffer[i];
			// After every fourth digit, except at the end, add a space.
			if( ((i+1) % 4 == 0) && (i != buffer.length-1) )
				bufferStr += " ";
		}
		
		return bufferStr;
	}
	
	/**
	 * Formats a numeric string with thousands separators and exactly two decimals, so "1234.5"
	 * becomes "1,234.50". Any parse failure, including null, is caught and returns "".
	 */
	static String moneyFormat(String balance) {
		String ipoint_value = "";
		try {
			DecimalFormat formatter = new DecimalFormat("#,##0.00");
			double value = Double.parseDouble(balance);
			ipoint_value = formatter.format(value);
		} catch (Exception e) {
		}
		return ipoint_value;
	}
}
