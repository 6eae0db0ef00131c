/*
 * Drives the prepaid card screens against the replacement server, reached through server.wallet.
 * The tests open the card from the cards tab, check its transaction list and how that list keeps
 * rows between visits, run an iPoint top-up from entry to confirmation, check the server's own
 * refusals and show the top-up records by status. After each action they read server.wallet to
 * check what the app's requests changed. The top-up figures assume the starting state the first
 * test asserts: a balance of 1,500.00, with 2,000 iPoints at 2 iPoints per unit.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.ibrand.DB_CardTransactionInfo;
import com.tallelio.server.Wallet;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PrepaidCardTest extends AppTestCase {

	/** The main screen's cards tab, then the prepaid card. */
	MasterCardActivity openPrepaidCard() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		rows(page(main, 0).findViewById(R.id.listView), 4).getChildAt(0).performClick();
		MasterCardActivity card = follow(main, MasterCardActivity.class);
		// Returns only once the balance and the holder name are non-empty, so callers never assert
		// on fields that are still unfilled.
		waitUntil(() -> !text(card, R.id.available_balance).isEmpty() && !text(card, R.id.user_name).isEmpty());
		return card;
	}

	@Test
	public void theCardShowsItsHolderAndBalance() {
		MasterCardActivity card = openPrepaidCard();
		assertEquals("5100 0000 0000 0001", text(card, R.id.card_num));
		assertEquals("Chan Tai Man", text(card, R.id.user_name));
		assertEquals("demo@wallet.example", text(card, R.id.user_email));
		assertEquals("Active", text(card, R.id.status));
		assertEquals("1,500.00", text(card, R.id.available_balance));
	}

	@Test
	public void theTransactionsAreGroupedByDateAndKeptWithoutRepeats() {
		MasterCardActivity card = openPrepaidCard();
		click(card, R.id.consumer_records);
		CardTransactionInfoActivity transactions = follow(card, CardTransactionInfoActivity.class);
		ListView rows = rows(transactions.findViewById(R.id.listView), 2);
		assertEquals(Arrays.asList("2026-02-14", "Jade Tea House", "19:30:00", "-100.00"), shownTexts(rows.getChildAt(0)));
		// The debit, -100.00, is shown in red.
		assertEquals(Color.RED, ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getCurrentTextColor());
		assertEquals(Arrays.asList("2026-01-05", "Card load", "10:15:00", "1,600.00"), shownTexts(rows.getChildAt(1)));

		// The next visit asks only from the newest date on, and shows each transaction once.
		server.wallet.prepaidCard("5100000000000001").transactions.remove(0);
		CardTransactionInfoActivity again = start(CardTransactionInfoActivity.class);
		waitUntil(() -> !again.findViewById(R.id.loadingBar).isShown());
		rows(again.findViewById(R.id.listView), 2);
		// The server no longer has the removed transaction, yet two rows are stored. So the
		// earlier visit's rows are kept, and the newest date, asked for again, is not stored
		// twice.
		assertEquals(2, new DB_CardTransactionInfo(again).getDataList().size());

		// A visit whose request fails keeps them.
		failRequests(true);
		CardTransactionInfoActivity offline = start(CardTransactionInfoActivity.class);
		waitUntil(() -> !offline.findViewById(R.id.loadingBar).isShown());
		// With the request failing, the stored rows are neither cleared nor added to.
		assertEquals(2, new DB_CardTransactionInfo(offline).getDataList().size());
	}

	@Test
	public void iPointsTopUpTheCardFromFiveHundredWithinTheIPoints() {
		MasterCardActivity card = openPrepaidCard();
		click(card, R.id.mcTopUp);
		TopUpActivity topUp = follow(card, TopUpActivity.class);
		// The maximum is the iPoints divided by the rate: 2,000 / 2 = 1,000.00.
		waitUntil(() -> text(topUp, R.id.ip_balance).equals("2,000") && text(topUp, R.id.maxAmount).equals("1,000.00"));
		assertEquals("5100 0000 0000 0001", text(topUp, R.id.card_no));
		assertEquals("1,500.00", text(topUp, R.id.ib_balance));
		assertEquals("2 iPoints = 1.00", text(topUp, R.id.ratio));

		type(topUp, R.id.et_inputValue, "400");
		// 400 needs 400 × 2 = 800 iPoints, which the 2,000 held cover, so the refusal that follows
		// is only for being under 500.
		waitUntil(() -> text(topUp, R.id.toIpoint).equals("800"));
		click(topUp, R.id.next_button);
		assertEquals(topUp.getString(R.string.tu_larger_than_500), ShadowToast.getTextOfLatestToast());
		type(topUp, R.id.et_inputValue, "1200");
		// 1,200 is above the 1,000.00 maximum and needs 2,400 iPoints of the 2,000 held.
		waitUntil(() -> text(topUp, R.id.toIpoint).equals("2,400"));
		click(topUp, R.id.next_button);
		assertEquals(topUp.getString(R.string.tu_largerThanIpoint), ShadowToast.getTextOfLatestToast());

		type(topUp, R.id.et_inputValue, "600");
		waitUntil(() -> text(topUp, R.id.toIpoint).equals("1,200"));
		click(topUp, R.id.next_button);
		TopUpConfirmationActivity confirmation = follow(topUp, TopUpConfirmationActivity.class);
		// Balance 1,500.00 + 600.00 = 2,100.00; iPoints 2,000 - 600 × 2 = 1,200 spent, leaving
		// 800.
		assertEquals(Arrays.asList("1,500.00", "600.00", "2,100.00", "2,000", "-1,200", "800"), Arrays.asList(text(confirmation, R.id.ib_balance),
				text(confirmation, R.id.topupValue), text(confirmation, R.id.topupResultBalance), text(confirmation, R.id.ip_balance),
				text(confirmation, R.id.ip_value), text(confirmation, R.id.ip_result_balance)));
		click(confirmation, R.id.confirm_button);
		answerAlert(confirmation.getString(R.string.final_topup_value_msg) + " 600.00");
		waitUntil(() -> confirmation.findViewById(R.id.msg_success_section).isShown());
		assertEquals(confirmation.getString(R.string.tu_topupBalance_2), text(confirmation, R.id.tv_topupBalance));
		// Leaving the top-up screen stops its preview timer.
		leave(topUp);
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
			// so reaching fail means that leaving the screen left its timer running.
			topUp.timer.schedule(new TimerTask() { public void run() {} }, 0);
			fail("the timer runs on");
		} catch (IllegalStateException cancelled) {
		}

		Wallet.User user = server.wallet.user(DEMO);
		assertEquals(new BigDecimal("2100.00"), user.prepaidCard.balance);
		assertEquals(800, user.iPoints());
		// Index 2 is the new entry after the two earlier ones, both here and in the top-up records
		// below.
		assertEquals("600.00", user.prepaidCard.transactions.get(2).optString("amount"));
		assertEquals("3", user.topups.get(2).optString("status"));
		// The whole 1,200 came off the first voucher, as its second record.
		assertEquals(-1200, user.vouchers.get(0).items.get(1).value);

		// The transactions and the top-up records show it.
		click(card, R.id.consumer_records);
		// There are three rows now, with today's top-up first, above the two earlier dates.
		ListView transactions = rows(follow(card, CardTransactionInfoActivity.class).findViewById(R.id.listView), 3);
		assertEquals(Arrays.asList(Wallet.today(), "Top-up with iPoints", user.prepaidCard.transactions.get(2).optString("time"), "600.00"),
				shownTexts(transactions.getChildAt(0)));
		click(card, R.id.mcTopUpRecords);
		// Page 2 is the tab that was empty before; the completed top-up is now its one row.
		ListView completed = pageRows(follow(card, TopUpRecordsActivity.class), 2, 1);
		assertEquals(Arrays.asList(Wallet.today(), "Top-up with iPoints", user.topups.get(2).optString("time"), "Completed", "600.00"),
				shownTexts(completed.getChildAt(0)));
	}

	@Test
	public void theServerRefusesTooLittleAndTooMuch() {
		signInToMain(DEMO, DEMO_PASSWORD);
		// Each pair is an amount and the alert text the server refuses it with: 400 is under the
		// minimum, and 1200 needs more iPoints than the 2,000 held.
		String[][] refusals = { { "400", "充值金額最少為500" }, { "1200", "iPoint不足" } };
		for (String[] refusal : refusals) {
			// Starting the confirmation screen directly with the amount skips the top-up screen's
			// own checks, so any refusal must come from the server.
			TopUpConfirmationActivity confirmation = start(TopUpConfirmationActivity.class, new Intent().putExtra("ibrand_value", refusal[0]));
			click(confirmation, R.id.confirm_button);
			// The first alert is the confirmation prompt with the shown amount; the second is the
			// server's refusal.
			answerAlert(confirmation.getString(R.string.final_topup_value_msg) + " " + text(confirmation, R.id.topupValue));
			answerAlert(refusal[1]);
		}
		// Neither refused request changed the balance or the iPoints.
		assertEquals(new BigDecimal("1500.00"), server.wallet.user(DEMO).prepaidCard.balance);
		assertEquals(2000, server.wallet.user(DEMO).iPoints());
	}

	@Test
	public void theTopUpRecordsHaveATabForEachStatus() {
		MasterCardActivity card = openPrepaidCard();
		click(card, R.id.mcTopUpRecords);
		TopUpRecordsActivity records = follow(card, TopUpRecordsActivity.class);
		// There are four tabs: all records, then in progress, completed and cancelled, as the
		// pages checked below show.
		assertEquals(4, ((ViewPager) records.findViewById(R.id.pager)).getAdapter().getCount());
		ListView all = pageRows(records, 0, 2);
		assertEquals(Arrays.asList("2026-04-01", "Top-up with iPoints", "09:30:00", "In progress", "600.00"), shownTexts(all.getChildAt(0)));
		// An in-progress status is shown in this blue.
		assertEquals(Color.parseColor("#3B6FFF"), ((TextView) all.getChildAt(0).findViewById(R.id.status)).getCurrentTextColor());
		assertEquals(Arrays.asList("2026-03-01", "Top-up with iPoints", "12:00:00", "Cancelled", "800.00"), shownTexts(all.getChildAt(1)));
		assertEquals("In progress", ((TextView) pageRows(records, 1, 1).getChildAt(0).findViewById(R.id.status)).getText().toString());
		// No top-up has completed yet, so the completed tab is empty.
		pageRows(records, 2, 0);
		assertEquals("Cancelled", ((TextView) pageRows(records, 3, 1).getChildAt(0).findViewById(R.id.status)).getText().toString());
	}
}
