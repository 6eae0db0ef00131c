/*
 * Shows a product's photos full screen in a pager, starting at the index given by the
 * "imagePosition" extra, or 0 if that key is absent. The photo list arrives through the static
 * photoList field, which the caller must set before starting the activity. onCreate configures the
 * shared ImageLoader and options; DetailImageAdapter then builds one TouchImageView page per photo
 * and loads each image through the loader. AnimateFirstDisplayListener fades an image in the first
 * time it appears.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.http.ibrand.HttpConfig;
import com.tallelio.object.AgreementProduct.Photo;
import com.tallelio.view.TouchImageView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AgreementProductPhotoActivity extends Activity {

	/**
	 * Read by the adapter on every page creation, not only in onCreate, so it must stay populated
	 * while this activity is showing.
	 */
	public static ArrayList<Photo> photoList;
	Activity mActivity;
	ViewPager myPager;

	protected static ImageLoader imageLoader;
	static DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_product_photo);

		mActivity = this;

		Intent i = getIntent();		
		// getExtras must be non-null, so the activity has to be started with at least one extra; a
		// missing key falls back to the first photo.
		int imagePosition = i.getExtras().getInt("imagePosition", 0);
		
		// UniversalImageLoader
		File cacheDir = StorageUtils.getCacheDirectory(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
				.build();

		// Unlike the detail screen, resetViewBeforeLoading clears the view before each load, so a
		// previous image does not show while the new one arrives.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);		

		DetailImageAdapter adapter = new DetailImageAdapter(photoList);

		myPager = (ViewPager) findViewById(R.id.detailImagePager);
		myPager.setAdapter(adapter);
		// Jumps straight to the tapped photo; ViewPager clamps an index past the end to the last
		// page.
		myPager.setCurrentItem(imagePosition);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.agreement_product_photo, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		// Hiding the action bar leaves the whole window to the pager; the up flag set just before
		// only matters if the bar is shown again.
		bar.hide();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * getCount counts photo_list while instantiateItem indexes the static photoList; onCreate
	 * passes that same list, so both stay aligned.
	 */
	private class DetailImageAdapter extends PagerAdapter {
		ArrayList<Photo> photo_list;

		public DetailImageAdapter(ArrayList<Photo> list) {
			photo_list = list;
		}

		@Override
		public int getCount() {
			return photo_list.size();
		}

		@Override
		public Object instantiateItem(View collection, final int position) {

			LayoutInflater inflater = (LayoutInflater) collection
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.full_screen_image, null);
			TouchImageView image = (TouchImageView) view.findViewById(R.id.image);			
	        		
			// Loads Domain plus the photo's relative imageUrl into the TouchImageView and reports
			// completion to animateFirstListener.
			imageLoader.displayImage(HttpConfig.Domain + photoList.get(position).imageUrl, image, options, animateFirstListener);
			
			Log.i("AAAAAAAAAA", HttpConfig.Domain + photoList.get(position).imageUrl);

			( (ViewPager) collection).addView(view, 0);
			// The returned view is the page key that isViewFromObject matches by identity and
			// destroyItem removes.
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			( (ViewPager) container).removeView(view);
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	/**
	 * Fades each URI in once; this static list is separate from the detail screen's list of the
	 * same name, so one image can fade in on both screens.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View imageView,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView iv = (ImageView) imageView;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(iv, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}	


}
