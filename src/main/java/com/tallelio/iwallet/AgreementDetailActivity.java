/*
 * Shows one agreement that the caller placed in the static field before starting this screen: its
 * image, texts, date range and one row per card balance, then fetches the agreement's products in
 * the background. A loading dialog covers the screen while GetAgreementProductTask posts name,
 * code and platform to the product service and parses the JSON reply into AgreementProduct objects
 * with their photos and points. On the UI thread the task then fills the product list. Tapping a
 * product hands this agreement and that product to AgreementProductDetailActivity through its
 * static fields and starts it.
 */
package com.tallelio.iwallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.ibrand.HttpConfig;
import com.http.ibrand.HttpRetriever;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.simple.util.SimpleDialog;
import com.simple.util.SimpleString;
import com.tallelio.object.Agreement;
import com.tallelio.object.AgreementProduct;
import com.tallelio.object.AgreementProduct.Photo;
import com.tallelio.object.AgreementProduct.Point;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One agreement: its picture, description, partners, dates, the user's cards and points in it,
 * and its products. The agreement comes through the static field, set by the row that opens it.
 */
public class AgreementDetailActivity extends Activity {

	/**
	 * Must be set before this activity starts; onCreate dereferences it with no check.
	 */
	public static Agreement agreement;
	Activity mActivity;
	SimpleDialog dialog;
	LinearLayout productPlaceHolder;
	TextView no_product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_detail);
		mActivity = this;

		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The image path is appended to the configured domain; the shared loader gets a default
		// configuration only if nothing has initialised it yet.
		imageLoader.displayImage(HttpConfig.Domain + agreement.imageUrl, (ImageView) findViewById(R.id.agreement_image));

		((TextView) findViewById(R.id.agreement_title)).setText(agreement.getName());
		((TextView) findViewById(R.id.agreement_desc)).setText(agreement.getDesc());
		((TextView) findViewById(R.id.agreement_psPartner)).setText(" " + agreement.getPsPartnerName());
		((TextView) findViewById(R.id.agreement_target)).setText(" " + agreement.getPtPartnerName());
		((TextView) findViewById(R.id.agreement_date)).setText(" " + agreement.startDate + " " + getString(R.string.to) + " " + agreement.endDate);

		// One row for each of the user's cards and points in the agreement.
		LinearLayout cardPlaceHolder = (LinearLayout) findViewById(R.id.cardPlaceHolder);
		for (int i = 0; i < agreement.cards.size(); i++) {
			// Card rows reuse the same row layout as products: card and point names as the name,
			// balance with thousands separators as the value.
			View v = getLayoutInflater().inflate(R.layout.card_detail_item, null);
			((TextView) v.findViewById(R.id.name)).setText(agreement.cards.get(i).getCardName() + " " + agreement.cards.get(i).getLpName());
			((TextView) v.findViewById(R.id.value)).setText(SimpleString.commaFormat(agreement.cards.get(i).balance + ""));
			cardPlaceHolder.addView(v);
		}

		productPlaceHolder = (LinearLayout) findViewById(R.id.productPlaceHolder);
		no_product = (TextView) findViewById(R.id.no_product);
		dialog = new SimpleDialog(this);
		// The dialog is dismissed first thing in onPostExecute, on success and on failure alike.
		dialog.showLoading("", getString(R.string.loading), true, SimpleDialog.FINISH);
		// The arguments are positional and must match the names name, code and platform in
		// doInBackground.
		new GetAgreementProductTask().execute(HttpConfig.login_name_value, agreement.code, HttpConfig.platform_value);
	}

	/**
	 * Runs the product request on a worker thread and builds the product rows on the UI thread.
	 */
	public class GetAgreementProductTask extends AsyncTask<String, Void, ArrayList<AgreementProduct>> {
		/**
		 * Written in doInBackground and read in onPostExecute, which runs only after
		 * doInBackground has returned.
		 */
		boolean network_error = false;

		@Override
		protected ArrayList<AgreementProduct> doInBackground(String... params) {
			String[] postDataName = { "name", "code", "platform" };
			ArrayList<AgreementProduct> productList = new ArrayList<AgreementProduct>();
			try {
				// The array sits under a key made of the service name plus the result suffix.
				JSONArray products = HttpRetriever.getData(postDataName, params,
						HttpConfig.URL + HttpConfig.BilateralAgreementProductService)
						.getJSONObject(HttpConfig.BilateralAgreementProductService + HttpConfig.Result)
						.getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					JSONObject p = products.getJSONObject(i);
					ArrayList<Photo> photos = new ArrayList<Photo>();
					JSONArray photoArray = p.getJSONArray("photos");
					for (int j = 0; j < photoArray.length(); j++)
						photos.add(new Photo(photoArray.getJSONObject(j).getString("photoId"), photoArray.getJSONObject(j).getString("imageUrl")));
					ArrayList<Point> points = new ArrayList<Point>();
					JSONArray pointArray = p.getJSONArray("points");
					for (int j = 0; j < pointArray.length(); j++)
						points.add(new Point(pointArray.getJSONObject(j).getString("cardId"), pointArray.getJSONObject(j).getString("lpId"), pointArray.getJSONObject(j).getString("value")));
					// Every field is read with getString, so a missing key throws and goes down
					// the network-error path. Products parsed before it are still returned but
					// never shown, because onPostExecute returns early.
					productList.add(new AgreementProduct(p.getString("partnerId"), p.getString("psId"),
							p.getString("name"), p.getString("name_zh"), p.getString("name_en"), p.getString("code"),
							p.getString("desc"), p.getString("desc_zh"), p.getString("desc_en"),
							p.getString("price"), p.getString("currency"), photos, points));
				}
			} catch (Exception e) {
				network_error = true;
				setLog.Log("GetAgreementProductTask", e.toString(), mActivity);
			}
			return productList;
		}

		@Override
		protected void onPostExecute(ArrayList<AgreementProduct> productList) {
			dialog.dismissLoading();
			if (network_error) {
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				return;
			}
			// The "no product" text shows only for an empty successful reply; on failure it is
			// left as the layout set it.
			no_product.setVisibility(productList.size() == 0 ? View.VISIBLE : View.GONE);
			// Clears any rows already present so results are not added twice.
			productPlaceHolder.removeAllViews();
			for (final AgreementProduct product : productList) {
				View v = getLayoutInflater().inflate(R.layout.card_detail_item, null);
				((TextView) v.findViewById(R.id.name)).setText(product.getName());
				((TextView) v.findViewById(R.id.value)).setText(product.currency + " " + SimpleString.toMoneyFormat(product.price));
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The detail screen reads its data from these static fields, so both must
						// be set before it starts.
						AgreementProductDetailActivity.agreement = agreement;
						AgreementProductDetailActivity.agreementProduct = product;
						startActivity(new Intent(mActivity, AgreementProductDetailActivity.class));
					}
				});
				productPlaceHolder.addView(v);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar bar = getActionBar();
		// The title comes from the launching intent's "name" extra, not from the agreement.
		bar.setTitle(getIntent().getStringExtra("name"));
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button just finishes, returning to the screen below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
