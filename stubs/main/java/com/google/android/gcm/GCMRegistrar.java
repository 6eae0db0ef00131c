package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google's push registration, which can't be had here. register() gives the
 * device a local token at once; the token lives in the app's preferences until unregister().
 */
public final class GCMRegistrar {
	
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String REGISTRATION_ID = "regId";
	
	public static void checkDevice(Context context){
	}
	
	public static void checkManifest(Context context){
	}
	
	/**
	 * The token, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context){
		return preferences(context).getString(REGISTRATION_ID, "");
	}
	
	public static void register(Context context, String... senderIds){
		String token = "local-" + context.getPackageName() + "-" + Long.toHexString(System.nanoTime());
		preferences(context).edit().putString(REGISTRATION_ID, token).commit();
	}
	
	public static boolean isRegisteredOnServer(Context context){
		return false;
	}
	
	public static void unregister(Context context){
		preferences(context).edit().remove(REGISTRATION_ID).commit();
	}
	
	private static SharedPreferences preferences(Context context){
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
