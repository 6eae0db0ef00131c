/*
 * Login screen for the wallet app. If both a username and a password are already stored, onCreate
 * copies them and the stored card number into HttpConfig, opens ActionbarTabListener and calls
 * finish(); finish() does not return, so the setup below still runs. Otherwise the user fills in
 * the form and taps sign in, which checks the fields and the network, shows a loading dialog and
 * starts GetLoginTask. That task posts name, password and platform off the main thread. On success
 * it writes the credentials and card number to both HttpConfig and SimpleStorage before switching
 * screens, so the next launch signs in automatically.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleHttp;
import com.simple.util.SimpleStorage;
import com.simple.util.SimpleTransition;

import org.json.JSONObject;

/**
 * Login screen 主畫面后台
 */
public class UserLoginActivity extends Activity {
	
	// UI references.
	private EditText mUsername, mPassword;
	public Activity mActivity;
	SimpleDialog dialog;

	private ImageView Logo;
	private static int width, image_width, image_height;
	private static Matrix matrix;
	private static float scaleWidth, scaleHeight;
	private static Bitmap bmp, newbmp;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);

		mActivity = this;
		
		// Both stored values must be non-empty for the automatic login, while cardNum is copied
		// even when it is empty.
		if(SimpleStorage.get("username", this).length() > 0 && SimpleStorage.get("password", this).length() > 0){
			HttpConfig.login_name_value = SimpleStorage.get("username", this);
			HttpConfig.login_password_value = SimpleStorage.get("password", this);
			HttpConfig.card_number_value = SimpleStorage.get("cardNum", this);
			
			SimpleTransition.startActivity(this, ActionbarTabListener.class);
			this.finish();
		}
		
		dialog = new SimpleDialog(UserLoginActivity.this);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        
        Logo = (ImageView) findViewById(R.id.ibrand_logo);
        Logo.buildDrawingCache();
        bmp = BitmapFactory.decodeResource(UserLoginActivity.this.getResources(), R.drawable.ibrand_logo_blue);
        Logo.setImageBitmap(bmp);
        
        image_width = bmp.getWidth();
        image_height = bmp.getHeight();

        // The logo is sized to the screen width minus 100 px, and the same factor is used for
        // height to keep the aspect ratio; with a 1080 px screen and a 490 px wide image, 980/490
        // gives 2.0, so a 490x200 logo becomes 980x400.
        width -= 100;
        scaleWidth = (float)((1.0*width) / (1.0*image_width));
        scaleHeight = (float)((1.0*width) / (1.0*image_width));
        
        matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);
        
        // Passing true applies filtering so the enlarged bitmap is smoothed rather than pixelated.
        newbmp = Bitmap.createBitmap(bmp, 0, 0, image_width, image_height, matrix, true);  
        Logo.setImageBitmap(newbmp);
        
		// Set up the login form.
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		// Connectivity is checked before login(), so without a network only a toast appears and no
		// task or dialog is started.
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!SimpleHttp.isInternetAvailable(mActivity)) {
					showMessage.showToast(mActivity, getText(R.string.IO_error));
				} else {
					login();
				}
			}
		});

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!SimpleHttp.isInternetAvailable(mActivity)) {
					showMessage.showToast(mActivity, getText(R.string.IO_error));
				} else {
					startActivity(new Intent(mActivity, Registration.class));
				}
			}
		});
	}

	/**
	 * The username is checked first and the password only when the username is filled in, so at
	 * most one field error appears per tap.
	 */
	public void login() {
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			boolean cancel = false;
			
			if (username.length() == 0) {
				mUsername.clearFocus();
				// Focusable-in-touch-mode lets requestFocus move the cursor to the empty field
				// even when the user is touching the screen.
				mUsername.setFocusableInTouchMode(true);
				mUsername.requestFocus();
				mUsername.setError(getString(R.string.error_field_required));
				cancel = true;
			} else if(password.length() == 0){
				mPassword.clearFocus();
				mPassword.setFocusableInTouchMode(true);
				mPassword.requestFocus();
				mPassword.setError(getString(R.string.error_field_required));
				cancel = true;
			}

			if(cancel == false){
				try {
					// Show a progress spinner, and kick off a background task to
					// perform the user login attempt.
					dialog.showLoading("", getString(R.string.loading));
					// The order must match the name array in doInBackground: name, password,
					// platform.
					String[] param = {username, password, HttpConfig.platform_value};
					GetLoginTask mAuthTask = new GetLoginTask();
					mAuthTask.execute(param);
				} catch (Exception e) {}

			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_login, menu);
		return true;
	}

	/**
	 * The username and password are kept in fields so that onPostExecute, which only receives the
	 * JSON, can save them after a successful login.
	 */
	public class GetLoginTask extends AsyncTask<String, Void, JSONObject> {

		boolean network_error = false;
		public String username, password;

		@Override
		protected JSONObject doInBackground(String... params) {
			String[] login_post_data_name = {"name", "password", "platform"};
			// The params are used directly as the value array, so they must hold exactly the three
			// values paired with the three names.
			String[] login_post_data_value = params;
			
			this.username = params[0];
			this.password = params[1];

			JSONObject login_json;
			try {
				// Any exception, whether from the request or a missing result key, is reported as
				// a network error and yields null.
				login_json = HttpRetriever.getData(login_post_data_name, login_post_data_value, HttpConfig.URL+HttpConfig.Login).getJSONObject(HttpConfig.Login+HttpConfig.Result);
			} catch (Exception e) {
				network_error = true;
				login_json = null;
			}

			return login_json;
		}

		@Override
		protected void onPostExecute(final JSONObject login_json) {
			dialog.dismissLoading();// 隱藏

			// When the flag is clear, login_json is non-null, so the branch below can read it.
			if(network_error == true){
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
			else{
				try {
					if(login_json.getBoolean("login") == true){
						HttpConfig.login_name_value = this.username;
						HttpConfig.login_password_value = this.password;
						// If cardNum is absent, getString throws after name and password are
						// already set in HttpConfig; the empty catch then skips storage and the
						// screen change.
						HttpConfig.card_number_value = login_json.getString("cardNum");
						
						SimpleStorage.put("username", this.username, mActivity);
						SimpleStorage.put("password", this.password, mActivity);
						SimpleStorage.put("cardNum", login_json.getString("cardNum"), mActivity);
						
						SimpleTransition.startActivity(mActivity, ActionbarTabListener.class);

						mActivity.finish();
					}
					else{
						SimpleDialog.alert(getString(R.string.alert), getString(R.string.error_incorrect_password), getString(R.string.confirm), mActivity);
					}
				} catch (Exception e) {}
			}
		}

		/**
		 * Cancelling the task only hides the loading dialog; nothing is stored.
		 */
		@Override
		protected void onCancelled() {
			dialog.dismissLoading();// 隱藏
		}
	}
}
