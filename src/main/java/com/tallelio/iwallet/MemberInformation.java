/*
 * Shows two card images, each scaled to the full screen width. Tapping the first shows a toast.
 * Tapping the second opens MemberDetails with that card's drawable URI and finishes this screen.
 * dCard() and mCard() share the bmp, matrix, size and scale fields, so whichever runs last leaves
 * its values there. width must be read from the display before either is called.
 */
package com.tallelio.iwallet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MemberInformation extends Activity {
    // Bitmap resize 
	private ImageView mCard,dCard;
	private TextView dCardText,mCardText;
	Bitmap bmp; 

	Matrix matrix;
	int image_width, image_height;  
	Bitmap newbmp;
	float scaleWidth,scaleHeight;  
	int width=0;
	JSONObject memberinfo_json = null;
	JSONObject cardbalance = null;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_information);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        dCard();
        mCard();

    	dCardText = (TextView) findViewById(R.id.Label_Topup_CardNum);
    	mCardText = (TextView) findViewById(R.id.TextView2);


        
        dCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(MemberInformation.this, "Credit card", Toast.LENGTH_LONG).show();
			}
		 });
        
        // iBrand MemberCard
  
        mCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent login_intent = new Intent(MemberInformation.this, MemberDetails.class);
				// Uses the image loader's drawable scheme so MemberDetails can load this resource
				// through the same loader it uses for URLs.
				login_intent.putExtra("imageUrl", "drawable://" + R.drawable.cardlayout_2a);
				startActivity(login_intent);
				// Finishing removes this screen from the back stack, so leaving the details screen
				// does not return here.
				finish();
			}
		 });
		    	

    }
    
    
	public void dCard(){
		
		dCard = (ImageView) findViewById(R.id.imageView1);
		dCard.buildDrawingCache();
		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cardlayout_1a);
		dCard.setImageBitmap(bmp);
		//get image's width & height
		image_width=bmp.getWidth();
		image_height=bmp.getHeight();
		// scale width & height
		scaleWidth=(float) (width*1.0/(image_width*1.0));
		scaleHeight=(float) (width*1.0/(image_width*1.0));
		// Matrix
		matrix=new Matrix();
		// resize image
		matrix.postScale(scaleWidth, scaleHeight);
		// The decoded bitmap is shown first, then replaced by this scaled copy, which is filtered
		// because the last argument is true.
		newbmp=Bitmap.createBitmap(bmp,0,0,image_width,image_height,matrix,true);
		// set image
		dCard.setImageBitmap(newbmp);
		
	}
	public void mCard(){
		
		mCard = (ImageView) findViewById(R.id.imageView2);
		mCard.buildDrawingCache();
		bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cardlayout_2a);
		mCard.setImageBitmap(bmp);
		//get image's width & height
		image_width=bmp.getWidth();
		image_height=bmp.getHeight();
		// scale width & height
		scaleWidth=(float) (width*1.0/(image_width*1.0));
		scaleHeight=(float) (width*1.0/(image_width*1.0));
		// Matrix
		matrix=new Matrix();
		// resize image
		matrix.postScale(scaleWidth, scaleHeight);
		newbmp=Bitmap.createBitmap(bmp,0,0,image_width,image_height,matrix,true);
		// set image
		mCard.setImageBitmap(newbmp);
		
	}
}
