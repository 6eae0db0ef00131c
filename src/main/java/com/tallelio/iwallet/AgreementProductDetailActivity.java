/*
 * Shows one agreement product: its name with code, its currency and formatted price, an optional
 * description, a swipeable photo pager or a single image view, and one row per card of the
 * agreement with the points the product costs on that card. Callers must set the static agreement
 * and agreementProduct fields before starting it, because onCreate reads them directly. onCreate
 * configures the shared ImageLoader and options that ImageAdapter uses to fill each page. A
 * finished load resizes the pager container through MySimpleImageLoadingListener, and tapping a
 * page hands the photo list and its index to AgreementProductPhotoActivity.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.tallelio.object.Agreement;
import com.tallelio.object.AgreementProduct;
import com.tallelio.object.AgreementProduct.Photo;
import com.tallelio.view.PredicateLayout;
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
import com.simple.util.SimpleScreen;
import com.simple.util.SimpleString;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AgreementProductDetailActivity extends Activity {
	
	/**
	 * Set by the launching code; onCreate dereferences both without a null check, and
	 * agreement.cards drives the points rows.
	 */
	public static Agreement agreement;
	public static AgreementProduct agreementProduct;
	ViewPager myPager;
	LinearLayout imagePagerContainer;
	
	TextView product_name;
	TextView product_price;
	TextView product_desc;
	ImageView product_image;
	
	LinearLayout pointsPlaceHolder;
	LinearLayout product_desc_container;

	/**
	 * Kept static so the static AnimateFirstDisplayListener and the other listeners can reach a
	 * Context and the screen width; it is reassigned on every onCreate.
	 */
	static Activity mActivity;
	/**
	 * Both imageLoader and options are read by ImageAdapter.instantiateItem, so they must be set
	 * in onCreate before the adapter is attached below.
	 */
	protected static ImageLoader imageLoader;
	static DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_product_detail);
		
		mActivity = this;
		
		// UniversalImageLoader
		File cacheDir = StorageUtils.getCacheDirectory(this);
		// Caches decoded bitmaps in a 2 MB LRU memory cache and stores files under the app cache
		// directory; LIFO ordering starts the most recently requested image first, so the page
		// just swiped to loads ahead of older requests.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(Thread.NORM_PRIORITY-2)
			.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024)
			.memoryCacheSizePercentage(13)
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheSize(50 * 1024 * 1024)
			.discCacheFileCount(100)
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.enableLogging().build();

		// EXACTLY_STRETCHED decodes each image scaled to the exact size of its target view,
		// upscaling if needed; results are kept in both the memory cache and the disc cache.
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) 
			.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);		
		
		product_name = (TextView) findViewById(R.id.product_name);
		product_price = (TextView) findViewById(R.id.product_price);
		product_desc = (TextView) findViewById(R.id.product_desc);
		product_image = (ImageView) findViewById(R.id.product_image);
		
		pointsPlaceHolder = (LinearLayout) findViewById(R.id.pointsPlaceHolder);
		product_desc_container = (LinearLayout) findViewById(R.id.product_desc_container);
		
		
		// For name "Mug" and code "A12" the title reads "Mug (A12)"; the price line is the
		// currency, a space, then the price passed through SimpleString.toMoneyFormat.
		product_name.setText( agreementProduct.getName() + " (" + agreementProduct.code + ")");
		product_price.setText( agreementProduct.currency + " " + SimpleString.toMoneyFormat( agreementProduct.price ));
		product_desc.setText(agreementProduct.getDesc());
		
		// Hides the description container when the text is null, empty or whitespace only, such as
		// "   ".
		if(agreementProduct.getDesc() == null || agreementProduct.getDesc().trim().equals("")) {
			product_desc_container.setVisibility(View.GONE);
		}
		
		imagePagerContainer = (LinearLayout) findViewById(R.id.imagePagerContainer);
		// With at least one photo the pager replaces the single product_image; with a null or
		// empty list the else branch shows product_image instead.
		if(agreementProduct.photos != null && agreementProduct.photos.size() >= 1) {			
			
			ViewGroup.LayoutParams params = imagePagerContainer.getLayoutParams();
			// Starts the pager at half the screen height, e.g. 640 px on a 1280 px tall screen;
			// MySimpleImageLoadingListener later overwrites this height when a photo loads.
			params.height = SimpleScreen.height(this)/2;
			
			ImageAdapter adapter = new ImageAdapter(agreementProduct.photos);
			
			myPager = (ViewPager) findViewById(R.id.imagePager);		
			myPager.setAdapter(adapter);
			myPager.setCurrentItem(0);
			myPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Asks the parent, such as an enclosing scroll container, not to intercept
					// this gesture so horizontal swipes reach the pager; returning false still
					// lets the pager handle the event itself.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});	
			
			myPager.setOnPageChangeListener(new OnPageChangeListener() {
	            @Override
	            public void onPageSelected(int position) {
	                
	            }
	            public void onPageScrolled(int arg0, float arg1, int arg2) {
	            	// Renews the disallow-intercept request on every scroll frame, keeping the
	            	// parent out while a page is moving.
	            	myPager.getParent().requestDisallowInterceptTouchEvent(true);
	            }
	            public void onPageScrollStateChanged(int arg0) {
	                
	            }
	        });
			
			LinePageIndicator mIndicator = (LinePageIndicator)findViewById(R.id.indicator);
			mIndicator.setViewPager(myPager);		
			mIndicator.setStrokeWidth(6.0f);
			mIndicator.setLineWidth(30.0f);
			mIndicator.setSelectedColor(0xff333333);
			// A single photo needs no position indicator, so it is hidden; with two or more photos
			// the indicator draws one 30 px line per page, 6 px thick, with the current one in
			// dark gray.
			if(agreementProduct.photos.size() == 1)
				mIndicator.setVisibility(View.GONE);			
			
			imagePagerContainer.setVisibility(View.VISIBLE);
			product_image.setVisibility(View.GONE);
			
		}
		else { 
			imagePagerContainer.setVisibility(View.GONE);
			product_image.setVisibility(View.VISIBLE);
		}
		
		
		LinearLayout pointsPlaceHolder = (LinearLayout)findViewById(R.id.pointsPlaceHolder);
		// Builds one row per card in agreement.cards; getPointById looks up this product's point
		// requirement for the card's cardId and lpId pair.
		for(int i=0; i<agreement.cards.size(); i++) 
		{
			PredicateLayout row = (PredicateLayout)getLayoutInflater().inflate(R.layout.agreement_product_detail_point_item, null);
			
			TextView pname = (TextView) row.findViewById(R.id.point_name);
			TextView point = (TextView) row.findViewById(R.id.point);
			
			pname.setText( agreement.cards.get(i).getCardName() + " " + agreement.cards.get(i).getLpName() + " ");
			point.setText( SimpleString.commaFormat( agreementProduct.getPointById(agreement.cards.get(i).cardId, agreement.cards.get(i).lpId).value + "" ));
			
			// The requirement is stored as text and parsed as a double, so it must be numeric; a
			// balance of 500 against "300" colors the number green, while against "800" it is red.
			if ( agreement.cards.get(i).balance >= Double.parseDouble(agreementProduct.getPointById(agreement.cards.get(i).cardId, agreement.cards.get(i).lpId).value)) {
				point.setTextColor( Color.parseColor("#008800") );
			} else {
				point.setTextColor( Color.parseColor("#ff0000") );
			}
			
			pointsPlaceHolder.addView(row);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.agreement_product_detail, menu);
		return true;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    ActionBar bar = getActionBar();
	    bar.setTitle(R.string.title_activity_agreement_product_detail);
	    bar.setDisplayHomeAsUpEnabled(true);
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
	 * Pages over the product photos; each page is a freshly inflated image_view whose ImageView
	 * the shared imageLoader fills asynchronously.
	 */
	private class ImageAdapter extends PagerAdapter {
		ArrayList<Photo> photo_list;
		
		public ImageAdapter(ArrayList<Photo> list) {
			photo_list = list;
		}
		
		@Override
		public int getCount() {
			return photo_list.size();
		}

		@Override
		public Object instantiateItem(View collection, final int position) {
			
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			View view = inflater.inflate(R.layout.image_view, null);
			final ImageView image = (ImageView) view.findViewById(R.id.image);		
			
			// The URL is HttpConfig.Domain followed by the photo's relative imageUrl; completion
			// goes to MySimpleImageLoadingListener, which resizes the pager container.
			imageLoader.displayImage(HttpConfig.Domain + photo_list.get(position).imageUrl, image, options, new MySimpleImageLoadingListener());
			
			// The listener captures the page index so the full screen viewer opens on the same
			// photo.
			image.setOnClickListener( new ImageOnClickListener( agreementProduct.photos, position ));
			
			((ViewPager) collection).addView(view,0);
			// The inflated view itself is the page key, which isViewFromObject matches by identity
			// and destroyItem removes.
			return view;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state to restore; pages are rebuilt from
			// photo_list.
			return null;
		}
	}
	
	/**
	 * Passes the photo list through the static AgreementProductPhotoActivity.photoList and the
	 * index through the "imagePosition" extra, which that activity reads in onCreate; the static
	 * field is set before startActivity, as that activity requires.
	 */
	public class ImageOnClickListener implements OnClickListener {
		ArrayList<Photo> photoList;
		int position;
		
		public ImageOnClickListener( ArrayList<Photo> photoList, int position) {
			this.photoList = photoList;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			AgreementProductPhotoActivity.photoList = photoList;  
			Intent i = new Intent();    
			i.putExtra("imagePosition", position);
			i.setClass(mActivity, AgreementProductPhotoActivity.class);
			startActivity(i);			
		}
		
	}
	
	
	/**
	 * Fades an image in only the first time its URI completes in this process; the static
	 * synchronized list is shared by every instance and by the threads that report completions.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView iv = (ImageView) imageView;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(iv, 500);
					displayedImages.add(imageUri);
					
					double r = (double)loadedImage.getWidth() / (double)(SimpleScreen.width(mActivity) - 20);
					double h = (double)loadedImage.getHeight()/r + 100;
				}
			}
		}
	}	
	
	/**
	 * Every completed load rewrites the container height, so with several photos the height
	 * follows whichever image finished loading last.
	 */
	private class MySimpleImageLoadingListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			Log.i("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "here");
			// scale the pager height so the image fills the screen width minus a margin
			double r = (double)loadedImage.getWidth() / (double)(SimpleScreen.width(mActivity) - 20);
			// For an 800 x 600 image on a 720 px wide screen, r = 800 / 700 ≈ 1.143 and h = 600 /
			// 1.143 = 525 px.
			int h = (int)((double)loadedImage.getHeight()/r);
		
			ViewGroup.LayoutParams params = imagePagerContainer.getLayoutParams();
			params.height = h;
		}
	}
	
}
