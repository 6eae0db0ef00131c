/*
 * Shows the registration selection layout under an action bar titled for it, with Up enabled.
 * Tapping Up closes this activity, uncovering whatever activity lies below it. Other items get the
 * default handling.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class RegisterSelectionActivity extends Activity {
	Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_selection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar ab = getActionBar();
		ab.setTitle(R.string.title_activity_register_selection);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register_selection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
