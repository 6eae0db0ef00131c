/*
 * Restores the saved country into UserInfo and the app locale at launch, or lets UserInfo choose
 * one when none is saved, then starts Login and finishes itself.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.simple.util.SimpleStorage;

import java.util.Locale;

/**
 * The launcher: restores the language that Setting saved, then hands on to Login.
 */
public class Opening extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String country = SimpleStorage.get("country", this);
		// An empty stored value means no choice was saved.
		if (country.length() > 0) {
			UserInfo.COUNTRY = country;
			Resources resources = getResources();
			Configuration configuration = resources.getConfiguration();
			// TWN maps to Traditional Chinese, CHN to Simplified Chinese, and any other code to
			// English.
			configuration.locale = country.equals("TWN") ? Locale.TRADITIONAL_CHINESE
					: country.equals("CHN") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		} else {
			UserInfo.initCountry(this);
		}
		
		startActivity(new Intent(this, Login.class));
		// Finishing drops this screen from the back stack, so back from Login does not come here.
		finish();
	}
}
