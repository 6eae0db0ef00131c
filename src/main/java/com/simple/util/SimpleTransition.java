/*
 * Starts activities with a chosen set of intent flags and transition animations, optionally
 * finishing the current activity. Most overloads fill in a fresh Intent or skip the animation and
 * pass on to clearAllAndStartActivity, startActivity or changeActivity, which set the target class
 * and start it. The context must be an Activity wherever a method calls finish or
 * overridePendingTransition, since it is cast without a check. overridePendingTransition only
 * affects the transition that was just started or finished, so animation is called after
 * startActivity and finish.
 */
package com.simple.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallelio.iwallet.R;

public class SimpleTransition {
	
	/*
	 * 1. definition
	 */
	
	public static final int ANIM_NONE = 100;
	/**
	 * Only these four codes pick an animation; ANIM_NONE, or any other value, falls to the
	 * no-animation branch.
	 */
	public static final int ANIM_FADE = 1;
	public static final int ANIM_SLIDE = 2;
	public static final int ANIM_FADE_REVERSE = 3;
	public static final int ANIM_SLIDE_REVERSE = 4;
	
	
	/*
	 * 2. clear all and start activity
	 */
	
	// without animation
	public static void clearAllAndStartActivity(Context my_context, Class<?> target_class, Intent intent){
		
		// setClass replaces any component already in the intent, and the caller's intent object is
		// changed in place, so the flags added below stay on it if it is reused.
		intent.setClass(my_context, target_class);
		
		// CLEAR_TASK only takes effect together with NEW_TASK; together they empty the task, so
		// the target becomes its only activity and Back does not return to earlier screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The new activity is started before this one is finished.
		my_context.startActivity(intent);
		
		((Activity)my_context).finish();
		
	}
	
	// with animation
	public static void clearAllAndStartActivity(Context my_context, Class<?> target_class, Intent intent, int animation){
		
		intent.setClass(my_context, target_class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		my_context.startActivity(intent);
		
		((Activity)my_context).finish();
		
		// Called after finish, so the chosen animation replaces the default one for this switch.
		animation(animation, my_context);
		
	}
	
	// without intent
	public static void clearAllAndStartActivity(Context my_context, Class<?> target_class, int animation){
		// A fresh Intent carries no extras, only the target class and flags.
		clearAllAndStartActivity(my_context, target_class, new Intent(), animation);
	}
	
	// without intent and animation
	public static void clearAllAndStartActivity(Context my_context, Class<?> target_class){
		clearAllAndStartActivity(my_context, target_class, new Intent());
	}
	
	
	
	
	
	/*
	 * 3. clear all and go to activity
	 */
	
	// with intent, with no animation
	public static void clearAllAndGoTo(Context my_context, Class<?> target_class, Intent intent ){
		
		// NO_ANIMATION, together with overridePendingTransition(0, 0) after the start, removes
		// both the opening and the closing animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		clearAllAndStartActivity(my_context, target_class, intent);
		
		((Activity)my_context).overridePendingTransition(0, 0);
		
	}
	
	// with intent, with animation
	public static void clearAllAndGoTo(Context my_context, Class<?> target_class, Intent intent, int animation ){
		
		// The intent keeps its own flags here, and the chosen animation is set after the start and
		// finish done inside clearAllAndStartActivity.
		clearAllAndStartActivity(my_context, target_class, intent);
		
		animation(animation, my_context);
		
	}
	
	// without intent, with no animation
	public static void clearAllAndGoTo(Context my_context, Class<?> target_class){
		
		Intent intent = new Intent();
		// Same as the intent overload above, with an empty intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		clearAllAndStartActivity(my_context, target_class, intent);
		
		((Activity)my_context).overridePendingTransition(0, 0);
		
	}
	
	
	
	
	
	/*
	 * 4. start activity
	 */
	
	// with intent, with no animation
	public static void goTo(Context my_context, Class<?> target_class, Intent intent){
		
		// goTo does not finish the current activity, so it stays on the back stack and Back
		// returns to it.
		intent.setClass(my_context, target_class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		my_context.startActivity(intent);
		
	}
	
	// without intent, and without animation
	public static void goTo(Context my_context, Class<?> target_class){
		Intent intent = new Intent();
		intent.setClass(my_context, target_class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		my_context.startActivity(intent);
	}
	
	
	public static void startActivity(Context my_context, Class<?> target_class, Intent intent){
		// No flags are added, so the default transition plays unless the caller sets an animation.
		intent.setClass(my_context, target_class);
		my_context.startActivity(intent);
	}
	
	public static void startActivity(Context my_context, Class<?> target_class, Intent intent, int animation){
		startActivity(my_context, target_class, intent);
		// The animation is set right after the start, so it applies to this transition.
		animation(animation, my_context);
	}
	
	public static void startActivity(Context my_context, Class<?> target_class){
		startActivity(my_context, target_class, new Intent());
	}
	
	
	
	/*
	 * 5. change activity 
	 */
	
	public static void changeActivity(Context my_context, Class<?> target_class, Intent intent){
		
		intent.setClass(my_context, target_class);
		// setFlags replaces every flag already on the intent, unlike the addFlags calls elsewhere,
		// so only NO_ANIMATION remains.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		my_context.startActivity(intent);
		
		// finish this activity
		((Activity)my_context).finish();
		
		// remove transition anim
		((Activity)my_context).overridePendingTransition(0, 0);
		
	}
	
	public static void changeActivity(Context my_context, Class<?> target_class){
		changeActivity(my_context, target_class, new Intent());
	}
	
	
	
	/*
	 * 6. refresh activity 
	 */
	
	public static void refreshActivity(Context my_context){
		
		// Reuses the intent that started this activity, extras included, so the new copy opens
		// with the same data; setFlags drops the intent's earlier flags.
		Intent mIntent = ((Activity)my_context).getIntent();
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		my_context.startActivity(mIntent);
		
		// finish this activity
		((Activity)my_context).finish();
		
		// remove transition anim
		((Activity)my_context).overridePendingTransition(0, 0);
		
	}
	
	
	
	
	
	/*
	 * 7. add animation 
	 */
	
	public static void animation(int animation, Context my_context){
		// The slide reverse swaps the enter and exit animations of its forward pair; a fade looks
		// the same both ways.
		if( animation == ANIM_FADE ){
			((Activity)my_context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if( animation == ANIM_SLIDE ){
			((Activity)my_context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if( animation == ANIM_FADE_REVERSE ){
			((Activity)my_context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if( animation == ANIM_SLIDE_REVERSE ){
			((Activity)my_context).overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
		} else {
			((Activity)my_context).overridePendingTransition(0, 0);
		}
	}

	
	
}
