/*
 * Shows a card's transaction history, grouped by date, from a local store that is topped up from
 * the server. onCreate attaches an adapter over cdiList and reads the latest stored date. It then
 * starts GetPostCardTransactionInfo with the card number, that date as the start, an empty end
 * date and the platform value. The task writes each returned record into DB_CardTransactionInfo.
 * onPostExecute then reloads cdiList from the store rather than from the task's result, so the
 * list always shows stored rows.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.tallelio.object.CardTransactionInfo;
import com.simple.util.SimpleString;
import com.simple.util.SimpleTransition;
import com.galdeno.ibrand.DB_CardTransactionInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardTransactionInfoActivity extends Activity {

	Activity mActivity;
	public DB_CardTransactionInfo db;
	/**
	 * Rows drawn by the adapter; onPostExecute replaces the whole list, and the adapter reads this
	 * field on every call, so notifyDataSetChanged picks up the new reference.
	 */
	public ArrayList<CardTransactionInfo> cdiList;
	public ListView listView;
	public TextView loadingBar, noRecordView;
	public BaseAdapter adapter;
	/**
	 * Latest stored date, or "" when the store has none; the background task reads it to decide
	 * whether that date's rows are deleted.
	 */
	public String from;
	public static final String ARG_SECTION_NUMBER = "section_number";

	String partnerId, cardId, cdiListId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_transaction_info);
		mActivity = this;
		db = new DB_CardTransactionInfo(mActivity);
		cdiList = new ArrayList<CardTransactionInfo>();
		listView = (ListView) findViewById(R.id.listView);
		loadingBar = (TextView) this.findViewById(R.id.loadingBar);
		// Stays visible until onPostExecute hides it.
		loadingBar.setVisibility(TextView.VISIBLE);
		noRecordView = (TextView) this.findViewById(R.id.no_record);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return cdiList.size();
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(final int position, View arg1, ViewGroup arg2) {
				// A new row view is inflated on every call; the recycled view in arg1 is ignored.
				View view = getLayoutInflater().inflate(R.layout.cdi_list_item,
						null);

				LinearLayout headContainer = (LinearLayout) view
						.findViewById(R.id.headContainer);
				TextView date = (TextView) view.findViewById(R.id.date);
				TextView desc = (TextView) view.findViewById(R.id.desc);
				TextView value = (TextView) view.findViewById(R.id.value);
				TextView time = (TextView) view.findViewById(R.id.time);

				// Only rows flagged head show the date header, so each date appears once above its
				// group; other rows hide the whole header container.
				if (cdiList.get(position).head == false) {
					headContainer.setVisibility(LinearLayout.GONE);
				} else {
					date.setVisibility(TextView.VISIBLE);
					date.setText(cdiList.get(position).date);
				}

				desc.setText(cdiList.get(position).description);
				time.setText(cdiList.get(position).time);

				// Amounts are strings and are coloured by sign: "12.5" is green, "-3" is red and
				// "0" is black. A non-numeric amount throws, and the exception is swallowed, so
				// that row keeps whatever text and colour were set before the throw.
				try {
					value.setText(SimpleString.toMoneyFormat(cdiList
							.get(position).amount));
					if (Double.parseDouble(cdiList.get(position).amount) > 0) {
						value.setTextColor(Color.parseColor("#2fba00"));
					} else if (Double.parseDouble(cdiList.get(position).amount) < 0) {
						value.setTextColor(Color.parseColor("#ff0000"));
					} else {
						value.setTextColor(Color.parseColor("#000000"));
					}
				} catch (Exception e) {
				}

				return view;
			}
		};

		listView.setAdapter(adapter);
		// The list is still empty here, so nothing is drawn until the task finishes.
		adapter.notifyDataSetChanged();

		try {

			from = db.getLastestDate();
			// A null date means the store is empty; "" then goes out as the from date and skips
			// the delete in the task.
			from = (from != null) ? from : "";
			if(UserInfo.COUNTRY.equals("TWN")){
			}
			
			// Values are paired by index with the names built in doInBackground: cardnum,
			// fromdate, todate, then the platform key.
			new GetPostCardTransactionInfo().execute(HttpConfig.card_number_value,from,"",HttpConfig.platform_value);
		} catch (Exception error) {
			// A failure here is only logged, and the loading bar stays visible.
			setLog.Log("CardDetail", "error1", mActivity);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar ab = getActionBar();

		ab.setTitle(R.string.title_activity_card_transaction_info);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.card_transaction_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			SimpleTransition.refreshActivity(mActivity);
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	public class GetPostCardTransactionInfo extends
			AsyncTask<String, Void, ArrayList<CardTransactionInfo>> {
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		boolean network_error=false,system_busy=false;
		String system_busy_msg="";
		protected ArrayList<CardTransactionInfo> doInBackground(String... param) {

			String[] _postData_name = new String[] {
					"cardnum", "fromdate",
					"todate", HttpConfig.platform_key };
			String[] _postData = param;
			
			try {

				// The payload sits under a key formed from the endpoint name plus the Result
				// suffix.
				JSONObject jObject = HttpRetriever.getData(_postData_name,
						_postData, HttpConfig.URL+HttpConfig.CardTransactionInfo).getJSONObject(HttpConfig.CardTransactionInfo+HttpConfig.Result);
				// Rows stored for the latest date are deleted once the reply has arrived, so that
				// date's records come only from this response. If the request fails, they stay.
				if (from.length() > 0) {
					db.deleteRecordsByDate(from);
				}

				// A false result picks the message by country: TWN reads errorMsg_zh, CHN reads
				// errorMsg, and any other country reads errorMsg_en.
				if(!jObject.getBoolean("result")){
					system_busy = true;
					if(UserInfo.COUNTRY.equals("TWN")){
						system_busy_msg = jObject.getString("errorMsg_zh");
					}else if(UserInfo.COUNTRY.equals("CHN")){
						system_busy_msg = jObject.getString("errorMsg");
					}else{
						system_busy_msg = jObject.getString("errorMsg_en");
					}
					
				}else{
					JSONArray sectionJArray = jObject.getJSONArray("section");
					for (int sectionidx = 0; sectionidx < sectionJArray.length(); sectionidx++) {
	
						String date_key = sectionJArray.getJSONObject(sectionidx).getString("date");
	
						JSONArray recordsJArray = sectionJArray.getJSONObject(sectionidx).getJSONArray("records");
	
						for (int recordsidx = 0; recordsidx < recordsJArray.length(); recordsidx++) {
							JSONObject item = recordsJArray.getJSONObject(recordsidx);
							

							// The first argument concatenates date, time, description, amount and
							// mid with no separator. For example, date "d1", time "t1",
							// description "Cafe", amount "-3" and mid "m9" give "d1t1Cafe-3m9".
							// The last argument joins date and time with a space.
							db.addData(date_key + item.getString("time")
									+ item.getString("description")
									+ item.getString("amount")
									+ item.getString("mid"), date_key,
									item.getString("time"), item
											.getString("description"), item
											.getString("amount"), item
											.getString("postDate"), item
											.getString("code"), item
											.getString("srcCurrency"), item
											.getString("srcAmount"), item
											.getString("billCurrency"), item
											.getString("mid"),
									date_key + " " + item.getString("time")
							);
						}
					}
				}
			} catch (Exception e) {
				// Any exception lands here, whether from HTTP or from a missing JSON key. Records
				// added before the exception stay in the store.
				network_error=true;
			}
			
			
			
			return null;
		}

		protected void onPostExecute(ArrayList<CardTransactionInfo> result) {
			loadingBar.setVisibility(TextView.GONE);
			// system_busy is checked first and also puts the server's message in noRecordView. A
			// network error shows a toast and the stored records.
			if(system_busy==true){
				Toast.makeText(mActivity, system_busy_msg, Toast.LENGTH_LONG).show();
				noRecordView.setVisibility(TextView.VISIBLE);
				noRecordView.setText(system_busy_msg);
			}else if(network_error){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				// The stored rows shown here may include ones written before the failure.
				cdiList = db.getDataList();
				adapter.notifyDataSetChanged();
			}else{
				cdiList = db.getDataList();
				adapter.notifyDataSetChanged();
	
				// A successful fetch that leaves the store empty shows the no-record text.
				if (cdiList.size() == 0) {
					noRecordView.setVisibility(TextView.VISIBLE);
					noRecordView.setText(R.string.lpr_no_record);
				} else {
					noRecordView.setVisibility(TextView.GONE);
				}
			}
		}

		protected void onCancelled() {

		}
	};

}
