/*
 * Robolectric tests follow a member card from the main screen's cards tab into its detail screen,
 * its point records, exchanges to an iPoint voucher or to another partner's points, and an
 * agreement's products and photos. Each test checks both the texts on screen and the test server's
 * Wallet afterwards, such as balances, records and vouchers, so an exchange is checked end to end.
 * openCard is the shared way in: it signs in, clicks a row and waits until the detail is loaded.
 * card looks up the server's own MemberCard by id, so a test can change it before a screen reads
 * it or check it after an exchange. Two static helpers build the multi-touch gesture used on the
 * photo viewer.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelio.server.Wallet;
import com.tallelio.view.PredicateLayout;
import com.tallelio.view.TouchImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MemberCardTest extends AppTestCase {

	/** The main screen's cards tab, then the card detail of the row at this position. */
	CardDetail openCard(int position) {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		rows(page(main, 0).findViewById(R.id.listView), 4).getChildAt(position).performClick();
		CardDetail detail = follow(main, CardDetail.class);
		// A member number on screen marks the detail as loaded, since the screen fills it in after
		// it starts.
		waitUntil(() -> text(detail, R.id.member_num).length() > 0);
		return detail;
	}

	/**
	 * Scans the demo user's member cards for the one whose type JSON has this cardId; optInt gives
	 * 0 when the key is absent, and the method returns null when nothing matches.
	 */
	Wallet.MemberCard card(int cardId) {
		for (Wallet.MemberCard card : server.wallet.user(DEMO).memberCards)
			if (card.type.optInt("cardId") == cardId)
				return card;
		return null;
	}

	@Test
	public void theCardDetailShowsTheMemberItsPointsAndItsAgreements() {
		// Row 3 is the Lotus card, card id 21 with partner id 2.
		CardDetail detail = openCard(3);
		assertEquals("LR000001", text(detail, R.id.member_num));
		assertEquals("8800210000000001", text(detail, R.id.card_num));
		assertEquals("Chan Tai Man", text(detail, R.id.member_name));
		assertEquals("66123456", text(detail, R.id.member_mobile));
		assertEquals("2026-01-05", text(detail, R.id.member_registration_date));
		assertEquals(Arrays.asList("Lotus points", "5,000", "Dining points", "800"), shownTexts(detail.findViewById(R.id.loyaltyPointsPlaceHolder)));
		assertEquals(Arrays.asList("Fly and stay", "Tea and dine"), shownTexts(detail.findViewById(R.id.agreementPlaceHolder)));
		assertTrue(detail.findViewById(R.id.exchange_to_iPoint).isShown());
		click(detail, R.id.exchange_record);
		Intent records = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(LoyaltyPointsRecords.class.getName(), records.getComponent().getClassName());
		assertEquals("21", records.getStringExtra("cardId"));
		assertEquals("2", records.getStringExtra("partnerId"));
		// Refreshing from the menu starts a new CardDetail, which still shows the exchange to
		// iPoint.
		Shadows.shadowOf(detail).clickMenuItem(R.id.action_refresh);
		assertTrue(follow(detail, CardDetail.class).findViewById(R.id.exchange_to_iPoint).isShown());

		// Without the iPoint card, there is no exchange to iPoint.
		CardDetail without = start(CardDetail.class, new Intent().putExtra("partnerId", "2").putExtra("cardId", "21"));
		assertEquals(View.GONE, without.findViewById(R.id.exchange_to_iPoint_container).getVisibility());
	}

	@Test
	public void thePointRecordsAreKeptAndOnlyNewerOnesAreFetched() {
		Wallet.MemberCard lotus = card(21);
		// Adds a -100 record to the card's second point kind, the dining points, so their 800
		// falls to 700.
		lotus.change(2, -100, "用餐", "用餐", "Dinner");
		CardDetail detail = openCard(3);
		((ViewGroup) detail.findViewById(R.id.loyaltyPointsPlaceHolder)).getChildAt(1).findViewById(R.id.name).performClick();
		LoyaltyPointsRecords records = follow(detail, LoyaltyPointsRecords.class);
		assertEquals(3, LoyaltyPointsRecords.mViewPager.getAdapter().getCount());
		// Page 2 of the records pager is expected to hold two rows.
		ListView dining = pageRows(records, 2, 2);
		// Rows are newest first, and each shows its date, the running balance after it (800 − 100
		// = " 700"), the description, the point kind, the time and the signed value.
		assertEquals(Arrays.asList(Wallet.today(), " 700", "Dinner", "Dining points", lotus.records.get(2).time, "-100"), shownTexts(dining.getChildAt(0)));
		// A negative value is red; the positive opening balance in the next row is green.
		assertEquals(Color.RED, ((TextView) dining.getChildAt(0).findViewById(R.id.value)).getCurrentTextColor());
		assertEquals(Arrays.asList("2026-01-05", " 800", "Opening balance", "Dining points", "09:00", "800"), shownTexts(dining.getChildAt(1)));
		assertEquals(Color.parseColor("#008800"), ((TextView) dining.getChildAt(1).findViewById(R.id.value)).getCurrentTextColor());

		// The server loses the old record and writes a new one: the next visit keeps the old
		// record from the local table, and fetches again only the newest day.
		lotus.records.remove(1);
		lotus.change(2, -300, "用餐", "用餐", "Lunch");
		LoyaltyPointsRecords again = start(LoyaltyPointsRecords.class, records.getIntent());
		// The dropped opening record is still listed from the local table, so the list has three
		// rows, not two.
		ListView list = pageRows(again, 2, 3);
		assertEquals(Arrays.asList("Lunch", "Dinner", "Opening balance"), Arrays.asList(text(list, 0), text(list, 1), text(list, 2)));
		assertEquals(" 400", ((TextView) list.getChildAt(0).findViewById(R.id.date_balance)).getText().toString());
	}

	/**
	 * Reads the description of a list row.
	 */
	static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.desc)).getText().toString();
	}


	@Test
	public void pointsGoToANewIPointVoucher() {
		// Row 2 is the air club card, card id 11, holding 12,000 miles.
		CardDetail detail = openCard(2);
		click(detail, R.id.exchange_to_iPoint);
		Exchange2iPointActivity exchange = follow(detail, Exchange2iPointActivity.class);
		// The exchange screen opens a dialog that lists the point kinds, and picking one shows its
		// balance.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lp_name) != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lp_name).performClick();
		assertEquals("12,000", text(exchange, R.id.lpBalance));

		// 50 is rejected with a toast asking for more than 100.
		type(exchange, R.id.lpValue, "50");
		click(exchange, R.id.submit_button);
		assertEquals(exchange.getString(R.string.msg_larger_than_100), ShadowToast.getTextOfLatestToast());
		// 20000 is more than the 12,000 held, so an alert refuses it.
		type(exchange, R.id.lpValue, "20000");
		click(exchange, R.id.submit_button);
		answerAlert(exchange.getString(R.string.msg_value_too_large));

		// 1001 miles show 500 iPoints, yet all 1,001 miles are taken, as the server's balance
		// shows below.
		type(exchange, R.id.lpValue, "1001");
		waitUntil(() -> text(exchange, R.id.iPointValue).equals("500"));
		click(exchange, R.id.submit_button);
		answerAlert("Exchange 1,001 Miles of Harbour Air Harbour Air Club for 500 iPoints?");
		waitUntil(() -> exchange.findViewById(R.id.msg_success_section).isShown());
		Wallet.User user = server.wallet.user(DEMO);
		// 12,000 − 1,001 = 10,999 miles are left on the card.
		assertEquals(10999L, (long) card(11).balances.get(1));
		Wallet.Voucher voucher = user.vouchers.get(user.vouchers.size() - 1);
		assertEquals(voucher.voucherNum, text(exchange, R.id.iVoucher));
		assertEquals(500, voucher.balance);
		// The new 500-point voucher lifts the user's iPoints from 2,000 to 2,500.
		assertEquals(2500, user.iPoints());
		assertEquals(-1001, card(11).records.get(card(11).records.size() - 1).value);
		assertEquals(500, voucher.items.get(0).value);
	}

	@Test
	public void pointsGoToOtherPoints() {
		CardDetail detail = openCard(2);
		click(detail, R.id.exchange_to_other);
		Lp2LpSelectionActivity selection = follow(detail, Lp2LpSelectionActivity.class);
		// The screen first lists the source point kinds; picking one loads the target kinds other
		// cards offer.
		waitUntil(() -> selection.findViewById(R.id.lp_name) != null);
		selection.findViewById(R.id.lp_name).performClick();
		LinearLayout targets = (LinearLayout) selection.findViewById(R.id.lp2_placeholder);
		waitUntil(() -> targets.getChildCount() == 1);
		assertEquals(Arrays.asList("Lotus Rewards (Lotus Hotels)", "Lotus points"), shownTexts(targets));
		targets.getChildAt(0).findViewById(R.id.lp_name).performClick();
		// The choice is confirmed from the options menu, which opens the exchange screen.
		Shadows.shadowOf(selection).clickMenuItem(R.id.selectButton);

		LpExchange2LpActivity exchange = follow(selection, LpExchange2LpActivity.class);
		// At a ratio of 2, 1,000 miles become 2,000 Lotus points.
		waitUntil(() -> text(exchange, R.id.tv_Ratio2).equals("2"));
		type(exchange, R.id.et_lp_value_1, "1000");
		waitUntil(() -> text(exchange, R.id.tv_lp_value_2).equals("2,000"));
		click(exchange, R.id.submit_button);
		answerAlert("Exchange 1,000 Miles of Harbour Air Harbour Air Club for 2,000 Lotus points of Lotus Hotels Lotus Rewards?");
		waitUntil(() -> exchange.findViewById(R.id.msg_success_section).isShown());
		// 12,000 − 1,000 = 11,000 miles left, and 5,000 + 2,000 = 7,000 Lotus points.
		assertEquals(11000L, (long) card(11).balances.get(1));
		assertEquals(7000L, (long) card(21).balances.get(1));
	}

	@Test
	public void anAgreementShowsItsProductsAndAProductItsPhotosAndPoints() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		rows(page(main, 1).findViewById(R.id.listView4), 2).getChildAt(0).performClick();
		AgreementDetailActivity agreement = follow(main, AgreementDetailActivity.class);
		assertEquals("Fly and stay", text(agreement, R.id.agreement_title));
		// The agreement lists each card it covers, with the user's balance.
		assertEquals(Arrays.asList("Harbour Air Club Miles", "12,000", "Lotus Rewards Lotus points", "5,000"), shownTexts(agreement.findViewById(R.id.cardPlaceHolder)));
		LinearLayout products = (LinearLayout) agreement.findViewById(R.id.productPlaceHolder);
		// Products are added after the screen starts, so the test waits for both of them.
		waitUntil(() -> products.getChildCount() == 2);
		assertEquals(Arrays.asList("One night in a deluxe room", "MOP 1,200.00", "Afternoon tea set", "MOP 280.00"), shownTexts(products));

		products.getChildAt(0).performClick();
		AgreementProductDetailActivity product = follow(agreement, AgreementProductDetailActivity.class);
		assertEquals("One night in a deluxe room (P100)", text(product, R.id.product_name));
		ViewGroup points = (ViewGroup) product.findViewById(R.id.pointsPlaceHolder);
		// Each row shows the points a product needs from one card.
		assertEquals(Arrays.asList("Harbour Air Club Miles ", "9,000", "Lotus Rewards Lotus points ", "6,000"), shownTexts(points));
		// The 9,000 miles row is green and the 6,000 Lotus points row is red, against held
		// balances of 12,000 and 5,000.
		assertEquals(Color.parseColor("#008800"), ((TextView) points.getChildAt(0).findViewById(R.id.point)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) points.getChildAt(1).findViewById(R.id.point)).getCurrentTextColor());
		// A row wraps onto a new line when its texts don't fit.
		PredicateLayout row = (PredicateLayout) points.getChildAt(0);
		// With up to 10,000 pixels of width, both texts sit side by side on one line.
		row.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		assertEquals(row.getChildAt(0).getTop(), row.getChildAt(1).getTop());
		assertEquals(row.getChildAt(0).getRight(), row.getChildAt(1).getLeft());
		// The narrow width fits the first text but only half of the second, with padding, so the
		// second has to wrap.
		int narrow = row.getChildAt(0).getMeasuredWidth() + row.getChildAt(1).getMeasuredWidth() / 2 + row.getPaddingLeft() + row.getPaddingRight();
		row.measure(View.MeasureSpec.makeMeasureSpec(narrow, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, narrow, row.getMeasuredHeight());
		// After wrapping, the second text starts at the left padding just below the first, and the
		// row's height adds up both texts and the top and bottom padding.
		assertEquals(row.getChildAt(0).getBottom(), row.getChildAt(1).getTop());
		assertEquals(row.getPaddingLeft(), row.getChildAt(1).getLeft());
		assertEquals(row.getChildAt(0).getMeasuredHeight() + row.getChildAt(1).getMeasuredHeight() + row.getPaddingTop() + row.getPaddingBottom(), row.getMeasuredHeight());

		ViewPager photos = (ViewPager) product.findViewById(R.id.imagePager);
		assertEquals(2, photos.getAdapter().getCount());
		waitUntil(() -> photos.getChildCount() > 0);
		photos.getChildAt(0).findViewById(R.id.image).performClick();

		AgreementProductPhotoActivity photo = follow(product, AgreementProductPhotoActivity.class);
		ViewPager pages = (ViewPager) photo.findViewById(R.id.detailImagePager);
		assertEquals(2, pages.getAdapter().getCount());
		// The photo viewer opens with both photos and can page to the second.
		pages.setCurrentItem(1);
		assertEquals(1, pages.getCurrentItem());
		waitUntil(() -> pages.getChildCount() > 0);
		TouchImageView image = (TouchImageView) pages.getChildAt(0).findViewById(R.id.image);
		waitUntil(() -> image.getDrawable() != null);
		// A pinch that spreads the fingers should zoom beyond two times, and the drag that follows
		// should move the image: Matrix value 0 is the x scale and value 2 the x translation.
		pinchAndDrag(image);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertTrue(values[0] > 2f);
		assertTrue(values[2] != 0);
	}

	/** Spreads two fingers apart, lifts one and drags with the other. */
	static void pinchAndDrag(View view) {
		long time = 0;
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[0].id = 0;
		properties[1].id = 1;
		// Over 12 steps, pointer 0 moves from (100, 100) to (12, 12) and pointer 1 from (120, 120)
		// to (670, 670), so the gap between them grows.
		float[][] steps = new float[12][];
		for (int i = 0; i < steps.length; i++)
			steps[i] = new float[] { 100 - 8 * i, 100 - 8 * i, 120 + 50 * i, 120 + 50 * i };
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The second pointer goes down as pointer index 1, shifted into the action's index bits.
		view.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), properties, steps[0]));
		for (float[] step : steps)
			view.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_MOVE, properties, step));
		// Pointer 1 lifts at the last step, leaving pointer 0 alone at (12, 12).
		view.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), properties, steps[11]));
		// The single-pointer move starts at (12, 12), where pointer 0 already is, so only the next
		// move drags, by (78, 58).
		view.dispatchTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_MOVE, 12, 12, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_MOVE, 90, 70, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, time += 10, MotionEvent.ACTION_UP, 90, 70, 0));
	}

	/**
	 * Builds a two-pointer MotionEvent from one step, taking pointer 0's x and y from values 0 and
	 * 1 and pointer 1's from values 2 and 3, with a precision of 1 and zero meta state, buttons,
	 * device, edges, source and flags.
	 */
	static MotionEvent event(long time, int action, MotionEvent.PointerProperties[] properties, float[] step) {
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = step[0];
		coords[0].y = step[1];
		coords[1].x = step[2];
		coords[1].y = step[3];
		return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
