/*
 * Shows the sign-in form, checks the entered email and password, and runs UserLoginTask on a
 * background thread to log in through getData.Login, with the credentials placed in HttpConfig's
 * shared static fields. A successful login saves username and password in SimpleStorage. On the
 * next onCreate the saved username is found, HttpConfig is restored from storage, and the app
 * jumps straight to TutorialActivity. After login, getGCM obtains a GCM registration id, and
 * sendToken and updateLanguage post it with the user name on worker threads, retrying through the
 * main-thread handler. A new attempt needs mAuthTask to be null, and the task's completion
 * callbacks reset it.
 */
package com.tallelio.iwallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleStorage;
import com.galdeno.ibrand.DBConstants;
import com.galdeno.ibrand.DBHelper;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class Login extends Activity
{

    /**
     * A dummy authentication store containing known user names and passwords.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[] {
            "foo@example.com:hello", "bar@example.com:world"
    };

    /**
     * The default email to populate the email field with.
     */
    public static final String EXTRA_EMAIL =
            "com.example.android.authenticatordemo.extra.EMAIL";

    /**
     * Keep track of the login task.
     */
    private UserLoginTask mAuthTask = null;

    // Values for email and password at the time of the login attempt.
    private String mEmail;
    /**
     * mEmail and mPassword, not the execute arguments, are what UserLoginTask sends; mEmail is
     * also the user name that sendToken and updateLanguage post.
     */
    private String mPassword;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private CheckBox mRememberLoginInfo;
    private TextView mLoginStatusMessageView;

    /**
     * Set only by openDatabase; add, update, getCursor and show use it, and onDestroy closes it
     * when it is not null.
     */
    private DBHelper dbhelper = null;

    /**
     * Row _id of the last row read by show, used as the WHERE key in update.
     */
    private int id = 0;
    /**
     * Indexed by the same result number as columns_table: index 0 holds member info values, index
     * 1 the T2T summary, and show overwrites a row's entries in place.
     */
    private String result_table[][] = {
    	DBConstants.resultMemberinfo,
    	DBConstants.resultT2TSummary
    };
	private String columns_table[][] = {
		DBConstants.memberinfoColumns,
		DBConstants.T2TSummaryColumns
    };
	/**
	 * Starts false; attemptLogin copies the checkbox state into it, and the checkbox is set
	 * checked before its listener is attached, so that first setChecked does not reach this field.
	 */
	private boolean remember_login_info = false;
	private ImageView Logo;
    /**
     * Created with the activity on the main thread, so the delayed retries that worker threads
     * post in sendToken and updateLanguage run there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled by networkInfo; networInfo is null when the system reports no active network, which
     * the click handlers treat as offline.
     */
    ConnectivityManager conManager;
    NetworkInfo networInfo;
    
    /**
     * Static scratch state for scaling the logo in onCreate; width holds the screen width in
     * pixels.
     */
    private static Bitmap bmp;
	private static Bitmap newbmp;
	private static Matrix matrix;
	private static float scaleWidth;
	private static float scaleHeight;
	private static int image_width;
	private static int image_height;
	private static int width;
	
	AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Counts getGCM calls across instances; getGCM stops registering once it reaches 5, and Logout
	 * resets it to 0.
	 */
	public static int getGCMnum = 0;
	/**
	 * Latest Login instance, used as the Context for toasts, dialogs, storage and logging from
	 * listeners and worker threads.
	 */
	static Activity mActivity;
	/**
	 * Wires up the form and scales the logo to the screen. It skips the form entirely when a
	 * username was saved by an earlier successful login.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        mActivity=this;
       // Refreshed again on each button click, since connectivity can change while the screen is
       // open.
       networkInfo();
        // Set up the login form.
        DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        
        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mEmail);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The login IME action or Enter on the password field submits like the sign-in
                // button, but without the network check.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        
        findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	networkInfo();
                        if(networInfo != null && networInfo.isAvailable()){
                        	attemptLogin();
                        }else{
                        	showMessage.showToast(mActivity , Login.this.getText(R.string.client_protocol_error));
                        }
                    }
                });
        
        findViewById(R.id.register).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {   
                    	networkInfo();
                        if(networInfo != null && networInfo.isAvailable()){
                        	final SimpleDialog dialog = new SimpleDialog(mActivity);
                            
                            String[] items = new String[2];
                            items[0] = mActivity.getString(R.string.register_ibrand_card);
                            items[1] = mActivity.getString(R.string.register_member_card);

                            // The Callable runs once an item is chosen; index 0 opens card
                            // registration, any other index the member-card registration.
                            dialog.selectBox(
                                        mActivity.getString(R.string.register), 
                                        items,
                                        mActivity,
                                            new Callable<Object>(){                
                                                public Object call() {
                                                    int index = dialog.getSelectedItemId();                                                    
                                                    if(index == 0) startActivity(new Intent(mActivity, Registration.class));
                                                    else           startActivity(new Intent(mActivity, RegistrationMemberCardActivity.class));
                                                    return null;
                                                }
                                    });
                        	 
                        }else{
                        	showMessage.showToast(mActivity , Login.this.getText(R.string.client_protocol_error));
                        }
                    }
                });
        
        mRememberLoginInfo = (CheckBox) findViewById(R.id.remember_login_info);
        // Kept checked but invisible, so every attempt records remember_login_info as true.
        mRememberLoginInfo.setChecked(true);
        mRememberLoginInfo.setVisibility(View.INVISIBLE);
        mRememberLoginInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {         
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            	remember_login_info = mRememberLoginInfo.isChecked();  
            } 
        });
        
        Logo = (ImageView) findViewById(R.id.ibrand_logo);
        
		Logo.buildDrawingCache();
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ibrand_logo_blue);
		Logo.setImageBitmap(bmp);
		image_width = bmp.getWidth();
		image_height = bmp.getHeight();
		
		// Leaves 100 pixels of margin, and the same factor is used for both axes so the logo keeps
		// its aspect ratio. Example: a 720-pixel screen gives 620, so a 310-pixel-wide logo is
		// scaled by 2.0 and 310 by 100 becomes 620 by 200.
		width-=100;
		scaleWidth = (float)(((width*1.0)/(image_width*1.0))*1.0);
		scaleHeight = (float)(((width*1.0)/(image_width*1.0))*1.0);
	    
		
		matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Filtering is on (last argument true) to smooth the scaled pixels.
		newbmp = Bitmap.createBitmap(bmp, 0, 0, image_width, image_height, matrix, true);
		Logo.setImageBitmap(newbmp);
        
		// A saved username means an earlier login succeeded. mEmail is set before getGCM so the
		// token is posted under that name, and the form is never shown.
		String username = SimpleStorage.get("username", mActivity);
		if(username!=null && username.length()>0){
            mEmail=username;
            getGCM();
            HttpConfig.login_name_value = username;
        	HttpConfig.login_password_value = SimpleStorage.get("password", mActivity);
        	HttpConfig.card_number_value = SimpleStorage.get("cardNum", mActivity);
        	
        	Intent backHome = new Intent(this, TutorialActivity.class);
            startActivity(backHome);
            finish();
		}
		
    }
    
	/**
	 * The action-bar Up button returns to Opening, clearing the activities above it from the back
	 * stack.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				Intent intent = new Intent(this, Opening.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    @SuppressLint("NewApi")
	@Override
    protected void onStart(){
    	super.onStart();
    	// Enables the Up arrow that onOptionsItemSelected handles as android.R.id.home.
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Validates the form and starts one UserLoginTask; a call while a task is running returns at
     * once.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        mEmail = "";
        mPassword = "";
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        
        boolean cancel = false;
        View focusView = null;
        
        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            // An empty password and one shorter than 4 characters get different messages; a
            // 3-character password fails here.
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            // Checked after the password, so when both fields fail, focusView ends on the email
            // field. Example: an empty email with password "abc" shows both errors and focuses
            // email.
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } 
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute(mEmail, mPassword);
        }
        remember_login_info = mRememberLoginInfo.isChecked();
    }
    
    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // API 13 and later cross-fade the two views with ViewPropertyAnimator; older versions
        // switch visibility at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before fading so a fade-in can be seen; each end listener then sets
            // GONE on the view that faded out.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * Inserts into whatever table DBHelper.TABLE_NAME names at call time, and needs openDatabase
     * to have run so dbhelper is set.
     */
    private void add(ContentValues values){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
    	db.insert(DBHelper.TABLE_NAME, null, values);
    }
    
    /**
     * Changes only the row whose _id equals the id last read by show.
     */
    private void update(ContentValues values) {
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
    	db.update(DBHelper.TABLE_NAME, 
    			  values, 
    			  "_id=" + id, 
    			  null);
    }
    /**
     * result picks the column list: 0 for member info, 1 for T2T summary. The cursor is handed to
     * the activity's managed-cursor lifecycle.
     */
    private Cursor getCursor(int result){
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	String columns[] = columns_table[result];
    	Cursor cursor=db.query(DBHelper.TABLE_NAME, columns, null, null, null, null, null);
    	startManagingCursor(cursor);
    	return cursor;
    }
    
    /**
     * Walks every row, and each row overwrites result_table[result] and id, so afterwards they
     * hold the last row's values. An empty table leaves both unchanged. Columns are copied by
     * position, so the column list and result array must line up.
     */
    private void show(int result){
    	Cursor cursor = getCursor(result);
    	while(cursor.moveToNext()){
    		id=cursor.getInt(0);
    		for(int i=0;i<result_table[result].length;i++){
    			result_table[result][i]=cursor.getString(i);
    		}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// closeDatabase tolerates dbhelper being null when openDatabase never ran.
    	closeDatabase();
    }
    
    private void openDatabase() {
    	dbhelper = new DBHelper(this);
	}

	private void closeDatabase() {
		if (dbhelper != null) {
			dbhelper.close();
		}
	}
    
    /**
     * Runs the server login off the main thread and hands the outcome to onPostExecute.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String login_name_key[] = {
            	HttpConfig.login_name_key,
            	HttpConfig.login_password_key,
            	HttpConfig.platform_key
            };
            String login_name_value[] = {
            	mEmail,
            	mPassword,
            	HttpConfig.platform_value
            };
        	boolean login_state = false;
        	// Placed in HttpConfig's shared static fields before getData.Login runs; the failure
        	// branch clears them again.
        	HttpConfig.login_name_value = mEmail;
        	HttpConfig.login_password_value = mPassword;
        	try{
        		if(getData.Login(Login.this)){
        			// The card number is saved to storage only when it has at least 16 characters;
        			// login counts as successful either way.
        			if(HttpConfig.card_number_value != null && !HttpConfig.card_number_value.equals("") && HttpConfig.card_number_value.length() >= 16) {
        				Log.i("AAAAAAAAA","2");
        				SimpleStorage.put("cardNum", HttpConfig.card_number_value, mActivity);
            			login_state = true;
        			}else{
        				login_state = true; 
        				Log.i("AAAAAAAAA","1");
        			}
        		}else{
        			Log.i("AAAAAAAAA","3.1");
        			// A failed login blanks the credentials in the fields and in HttpConfig, so
        			// nothing stale is saved or reused.
        			mEmail="";
        			Log.i("AAAAAAAAA","3.2");
        			mPassword="";
        			Log.i("AAAAAAAAA","3.3");
        			// Views may only be touched on the UI thread
        			runOnUiThread(new Runnable() { public void run() { mPasswordView.setText(""); } });
        			Log.i("AAAAAAAAA","3.4");
        			HttpConfig.login_name_value="";
        			Log.i("AAAAAAAAA","3.5");
        			HttpConfig.login_password_value = "";
        		}
        	}catch(Exception e){
        		// Any exception, including one from getData.Login, leaves login_state false, so
        		// onPostExecute shows the wrong-password error.
        		Log.i("AAAAAAAAA","4");
        		e.printStackTrace();
        	}
        	
setLog.Log("Login<UserLoginTask>","Login State: "+login_state,mActivity);	
        	
        	// GCM registration and saving the credentials happen only on success; the saved
        	// username is what lets onCreate skip this screen next time.
        	if(login_state){
        		getGCM();    //Push GCM Token Register
setLog.Log("Login<UserLoginTask><getGCM>","getGCM State: "+login_state,mActivity);
        		SimpleStorage.put("username", mEmail, mActivity);
                SimpleStorage.put("password", mPassword, mActivity);
        	}
            
            return login_state; 
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so attemptLogin accepts a new attempt; this runs on the main thread,
            // so views can be touched.
            mAuthTask = null;
            showProgress(false);
            
            // Success replaces this screen with TutorialActivity; failure marks the password field
            // and keeps the form.
            if (success){
            	Intent login_intent = new Intent(Login.this, TutorialActivity.class);

            	Login.this.startActivity(login_intent);
            	finish();
            } else {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Reset the same way as in onPostExecute so a cancelled task does not block later
            // attempts.
            mAuthTask = null;
            showProgress(false);
        }
    }

	
	/*===========================================Default Device GCM========================================*/
    private boolean getGCM(){
    	// Gets this device's GCM id and hands it to sendToken. With no id yet, it registers with
    	// SENDER_ID and sends whatever getRegistrationId returns right afterwards; an empty value
    	// there makes sendToken call getGCM again after 3 seconds. The counter rises before the
    	// check, so calls one to four register, and the fifth with no id returns false. Any
    	// exception is swallowed and the result is true.
    	try{ 
    		GCMRegistrar.checkDevice(this);
	        GCMRegistrar.checkManifest(this);
	    	final String regId = GCMRegistrar.getRegistrationId(this);
	    	getGCMnum++;
	    	if (regId.equals(""))
	        { 
	        	if(getGCMnum >= 5 ){
setLog.Log("Login<getGCM>","getGCM State: "+false+" ("+getGCMnum+")",mActivity);
	        		return false;
	        	}
	        	GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
	        	sendToken(GCMRegistrar.getRegistrationId(this));   //Send to iWallet
	        }
	        else 
	        {
	            if (GCMRegistrar.isRegisteredOnServer(this)) 
	            {
	            	sendToken(regId);
	            } 
	            else 
	            {
	                // The task's background work is empty and it only clears mRegisterTask when
	                // done; sendToken runs regardless.
	                mRegisterTask = new AsyncTask<Void, Void, Void>() 
	                {
	
	                    @Override
	                    protected Void doInBackground(Void... params) 
	                    {
							return null;
	                    }
	                    

	                    @Override
	                    protected void onPostExecute(Void result) 
	                    {   
	                        mRegisterTask = null;
	                    }
	                };
	                mRegisterTask.execute(null, null, null);
	                sendToken(regId);
	            }          
	        }   
    	}catch(Exception e){}
    	return true;
    }
    /**
     * Posts the user name, token, language code and platform to the language-update endpoint on a
     * new thread. On any error it posts itself to the handler to try again after 10 seconds, with
     * no retry limit.
     */
    private void updateLanguage(String regId){
    	final String regId_Value = regId;

    	new Thread(new Runnable(){
			public void run(){
    		String[] push_Registered_data_name = {				
    				"name",
    	    		"token",
    	    		"lang",
    				"platform"
    			};
    	    	String[] push_Registered_data_value = {	
    	    		mEmail,
    	    		regId_Value,
    				getLangCode(),
    				HttpConfig.platform_value
    	    	};	
    	    	
    	    	if(!"".equals(regId_Value) || regId_Value == null){
    	    		try{
    	    			JSONObject UpdateLanguage_json = HttpRetriever.getData(	
				    		push_Registered_data_name,
				    		push_Registered_data_value,
				    		HttpConfig.URL + HttpConfig.iWalletLanguageUpdate
				    	).getJSONObject(
				    		HttpConfig.iWalletLanguageUpdate + HttpConfig.Result
				    	);
    	    		}catch(Exception e){
    	    			e.printStackTrace();
    	    			handler.postDelayed(new Runnable() { public void run() { updateLanguage(regId_Value);} }, 10000);//retry
    	    		}
    	    	}
    	}}).start();    
    }
    
    /**
     * Maps UserInfo.COUNTRY to a language code: TWN gives zh, CHN gives cn, anything else gives
     * en.
     */
    public String getLangCode(){
    	return (UserInfo.COUNTRY.equals("TWN") ? "zh" : 
    		   (UserInfo.COUNTRY.equals("CHN") ? "cn" : "en"));
    }
    
    /**
     * Activates the device token on the server from a new thread. After a response it saves the
     * token and calls updateLanguage. JSON or other errors post sendToken again after 10 seconds.
     */
    private void sendToken(String regId)
    {
    	final String regId_Value = regId;

    	new Thread(new Runnable(){
			public void run(){
    		String[] push_Registered_data_name = {					
    	    		"username",
    	    		"token",
    	    		"type",
    				"platform"
    			};
    	    	String[] push_Registered_data_value = {	
    	    		mEmail,
    	    		regId_Value,
    				"2",
    				HttpConfig.platform_value
    	    	};	
    	    	
    	    	// An empty id goes back to getGCM after 3 seconds instead of being posted;
    	    	// getGCM's counter ends that loop after its fifth call.
    	    	if("".equals(regId_Value) && regId_Value != null){
setLog.Log("Login<sendToken>","regId is Empty or null",mActivity);
    	    		handler.postDelayed(new Runnable() { public void run() { getGCM();} }, 3000);//retry
    	    	}else{
    	    		try{
setLog.Log("Login<sendToken>","RegistrationId: "+regId_Value+" ("+getGCMnum+")",mActivity);
JSONObject ActivateDeviceToken_json = HttpRetriever.getData(	
				    		push_Registered_data_name,
				    		push_Registered_data_value,
				    		HttpConfig.URL + HttpConfig.ActivateDeviceToken
				    	).getJSONObject(
				    		HttpConfig.ActivateDeviceToken + HttpConfig.Result
				    	);
    	    			// Reached only when getData and the result lookup return without throwing.
    	    			SimpleStorage.put("token", regId_Value, mActivity);
    	    			updateLanguage(regId_Value);
setLog.Log("Login<sendToken>","Send Token: "+ActivateDeviceToken_json.getBoolean("success"),mActivity);
    	    		}catch(JSONException e) {
						e.printStackTrace();
setLog.Log("Login<sendToken><JSONException>",e.toString(),mActivity);
						handler.postDelayed(new Runnable() { public void run() { sendToken(regId_Value);} }, 10000);//retry
					}catch(Exception e){
						e.printStackTrace();
setLog.Log("Login<sendToken><Exception>",e.toString(),mActivity);
						handler.postDelayed(new Runnable() { public void run() { sendToken(regId_Value);} }, 10000);//retry
					}
    	    	}
    	}}).start();    
    	
    }
    
    /**
     * Reads connectivity into conManager and networInfo; callers check networInfo right after
     * calling it.
     */
    private void networkInfo(){
    	new Thread(new Runnable(){
			public void run(){
	    		conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); //從系統服務取得網路功能管理物件
	    		networInfo = conManager.getActiveNetworkInfo(); //取得網路連線狀態的資訊
    	}}).run(); // on the caller's thread, so the state is fresh when the caller reads it
    }
}
