/*
 * Builds a form from parallel name and value arrays and posts it through HttpService.HttpPost. It
 * returns the parsed JSON, or null if any step throws.
 */
package com.http.ibrand;

import com.tallelio.iwallet.setLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpRetriever 
{   
    public static JSONObject getData(String[] post_data_name,String[] post_data_value,String URL)  {
    	
    	JSONObject jsonObject = null;    	
    	try {
    		List<NameValuePair> httpparams = new ArrayList<NameValuePair>(); 
    		// Indexes both arrays by name length, so a shorter value array throws
    		// ArrayIndexOutOfBoundsException, which is caught, and the method returns null. Names
    		// {"name","password"} with values {"a",null} send only name=a.
    		for(int i = 0;i < post_data_name.length;i++){		
    			if (post_data_value[i] != null){
    				System.out.println(post_data_name[i]);
    				httpparams.add(new BasicNameValuePair(post_data_name[i],post_data_value[i]));		    										
    			}		
    		}        	
			jsonObject = HttpService.HttpPost(URL, httpparams);
			// only parameter names are logged; values may hold credentials
			setLog.Log("HttpRetriever<getData>", Arrays.toString(post_data_name), null); 
		} catch (Exception e) {
			e.printStackTrace();
			setLog.Log("HttpRetriever<getData><catch>", e.toString(), null);
		}
    	return jsonObject;
    }
}
