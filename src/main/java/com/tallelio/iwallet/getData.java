/*
 * Static helpers that post form fields to HttpConfig.URL plus an endpoint name and return the JSON
 * object found under that endpoint name plus HttpConfig.Result. Login must run first, because it
 * sets HttpConfig.card_number_value. The other three requests copy that value into slot 0 of their
 * value arrays just before sending. The name and value arrays and the result fields are static and
 * shared by every call.
 */
package com.tallelio.iwallet;

import android.content.Context;

import com.dralafen.ibrand.FileCache;
import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;

import org.json.JSONException;
import org.json.JSONObject;

/*取得資料流程:
 * 
 * 1.登入
 * 2.確認登入狀態無誤
 * 3.取得MasterCard對應資料
*/
public class getData {
	private static String[] login_post_data_name = {HttpConfig.login_name_key, HttpConfig.login_password_key, HttpConfig.platform_key};
	/**
	 * Value arrays are filled once when the class loads, so each request overwrites the changing
	 * slots from HttpConfig right before sending; the platform slot keeps its load-time value.
	 */
	private static String[] login_post_data_value = {HttpConfig.login_name_value, HttpConfig.login_password_value, HttpConfig.platform_value};
	
	private static String[] memberinfo_post_data_name = {HttpConfig.card_number_key, HttpConfig.platform_key};
	private static String[] memberinfo_post_data_value = {HttpConfig.card_number_value, HttpConfig.platform_value};
	
	/**
	 * The balance request sends its card number under the literal key "cardnum" rather than
	 * HttpConfig.card_number_key.
	 */
	private static String[] cardbalance_json_post_data_name = {"cardnum", HttpConfig.platform_key};
	private static String[] cardbalance_json_post_data_value = {HttpConfig.card_number_value, HttpConfig.platform_value};
	
	private static String[] T2TSummary_post_data_name = {HttpConfig.card_number_key, HttpConfig.platform_key};
	private static String[] T2TSummary_post_data_value = {HttpConfig.card_number_value, HttpConfig.platform_value};

	private static JSONObject login_json = null, masterCard_json  = null, masterCardBalance  = null, T2TSummary_json  = null;
	
	public static Boolean Login(Context context) {
		Boolean login = false;
		
		try {
			login_post_data_value[0] = HttpConfig.login_name_value;
			login_post_data_value[1] = HttpConfig.login_password_value;
			login_json = HttpRetriever.getData(login_post_data_name, login_post_data_value, HttpConfig.URL+HttpConfig.Login).getJSONObject(HttpConfig.Login+HttpConfig.Result);
			
			login = login_json.getBoolean("login");
			if (login){
				HttpConfig.card_number_value = login_json.getString("cardNum");
				// A card number that is null, empty or shorter than 16 characters still returns
				// true but skips caching. Only a number of 16 or more characters writes the login
				// JSON to the "loginInfo" file.
				if((HttpConfig.card_number_value ==  null) || (HttpConfig.card_number_value.equals("")) || HttpConfig.card_number_value.length() < 16){
					login = true;
				}
				else {
					FileCache.setFile(context, login_json.toString(), "loginInfo");	
				}
			}
		} catch (JSONException e) {
			
		} catch (Exception e) {}
		
		// Exceptions are swallowed, so the result is whatever login held when the failure
		// happened: false if the request failed, true if only reading cardNum failed.
		return login;
	}
	
	/**
	 * Only a JSONException becomes null here; other exceptions from the request propagate to the
	 * caller.
	 */
	public static JSONObject MasterCard() {
		try {
			memberinfo_post_data_value[0] = HttpConfig.card_number_value;
			masterCard_json = HttpRetriever.getData(memberinfo_post_data_name, memberinfo_post_data_value, HttpConfig.URL+HttpConfig.CardCustomerInfo).getJSONObject(HttpConfig.CardCustomerInfo+HttpConfig.Result);
		} catch(JSONException e){
			return null;
		}
		
		return masterCard_json;
	}

	public static JSONObject MasterCardbalance() {
		try {
			cardbalance_json_post_data_value[0] = HttpConfig.card_number_value;
			masterCardBalance = HttpRetriever.getData(cardbalance_json_post_data_name, cardbalance_json_post_data_value, HttpConfig.URL+HttpConfig.Card_Balance).getJSONObject(HttpConfig.Card_Balance+HttpConfig.Result);
		} catch(JSONException e){
			return null;
		}
		
		return masterCardBalance;
	}
	
	public static JSONObject T2TSummary() {
		try {
			T2TSummary_post_data_value[0] = HttpConfig.card_number_value;
			T2TSummary_json = HttpRetriever.getData(T2TSummary_post_data_name, T2TSummary_post_data_value, HttpConfig.URL+HttpConfig.T2TSummary).getJSONObject(HttpConfig.T2TSummary+HttpConfig.Result);
		} catch(JSONException e) {
			return null;
		}
		
		return T2TSummary_json;
	}
}
