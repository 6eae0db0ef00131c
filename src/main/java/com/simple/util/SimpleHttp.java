/*
 * Asks the system connectivity service for the active network and reports whether one exists and
 * is connected.
 */
package com.simple.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SimpleHttp {
	
	/**
	 * Whether a network is connected now.
	 */
	public static boolean isInternetAvailable(Context context){
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// A null info means there is no active network at all, so it counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
