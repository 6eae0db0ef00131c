package com.tallelio.iwallet;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class Loading extends Activity {

	/**
	 * Static flag that another screen sets to close this loading screen. It is never reset here.
	 */
	public static boolean done = false;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		// Polls the flag every second and closes the screen once it is set.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				if (done)
					finish();

				// Reschedules itself every second until done is set or the screen is closed.
				else if (!isFinishing())
					handler.postDelayed(this, 1000);

			}
		};

		this.handler.postDelayed(r, 1000);
	}

}
