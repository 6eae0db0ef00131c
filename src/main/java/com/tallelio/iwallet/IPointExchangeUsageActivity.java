/*
 * Shows the iPoint exchange history for HttpConfig.login_name_value as a list, backed by the local
 * DB_iPointExchangeUsage store. onCreate reads the latest stored date into the shared field from
 * and starts GetiPointExchangeUsage. That task posts the request on a worker thread, drops the
 * stored rows for that date once the response is parsed, and adds every returned item to the
 * database. Back on the UI thread, onPostExecute reloads the list from the database and the
 * adapter redraws it. The views, the adapter and the request exist only when a connection was
 * found; otherwise an alert is shown instead.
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
import com.tallelio.object.iPointUsage;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleHttp;
import com.simple.util.SimpleString;
import com.simple.util.SimpleTransition;
import com.galdeno.ibrand.DB_iPointExchangeUsage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPointExchangeUsageActivity extends Activity {
	/**
	 * The adapter reads this field on every call, so assigning a new list in onPostExecute and
	 * then notifying is enough to redraw.
	 */
	public ArrayList<iPointUsage> iPointUsageList;
	public DB_iPointExchangeUsage db;
	public BaseAdapter adapter;
	public ListView listView;
	public TextView loadingBar;
	public TextView noRecordView;
	Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipoint_exchange_usage);
		mActivity=this;
		db = new DB_iPointExchangeUsage(mActivity);
		// Without a connection, listView, loadingBar, noRecordView and adapter all stay null and
		// no request is sent.
		if(SimpleHttp.isInternetAvailable(IPointExchangeUsageActivity.this))
		{
			iPointUsageList=new ArrayList<iPointUsage>();
			
			listView=(ListView)findViewById(R.id.listView);
			loadingBar=(TextView)findViewById(R.id.loadingBar);
			loadingBar.setVisibility(View.VISIBLE);
	
			noRecordView=(TextView)findViewById(R.id.no_record);
			
			adapter=new BaseAdapter(){

				@Override
				public int getCount() {
					return iPointUsageList.size();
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
				public View getView(int position, View convertView, ViewGroup parent) {
					View v;
					// A fresh row is inflated for every position; convertView is never reused.
					v=getLayoutInflater().inflate(R.layout.ipu_list_item, null);
					
					LinearLayout headContainer=(LinearLayout) v.findViewById(R.id.headContainer);
					TextView date=(TextView) v.findViewById(R.id.date);
					TextView desc=(TextView) v.findViewById(R.id.desc);
					TextView value=(TextView) v.findViewById(R.id.value);
					TextView time=(TextView) v.findViewById(R.id.time);
					TextView voucherNum=(TextView) v.findViewById(R.id.voucherNum);
					
				
					
					// Only rows flagged head show the heading container; the other rows hide it.
					if(!iPointUsageList.get(position).head)
						headContainer.setVisibility(View.GONE);
					else
						headContainer.setVisibility(View.VISIBLE);
					
					
					date.setText(iPointUsageList.get(position).date);
					
					// The description language follows UserInfo.COUNTRY: CHN uses desc, TWN uses
					// desc_zh, and any other country uses desc_en.
					if(UserInfo.COUNTRY.equals("CHN"))
						desc.setText(iPointUsageList.get(position).desc);
					else if(UserInfo.COUNTRY.equals("TWN"))
						desc.setText(iPointUsageList.get(position).desc_zh);
					else
						desc.setText(iPointUsageList.get(position).desc_en);
					
					value.setText(SimpleString.commaFormat(iPointUsageList.get(position).value));
					time.setText(iPointUsageList.get(position).time);
					voucherNum.setText(iPointUsageList.get(position).voucherNum);
	
					// value must parse as a number or this throws; for example "120" is drawn
					// green, "-50" red and "0" black.
					if(Double.parseDouble(iPointUsageList.get(position).value)>0)
						value.setTextColor(Color.parseColor("#2fba00"));
					else if(Double.parseDouble(iPointUsageList.get(position).value)<0)
						value.setTextColor(Color.parseColor("#ff0000"));
					else
						value.setTextColor(Color.parseColor("#000000"));
			
					return v;
				}
				
			};
			// The list is still empty at this point, so the view starts blank behind the loading
			// bar.
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			String lang;
			try {
				// The server language code is zh for TWN and cn for every other country.
				if(UserInfo.COUNTRY.equals("TWN"))
					lang="zh";
				else
					lang="cn";
				
				// from is kept in a field because the background task reads it to pick the date
				// whose rows it drops; a null result becomes an empty string.
				from=db.getLastestDate();
				from=(from!=null)?from:"";
				// Parameter order must match postData in GetiPointExchangeUsage: name, type, from, to,
				// lang, platform. The empty "to" leaves the range open-ended, and an empty "from"
				// asks for the full history.
				new GetiPointExchangeUsage().execute(new String[] {HttpConfig.login_name_value,"2",from,"", lang, HttpConfig.platform_value});
			} catch (Exception e) {
				// A failure here leaves the loading bar showing and sends no request.
				setLog.Log("CardDetail","error1",mActivity);
			}
		}else{
			SimpleDialog.alert(getString(R.string.alert)
				,getString(R.string.client_protocol_error)
				,getString(R.string.confirm)
				,IPointExchangeUsageActivity.this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionbar=getActionBar();
		actionbar.setTitle(R.string.title_activity_ipoint_exchange_usage);
		actionbar.setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ipoint_exchange_usage, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			return true;
		// Refresh is handed to SimpleTransition.refreshActivity; in this class, fetching otherwise
		// happens only in onCreate.
		case R.id.action_refresh:
			SimpleTransition.refreshActivity(mActivity);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	public String from;
	/**
	 * The list this task returns stays empty; onPostExecute reads the database instead.
	 */
	public class GetiPointExchangeUsage extends AsyncTask<String,Void,ArrayList<iPointUsage>>{
		/**
		 * Written on the worker thread and read in onPostExecute to choose between the toast and
		 * the reloaded list.
		 */
		boolean network_error=false;
		@Override
		protected ArrayList<iPointUsage> doInBackground(String... params) {
			ArrayList<iPointUsage> ipuList=new ArrayList<iPointUsage>();
			// The keys are paired by index with params, so the six values passed from onCreate
			// must stay in this order.
			String [] postData={"name","type","from","to","lang",HttpConfig.platform_key};
			String [] postDataValue=params;
			try {
					JSONObject obj1=HttpRetriever.getData(postData,postDataValue,HttpConfig.URL+HttpConfig.iPointUsage);
					// The payload sits under a key built from the endpoint name plus the result
					// suffix, and each section holds one date with its items.
					JSONObject obj2=obj1.getJSONObject(HttpConfig.iPointUsage+HttpConfig.Result);
					JSONArray objs=obj2.getJSONArray("sections");
				// records of the latest stored date are fetched again, so drop them once they
				// have arrived
				if(from.length()>0)
					db.deleteRecordsByDate(from);
					for(int i=0;i<objs.length();i++){
						String date=objs.getJSONObject(i).getString("date");
						JSONArray items=objs.getJSONObject(i).getJSONArray("items");
							for(int j=0;j<items.length();j++){
									JSONObject item=items.getJSONObject(j);
									// Each item is stored with a combined timestamp, so a time of
									// "14:30" under date D becomes "D 14:30:00", next to the
									// separate date and time.
									db.addData(
											item.getString("voucherNum"),
											date+" "+item.getString("time")+":00",
											date,
											item.getString("time"),
											item.getString("value"),
											item.getString("desc"),
											item.getString("desc_zh"),
											item.getString("desc_en")
									);
								}
						}
				
			} catch (Exception e) {
				// Any failure, including a missing JSON key, is reported as a network error. A
				// failure while the rows are written leaves those already deleted or added so.
				network_error=true;
			}
			return ipuList;
		}

		@Override
		protected void onPostExecute(ArrayList<iPointUsage> result) {
			loadingBar.setVisibility(View.GONE);
			// On error, the list and the no-record text are left as they were.
			if(network_error)
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			else{
				// The displayed rows come from db.getDataList(), not from the task's result.
				iPointUsageList=db.getDataList();
				
				if(iPointUsageList.size()==0)
					noRecordView.setVisibility(View.VISIBLE);
				else
					noRecordView.setVisibility(View.GONE);
				
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Does nothing, so a cancelled task would leave the loading bar visible.
		 */
		@Override
		protected void onCancelled() {
		}	
	}
}
