package com.simple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Holds the state of one activity's loading dialog, prompts and select boxes. Results are stored
 * in fields and read once through the getters, which clear them, so a second read returns null or
 * -1.
 */
public class SimpleDialog {

	public static final int STAY = 0;
	public static final int FINISH = 1;
	
	public static final int PASSWORD = 1;
	public static final int EMAIL = 2;
	public static final int NUMBER = 3;
	/**
	 * TEXT matches none of the input type branches, so a text field keeps the default input type
	 * of EditText.
	 */
	public static final int TEXT = 0;
	
	
	public Activity activity;
	/**
	 * Guards showLoading and dismissLoading so only one progress dialog is open at a time and
	 * dismiss never runs without a dialog.
	 */
	public boolean isLoading = false;
	public ProgressDialog progressDialog;
	
	/**
	 * Read by the cancel listener when the user cancels, not when the dialog was shown, so
	 * changing these fields later changes what a cancel does.
	 */
	public boolean allowCancel = false;
	public int cancelAction = STAY;
	
	
	private String recentResult;
	private String[] recentResults;
	
	
	// selectBox
	private String[] selectBox_itemNameList;
	private String[] selectBox_itemValueList;
	
	
	
	// constructor
	public SimpleDialog(Activity activity){
		this.activity = activity;
		this.isLoading = false;
	}
	
	
	
	
	
	
	
	
	/*************
	 * Util
	 */
	
	private int selectedItemIndex = -1;
	private String selectedItemName = null;
	private String selectedItemValue = null;
	
	
	
	
	/**
	 * Shows a dialog that can only be closed with its single button; the back key and outside taps
	 * do nothing.
	 */
	public static void alert(String title, String content, String button, Context context) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
		.setMessage(content)
		.setCancelable(false)
		.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	/**
	 * Calls the callback after the dialog is cancelled. Any exception from the callback is printed
	 * and swallowed, so the caller never sees it.
	 */
	public static void alert(String title, String content, String button, Context context, final Callable<Object> callback) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
		.setMessage(content)
		.setCancelable(false)
		.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				try{
					callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	
	
	/**
	 * Both callbacks are called without a null check, so passing null for either one throws when
	 * its button is pressed.
	 */
	public static void confirm(String title, String content, Context context,final String positive,final String negative , final Callable<Object> positive_callback, final Callable<Object> negative_callback) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
		.setMessage(content)
		.setCancelable(false)
		.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				try{
					positive_callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				try{
					negative_callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	
	
	
	
	
	/*************
	 * loading
	 */
	
	public void showLoading(){
		showLoading("", "Loading...");
	}
	
	/**
	 * These settings stay on the instance and also apply to later calls of showLoading() without
	 * arguments.
	 */
	public void showLoading(boolean allowCancel, int cancelAction){
		this.allowCancel = allowCancel;
		this.cancelAction = cancelAction;
		showLoading("", "Loading...");
	}
	
	public void showLoading(String title, String description, boolean allowCancel, int cancelAction){
		this.allowCancel = allowCancel;
		this.cancelAction = cancelAction;
		showLoading(title, description);
	}
	
	
	
	/**
	 * Does nothing while a dialog is already showing, so a new title, description or cancel
	 * setting is ignored until dismissLoading runs.
	 */
	public void showLoading(String title, String description){
		if( isLoading == false){
			isLoading = true;
			progressDialog = ProgressDialog.show(activity, title, description);
			progressDialog.setCancelable(allowCancel);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog)
			    {
			    	// A cancelled dialog is gone, so the next showLoading shows a new one.
			    	isLoading = false;
			    	// allowCancel is checked again because the field may have changed after the
			    	// dialog was made cancelable.
			    	if( allowCancel && cancelAction == SimpleDialog.FINISH){
			    		activity.finish();
			    	}
			    }
			});
		}
	}
	
	/**
	 * isLoading is cleared before dismiss, so a second call does nothing.
	 */
	public void dismissLoading(){
		if(isLoading){
			isLoading = false;
			progressDialog.dismiss();
		}
	}
	
	
	
	
	/*************
	 * prompt a dialog with input field
	 * 
	 * @param String title --- dialog title
	 * @param int input_type --- input field input type (text, password, email, number)
	 * @param String default_text --- default text of input field
	 * @param String positive --- text of positive button
	 * @param String negative --- text of negative button (optional, pass null if not required)
	 * @param Callable positive_callback -- callback when pressed positive button
	 * @param Callable negative_callback --- callback when pressed negative button (optional, pass null if not required)
	 */
	
	public void prompt(String title,final int input_type,  String default_text, String positive, String negative , final Callable<Object> positive_callback, final Callable<Object> negative_callback) {
		
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final EditText et = new EditText(activity);
		
		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		et.setText(default_text);
		
		// Any other value, including TEXT, leaves the input type of EditText unchanged.
		if(input_type == PASSWORD){
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if( input_type == EMAIL ){
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if( input_type == NUMBER ){
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		
		ll.addView(et);        
		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(ll);
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				// The text is stored before the callback runs, so the callback can read it with
				// getResult().
				recentResult = et.getText().toString();
				
				try{
					// Not null-checked, so positive_callback must not be null.
					positive_callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		// Only shown when negative is non-null; then negative_callback must also be non-null.
		if(negative != null){
			alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					// Clears the result so getResult() returns null after a negative press.
					recentResult = null;
					
					try{
						negative_callback.call();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				
			});
		}
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	
	
	public void prompt(String title,final int input_type,  String default_text, String positive_text, final Callable<Object> positive_callback) {
		prompt(title, input_type, default_text, positive_text, null, positive_callback, null);
	}
	
	
	/**
	 * Returns the last result and clears it, so a second call returns null.
	 */
	public String getResult(){
		String temp = recentResult;
		recentResult = null;
		return temp;
	}
	
	
	
	/*************
	 * prompt with multiple input fields
	 * 
	 * @param String title --- dialog title
	 * @param int[] input_type --- array of input type per input
	 * @param String[] default_text --- array of default text for each input
	 * @param boolean[] isHint --- per input, whether its default text is shown as a hint
	 * @param String positive --- text of positive button
	 * @param String negative --- text of negative button (optional, pass null if not required)
	 * @param Callable positive_callback -- callback when pressed positive button
	 * @param Callable negative_callback --- callback when pressed negative button (optional, pass null if not required)
	 */

	public void prompt(String title,final int[] input_type,  String[] default_text, final boolean[] isHint, String positive, String negative , final Callable<Object> positive_callback, final Callable<Object> negative_callback) {
		
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The number of fields follows input_type; default_text and isHint must be at least as
		// long, or indexing throws.
		int num_of_field = input_type.length;
		final ArrayList<EditText> editTextList = new ArrayList<EditText>();
		for( int i = 0; i < num_of_field ; i++ ){
			
			EditText et = new EditText(activity);
			et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			String this_default_text = default_text[i];
			if( isHint[i] == true ) et.setHint(this_default_text);
			else et.setText(this_default_text);



			int this_input_type = input_type[i];
			if(this_input_type == PASSWORD){
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if( this_input_type == EMAIL ){
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if( this_input_type == NUMBER ){
				et.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			editTextList.add(et);
			
			ll.addView(et);
		}
		
		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(ll);
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				
				// The values are in the same order as input_type.
				String[] values = new String[editTextList.size()];
				for( int i = 0; i < editTextList.size(); i++){
					values[i] = editTextList.get(i).getText().toString();
				}
				recentResults = values;
				
				try{
					positive_callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		if(negative != null){
			alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					recentResults = null;
					
					try{
						negative_callback.call();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				
			});
		}
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	/**
	 * Returns the last set of results and clears it; it is null after a negative press or a second
	 * call.
	 */
	public String[] getResults(){
		String[] temp = recentResults;
		recentResults = null;
		return temp;
	}
	
	
	
	
	
	
	/*************
	 * open up email application
	 * 
	 * @param emails --- to email addresses
	 * @param subject
	 * @param body
	 * 
	 */
	
	public static void email(String[] emails, String subject, String body, String openWith_title, Context context){
		
		// The same intent goes to a chooser titled openWith_title, so the user picks the app each
		// time.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		
		context.startActivity(Intent.createChooser(emailIntent, openWith_title));
		
	}
	
	public static void email(String email, String subject, String body, String openWith_title, Context context){
		
		// Wraps one address in an array because EXTRA_EMAIL takes an array of addresses.
		String[] emails = {email};
		
		email(emails, subject, body, openWith_title, context);
		
	}
	
	public static void email(String email, Context context){
		
		// Empty subject, body and chooser title.
		email(email, "", "", "", context);
		
	}
	
	public static void email(String email, String openWith_title, Context context){
		
		email(email, "", "", openWith_title, context);
		
	}
	
	
	
	
	
	
	
	
	/*************
	 * select box with simple string value list
	 * 
	 * @param String title
	 * @param String[] itemList --- string list of items to select
	 * @param Callable callback --- callback when pressed any button
	 */
	
	public void selectBox(String title, String[] itemList, Context context,final Callable<Object> callback) {
		
		// This dialog has no buttons, so it closes only when an item is picked or it is cancelled.
		// A cancel does not call the callback.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setItems(itemList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int selectedIndex) {
				dialog.cancel();
				
				// Only the index is set here. The name and value from an earlier two-list box stay
				// set until they are read.
				selectedItemIndex = selectedIndex;
				
				try{
					callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	
	/*************
	 * select box
	 * 
	 * @param String title
	 * @param String[] itemNameList --- string list of item names to select
	 * @param String[] itemValueList --- string list of values matching the item names
	 * @param Callable callback --- callback when pressed any button
	 */
	
	public void selectBox(String title, String[] itemNameList, final String[] itemValueList, Context context,final Callable<Object> callback) {
		
		// Kept in fields so the click listener can map the index to a value. itemValueList must be
		// at least as long as itemNameList, or the lookup throws.
		selectBox_itemNameList = itemNameList;
		selectBox_itemValueList = itemValueList;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setItems(selectBox_itemNameList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int selectedIndex) {
				dialog.cancel();
				
				selectedItemIndex = selectedIndex;
				selectedItemName = selectBox_itemNameList[selectedIndex];
				selectedItemValue = selectBox_itemValueList[selectedIndex];
				
				try{
					callback.call();
				} catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	/**
	 * The three getters each clear their own field, so each value can be read once per selection.
	 */
	public String getSelectedItemName(){
		String temp = selectedItemName;
		selectedItemName = null;
		return temp;
	}
	
	public String getSelectedItemValue(){
		String temp = selectedItemValue;
		selectedItemValue = null;
		return temp;
	}
	
	public int getSelectedItemId(){
		int temp = selectedItemIndex;
		// -1 means nothing has been selected since the last read.
		selectedItemIndex = -1;
		return temp;
	}
	
	
}
