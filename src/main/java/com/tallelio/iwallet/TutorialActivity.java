/*
 * Shows a three-page image tutorial with a circle page indicator. If the stored showTutorial flag
 * is false and the screen was not opened from settings, it starts ActionbarTabListener and
 * finishes instead. Tapping the image on the last page stores showTutorial as false, opens Login
 * unless the screen was launched from settings, and closes the tutorial.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.simple.util.SimpleStorage;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends Activity{
	
	Activity mActivity;
	
	ViewPager myPager;
	/**
	 * True when the caller passes the fromSettings extra. The tutorial is then shown whatever the
	 * stored flag says, and closing it starts no new screen.
	 */
	boolean fromSettings = false;
      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		mActivity = this;
		
		fromSettings = this.getIntent().getBooleanExtra("fromSettings", false);
		
		// Defaults to true, so the tutorial keeps showing until the last page has been tapped
		// once.
		boolean showTut = SimpleStorage.getBoolean("showTutorial", true, mActivity);
		
		if(!showTut && !fromSettings){
			Intent intent = new Intent(mActivity,ActionbarTabListener.class);
			startActivity(intent);
			mActivity.finish();
		}
      
		DetailImageAdapter adapter = new DetailImageAdapter(); 
		myPager = (ViewPager) findViewById (R.id.detailImagePager);
      
		myPager.setAdapter (adapter);
		
		CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator); 
		mIndicator .setViewPager(myPager);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tutorial, menu);
		return true;
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().hide();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		    switch(item.getItemId()){
		    case android.R.id.home:
		    	finish();
		    	break;
		    default:
		    	rtn = super.onOptionsItemSelected(item);
		    }
		    
		return rtn;
	}
     
	private class DetailImageAdapter extends PagerAdapter {
        
		public DetailImageAdapter() 
		{
     	} 

		@Override 
		public int getCount () 
		{
			// Fixed page count; it must match the three position cases in instantiateItem.
			return 3; 
		} 

		@Override 
		public boolean isViewFromObject (View view, Object object) 
		{
			return view==((View)object); 
		} 

		@Override 
		public Object instantiateItem (View collection, int position) 
		{ 
			View v = null;
    	    LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    // Each page gets its own inflated view. The view is added to the pager and returned as
    	    // the key that isViewFromObject compares against.
    	    v = inflater.inflate(R.layout.tutorial_image, null);
    	    
    	    ImageView image = (ImageView)v.findViewById(R.id.image);
    	    TextView textview = (TextView)v.findViewById(R.id.textview);
    	    
			if(position==0){
				image.setImageDrawable(getResources().getDrawable(R.drawable.tut1));
			}else if(position==1){
				image.setImageDrawable(getResources().getDrawable(R.drawable.tut2));
			}else if(position==2){
				// Only the last page shows the tap hint and gets a click handler.
				textview.setText(mActivity.getString(R.string.tap_to_close));
				textview.setVisibility(View.VISIBLE);
				image.setImageDrawable(getResources().getDrawable(R.drawable.tut3));
				image.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// Persisting false here is what makes onCreate skip the tutorial on later
						// launches that are not from settings.
						SimpleStorage.put("showTutorial", false, mActivity);
						
						if(!fromSettings){
							Intent intent = new Intent(mActivity,Login.class);
							startActivity(intent);
						}
						
						mActivity.finish();
					}
					
				});
			}
			((ViewPager)collection).addView (v, 0); 
			return v; 
		} 

		@Override 
		public void destroyItem (View container, int position, Object object) 
		{
			// Removes the same view that instantiateItem added for this position.
			View view = (View)object;
			((ViewPager)container).removeView (view); 
		} 

		@Override 
		public Parcelable saveState () 
		{ 
			// Returns no adapter state, so pages are rebuilt from their position alone.
			return null; 
		}
		} 
	}
