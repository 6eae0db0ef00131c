/*
 * Drives the iPoint card screens against the replacement server: balance refresh and entry
 * navigation, converting iPoints into another program's points, the usage and exchange logs, and
 * the voucher tabs with their detail card. Tests change the server's wallet data directly, before
 * or while screens are open, then wait for the screens to show it. openIPoint goes through sign-in
 * to the cards list, exchange fills the conversion form with the partner program chosen, and
 * confirm submits it and accepts the confirmation alert.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.ibrand.DB_iPointExchangeUsage;
import com.galdeno.ibrand.DB_iPointUsage;
import com.tallelio.server.Wallet;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IPointTest extends AppTestCase {

	/** The main screen's cards tab, then the iPoint card. */
	IPointActivity openIPoint() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// The cards list must show four rows, and the row at index 1 opens the iPoint card.
		rows(page(main, 0).findViewById(R.id.listView), 4).getChildAt(1).performClick();
		return follow(main, IPointActivity.class);
	}

	Wallet.MemberCard lotus() {
		// The demo user's second member card, whose points the exchanges buy.
		return server.wallet.user(DEMO).memberCards.get(1);
	}

	@Test
	public void theIPointCardShowsItsBalanceAndFourEntries() {
		IPointActivity iPoint = openIPoint();
		waitUntil(() -> text(iPoint, R.id.balance).equals("2,000"));
		// A server-side change shows only after the screen is left and resumed, so the balance is
		// fetched again on resume.
		server.wallet.user(DEMO).vouchers.get(0).balance = 1500;
		comeBack(iPoint);
		waitUntil(() -> text(iPoint, R.id.balance).equals("1,500"));
		int[] entries = { R.id.iVoucher, R.id.ipoint_records, R.id.exchangeiPoint, R.id.exchangeiPointRecords };
		Class<?>[] screens = { IVoucherActivity.class, IPointUsageActivity.class, IPointExchange2OtherActivity.class, IPointExchangeUsageActivity.class };
		// Each entry button must start its matching screen, read straight after each click.
		for (int i = 0; i < entries.length; i++) {
			click(iPoint, entries[i]);
			assertEquals(screens[i].getName(), Shadows.shadowOf(iPoint).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Spends iPoints on Lotus points through IPointExchange2OtherActivity. */
	IPointExchange2OtherActivity exchange(IPointActivity iPoint, String amount) {
		click(iPoint, R.id.exchangeiPoint);
		IPointExchange2OtherActivity exchange = follow(iPoint, IPointExchange2OtherActivity.class);
		// A filled iPoint balance shows the screen's data has loaded before the checks run.
		waitUntil(() -> !text(exchange, R.id.tv_ip_balance_value).isEmpty());
		// Submitting before a program is chosen only shows a toast.
		click(exchange, R.id.submit_button);
		assertEquals(exchange.getString(R.string.ex_please_select_lp), ShadowToast.getTextOfLatestToast());
		click(exchange, R.id.tv_card_name);
		// The program list opens as an alert dialog, and the row is found by its text.
		withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Lotus points").performClick();
		assertEquals("Lotus points", text(exchange, R.id.tv_card_name));
		type(exchange, R.id.et_ip_value, amount);
		return exchange;
	}

	/** Waits for the points the amount buys, submits, accepts the question and waits for the success section. */
	void confirm(IPointExchange2OtherActivity exchange, String points, String question) {
		// The preview is computed from the typed amount; in these tests each iPoint buys 4 points,
		// e.g. 2,100 gives 8,400.
		waitUntil(() -> text(exchange, R.id.tv_lp_value).equals(points));
		click(exchange, R.id.submit_button);
		answerAlert(question);
		waitUntil(() -> exchange.findViewById(R.id.msg_success_section).isShown());
	}

	@Test
	public void iPointsGoToPointsSpendingTheEarliestVoucherFirst() {
		Wallet.User user = server.wallet.user(DEMO);
		// Sets the seeded voucher to expire before the one added below, so it counts as the
		// earliest.
		user.vouchers.get(0).expiryDate = "2026-12-31";
		IPointActivity iPoint = openIPoint();
		// A later voucher, issued by an exchange of miles to iPoint.
		server.wallet.user(DEMO).memberCards.get(0).balances.put(1, 12000L);
		Wallet.Voucher later = new Wallet.Voucher();
		later.voucherNum = "IV00000002";
		later.issueDate = "2026-02-01";
		later.expiryDate = "2027-02-01";
		later.balance = 300;
		user.vouchers.add(0, later);

		// Amounts under 100 and above the combined balance are refused with toasts: 2,000 plus 300
		// is 2,300, so 2,301 is too much.
		IPointExchange2OtherActivity exchange = exchange(iPoint, "50");
		click(exchange, R.id.submit_button);
		assertEquals(exchange.getString(R.string.msg_larger_than_100), ShadowToast.getTextOfLatestToast());
		type(exchange, R.id.et_ip_value, "2301");
		click(exchange, R.id.submit_button);
		assertEquals(exchange.getString(R.string.msg_value_too_large), ShadowToast.getTextOfLatestToast());

		// 2,100 takes all 2,000 of the earlier-expiring voucher and 100 of the later one, leaving
		// 200; the member card gains 8,400, from 5,000 to 13,400.
		type(exchange, R.id.et_ip_value, "2100");
		confirm(exchange, "8,400", "Exchange 2,100 iPoints for 8,400 Lotus points of Lotus Hotels Lotus Rewards?");
		assertEquals("IV00000001, IV00000002", text(exchange, R.id.iVoucher));
		assertEquals(0, user.vouchers.get(1).balance);
		assertEquals(200, later.balance);
		assertEquals(13400L, (long) lotus().balances.get(1));

		// Both logs show it.
		click(iPoint, R.id.ipoint_records);
		IPointUsageActivity usage = follow(iPoint, IPointUsageActivity.class);
		ListView rows = rows(usage.findViewById(R.id.listView), 3);
		// Rows run newest first; the second row has no date text because it shares the first row's
		// date, and negative values show in red.
		assertEquals(Arrays.asList(Wallet.today(), "Exchanged to Lotus points", "IV00000002", user.vouchers.get(1).items.get(1).time, "-100"),
				shownTexts(rows.getChildAt(0)));
		assertEquals(Color.RED, ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getCurrentTextColor());
		assertEquals(Arrays.asList("Exchanged to Lotus points", "IV00000001", user.vouchers.get(1).items.get(1).time, "-2,000"), shownTexts(rows.getChildAt(1)));
		assertEquals(Arrays.asList("2026-01-05", "Opening balance", "IV00000001", "09:00", "2,000"), shownTexts(rows.getChildAt(2)));
		// The same three rows are also stored in the local usage table.
		assertEquals(3, new DB_iPointUsage(usage).getDataList().size());
		// The member card's latest record names the exchange in its third description slot.
		assertEquals("Exchanged from iPoint", lotus().records.get(lotus().records.size() - 1).desc[2]);
	}

	@Test
	public void theExchangeRecordsAreTheExchangesAndAreKept() {
		IPointActivity iPoint = openIPoint();
		IPointExchange2OtherActivity exchange = exchange(iPoint, "100");
		// The same amount typed again after clearing the field is previewed again.
		waitUntil(() -> text(exchange, R.id.tv_lp_value).equals("400"));
		type(exchange, R.id.et_ip_value, "");
		type(exchange, R.id.et_ip_value, "100");
		confirm(exchange, "400", "Exchange 100 iPoints for 400 Lotus points of Lotus Hotels Lotus Rewards?");

		click(iPoint, R.id.exchangeiPointRecords);
		IPointExchangeUsageActivity records = follow(iPoint, IPointExchangeUsageActivity.class);
		ListView rows = rows(records.findViewById(R.id.listView), 1);
		// The exchange log holds only this exchange, shown as a negative iPoint value, and keeps
		// it in its local table.
		assertEquals("-100", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
		assertEquals(1, new DB_iPointExchangeUsage(records).getDataList().size());
	}

	@Test
	public void theVouchersShowInTheirTabsAndOpenOnTheirCard() {
		Wallet.User user = server.wallet.user(DEMO);
		Wallet.Voucher used = new Wallet.Voucher();
		used.voucherNum = "IV00000009";
		used.issueDate = "2026-02-01";
		used.expiryDate = "";
		user.vouchers.add(used);
		IPointActivity iPoint = openIPoint();
		// Spend all of the second voucher on the server.
		IPointExchange2OtherActivity exchange = exchange(iPoint, "2000");
		confirm(exchange, "8,000", "Exchange 2,000 iPoints for 8,000 Lotus points of Lotus Hotels Lotus Rewards?");
		user.vouchers.get(0).balance = 0;

		click(iPoint, R.id.iVoucher);
		IVoucherActivity vouchers = follow(iPoint, IVoucherActivity.class);
		ViewPager tabs = (ViewPager) vouchers.findViewById(R.id.pager);
		assertEquals(3, tabs.getAdapter().getCount());
		ListView all = pageRows(vouchers, 0, 2);
		// The first row carries the voucher header (number, balance, expiry) above its opening
		// entry; the second row is the exchange that spent it, dated today.
		assertEquals(Arrays.asList("iVoucher no. ", "IV00000001", "Balance ", "0", "Expiry date", ": " + user.vouchers.get(0).expiryDate,
				"Opening balance", "2026-01-05 09:00", "2,000"), shownTexts(all.getChildAt(0)));
		assertEquals(Arrays.asList("Exchanged to Lotus points", Wallet.today() + " " + user.vouchers.get(0).items.get(1).time, "-2,000"),
				shownTexts(all.getChildAt(1)));
		pageRows(vouchers, 1, 0);
		pageRows(vouchers, 2, 2);

		// Clicking the exchange row at position 1 opens the card of the voucher it belongs to.
		all.performItemClick(all.getChildAt(1), 1, 1);
		IGrouponDetailActivity detail = follow(vouchers, IGrouponDetailActivity.class);
		assertEquals("IV00000001", text(detail, R.id.igroupon_ref_num));
		assertEquals("2,000 iCoin", text(detail, R.id.igroupon_initial_value));
		assertEquals("0", text(detail, R.id.igroupon_ipoint));
		// The card's image must come from the grey drawable resource, and its usage list starts
		// with the voucher's opening entry.
		assertEquals(R.drawable.igroupon_grey, Shadows.shadowOf(((ImageView) detail.findViewById(R.id.igroupon_img)).getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList("Opening balance", "2026-01-05 09:00", "2,000", "Exchanged to Lotus points"),
				shownTexts(detail.findViewById(R.id.usage_placeholder)).subList(0, 4));
	}
}
