/*
 * Reads sizes from the context's display metrics: the full width and height in pixels, and a
 * conversion from dip to pixels.
 */
package com.simple.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size helpers, in pixels.
 */
public class SimpleScreen {
	
	public static int width(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int height(Context context){
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static int dip2px(Context context, float dip){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3 dip
		// at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dip * metrics.density + 0.5f);
	}
}
