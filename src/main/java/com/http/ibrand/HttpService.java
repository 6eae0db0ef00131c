/*
 * Posts a UTF-8 URL-encoded form with the header from HttpConfig, reads the entire response body,
 * and parses it as one JSON object. The class extends Service only to hold the static HttpPost,
 * and any attempt to bind to it throws. Network, read and parse failures propagate to the caller.
 * HttpRetriever.getData catches those failures and turns them into a null result.
 */
package com.http.ibrand;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tallelio.iwallet.setLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

    public static JSONObject HttpPost(String strURL,List<NameValuePair> params) 
    		throws ClientProtocolException, IOException, JSONException { 
        StringBuilder builder = new StringBuilder();       
        DefaultHttpClient httpclient = new DefaultHttpClient();    
        HttpPost httppost = new HttpPost(strURL);
        httppost.setHeader(HttpConfig.Key_name,HttpConfig.Key_value);
    	// UTF-8 makes non-ASCII values percent-encoded as UTF-8 bytes.
    	httppost.setEntity(new UrlEncodedFormEntity(params,"UTF-8")); 
    	setLog.Log("HttpService<HttpPost>", strURL, null); 
        HttpResponse response = httpclient.execute(httppost);
        
        // No charset is given, so the body is decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));        
        String line = reader.readLine();       
        // readLine strips line terminators, so a multi-line body is joined into one string. This
        // is harmless for JSON, whose strings cannot hold raw newlines.
        while (line != null) {
            builder.append(line);                
            line = reader.readLine();
        }
        setLog.Log("HttpService<HttpPost><JSON>", builder.toString(), null);         
        // Throws JSONException if the body is empty or is not a JSON object, such as a top-level
        // array.
        JSONObject jsonObject = new JSONObject(builder.toString());
        // Releases the client's connections after the body has been fully consumed.
        httpclient.getConnectionManager().shutdown();
        return jsonObject;       
    }
}
