/*
 * Lets the user pick the app language from three radio buttons and applies the pick when the
 * language button is tapped. onCreate preselects the button for UserInfo.COUNTRY, and a listener
 * records each later change in radioChecked. The button handler then stores the new country,
 * switches this app's resource locale, sends the language key to the server through
 * LanguageUpdate, broadcasts the intent action and restarts from Opening with the back stack
 * cleared.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleStorage;
import com.simple.util.SimpleTransition;

import java.util.Locale;

import org.json.JSONObject;

public class Setting extends Activity{
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		mActivity = this;
		
		radiogroup = (RadioGroup)findViewById(R.id.LanguageradioGroup);
		radiobutton0 = (RadioButton)findViewById(R.id.Language_radio0);
		radiobutton1 = (RadioButton)findViewById(R.id.Language_radio1);
		radiobutton2 = (RadioButton)findViewById(R.id.Language_radio2);
		LanguageButton = (Button)findViewById(R.id.Language_button);
		
		radioChecked = R.id.Language_radio0;
		
		Resources resources = this.getResources();          
		resources.getConfiguration();
		// TWN maps to the first button, CHN to the second, and any other value, ENG included, to
		// the third.
		if (UserInfo.COUNTRY.equals("TWN")) {
			radiogroup.check(R.id.Language_radio0);
			radioChecked = R.id.Language_radio0;
		}
		else if (UserInfo.COUNTRY.equals("CHN")) {
			radiogroup.check(R.id.Language_radio1);
			radioChecked = R.id.Language_radio1;
		}
		else{
			radiogroup.check(R.id.Language_radio2);
			radioChecked = R.id.Language_radio2;
		}
		
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){ 
        	@Override 
        	public void onCheckedChanged(RadioGroup group, int checkedId) { 
        		// The choice is only recorded here; nothing changes until the language button is
        		// tapped.
        		radioChecked = checkedId;
        	}
		});
		
		LanguageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The broadcast action is the field action, which the manifest's SwitchReceiver
				// listens for.
				Intent switchIntent = new Intent(action);
				
				// Both parts of the toast text are read before switchLanguage runs, so they come
				// from the language in effect before the switch.
				String message = getResources().getString(R.string.language_setting_text) + " : ";
				switch(radioChecked){
					// Each case stores the country under the key country and passes switchLanguage
					// the server key: zh for TWN, cn for CHN and en for ENG.
					case R.id.Language_radio0:
						UserInfo.COUNTRY = "TWN";
						SimpleStorage.put("country",UserInfo.COUNTRY, mActivity);
						message = message + getResources().getString(R.string.language_tw);
						switchLanguage(Locale.TRADITIONAL_CHINESE,"zh");
						sendBroadcast(switchIntent);
						showMessage.showToast(Setting.this, message);
						// Opening starts after updateConfiguration has applied the new locale, so
						// the restarted screens load their strings in the chosen language.
						SimpleTransition.clearAllAndStartActivity(mActivity,Opening.class);
						break;
							
					case R.id.Language_radio1:
						UserInfo.COUNTRY = "CHN";
						SimpleStorage.put("country",UserInfo.COUNTRY, mActivity);
						message = message + getResources().getString(R.string.language_cn);
						switchLanguage(Locale.SIMPLIFIED_CHINESE,"cn");
						sendBroadcast(switchIntent);
						showMessage.showToast(Setting.this, message);
						SimpleTransition.clearAllAndStartActivity(mActivity,Opening.class);
						break;
							
					case R.id.Language_radio2:
						UserInfo.COUNTRY = "ENG";
						SimpleStorage.put("country",UserInfo.COUNTRY, mActivity);
						message = message + getResources().getString(R.string.language_en);
						switchLanguage(Locale.ENGLISH,"en");
						sendBroadcast(switchIntent);
						showMessage.showToast(Setting.this, message);
						SimpleTransition.clearAllAndStartActivity(mActivity,Opening.class);
						break;
				}
			}
		});
	
	}
	 
	private Button LanguageButton;
	private RadioGroup radiogroup;
	private RadioButton radiobutton0,radiobutton1,radiobutton2;
	private int radioChecked;
	private String action = "com.tallelio.iwallet";
	Activity mActivity;
	
	
	/**
	 * Replaces the locale in this app's Resources configuration and applies it with
	 * updateConfiguration, then reports key to the server; that request runs in the background and
	 * does not delay the local switch.
	 */
	public void switchLanguage(Locale language,String key){ 
        Resources resources = this.getResources();          
        Configuration configuration = resources.getConfiguration();  
        DisplayMetrics dm = resources.getDisplayMetrics();  
        configuration.locale = language;   
        resources.updateConfiguration(configuration, dm);
        updateLanguageToServer(key);
	}
	
	public void updateLanguageToServer(String key){
		try {
			LanguageUpdate languageUpdate = new LanguageUpdate();
			// The values pair by position with name, token, lang and platform in LanguageUpdate,
			// and the token is read from SimpleStorage.
			languageUpdate.execute(HttpConfig.login_name_value, SimpleStorage.get("token",mActivity), key,HttpConfig.platform_value);
    	} catch (Exception e) {
    		
    	}
	
	}
	
	public class LanguageUpdate extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			String postDataName[] = { "name", "token", "lang", "platform" };
			String postDataValue[] = params;
			JSONObject result = null;
			try {
				JSONObject data = HttpRetriever.getData(postDataName, postDataValue, HttpConfig.URL + HttpConfig.iWalletLanguageUpdate);
				// Any failure leaves result null, and onPostExecute ignores the result either way,
				// so the local switch stands whether or not the server accepted it.
				result = data.getJSONObject(HttpConfig.iWalletLanguageUpdate + HttpConfig.Result);
			} catch (Exception ex) {}
			
			return result;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			
		}

		@Override
		protected void onCancelled() {}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_activity_setting);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
