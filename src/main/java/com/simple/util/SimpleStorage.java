/*
 * Saves and reads single named values (string, int, float or boolean) in the default shared
 * preferences for the given context, so every method here works on the same store. Each write
 * opens an editor, makes one change and commits it before returning.
 */
package com.simple.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SimpleStorage {
	
	/*
	 * 1. put
	 */
	
	public static void put(String name, String value, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes to storage synchronously, so a read made right after this call sees the
		// new value.
		prefs.edit().putString(name, value).commit();
	}
	
	public static void put(String name, int value, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(name, value).commit();
	}
	
	public static void put(String name, float value, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putFloat(name, value).commit();
	}
	
	public static void put(String name, boolean value, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(name, value).commit();
	}
	
	
	
	
	/*
	 * 2. get
	 */
	
	public static String get(String name, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A name that was never stored reads back as an empty string, so callers can't tell it
		// from a stored empty value.
		return preferences.getString(name, "");
	}
	
	public static int getInt(String name, int defaultValue, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// If this name holds a value of another type, for example a string, getInt throws a
		// ClassCastException instead of returning the default.
		return preferences.getInt(name, defaultValue);
	}
	
	public static float getFloat(String name, float defaultValue, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getFloat(name, defaultValue);
	}
	
	public static boolean getBoolean(String name, boolean defaultValue, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(name, defaultValue);
	}
	
	
	
	
	/*
	 * 3. remove
	 */
	
	public static void remove(String name, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Removing a name that was never stored leaves the store unchanged.
		prefs.edit().remove(name).commit();
	}
	

}
