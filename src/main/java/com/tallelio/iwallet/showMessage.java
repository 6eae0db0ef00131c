/*
 * Shows a centered, long toast by posting to the activity's UI thread, so it can be called from
 * background threads. The latest toast is kept in a static field.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class showMessage {
	private static Toast toast = null;
	
	public static void showToast(final Activity mActivity, final CharSequence msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = mActivity.getBaseContext();
				toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
}
