/*
 * Robolectric tests drive the signed-in main screen, ActionbarTabListener, through its pages by
 * index: cards, agreements, about, contact and settings. Most tests first edit the demo user's
 * data on the test server, then sign in, read the texts shown in rows and check the Intent each
 * click starts. Started screens are taken from the activity's shadow with getNextStartedActivity,
 * which hands them back one at a time in start order, so each click is checked before the next.
 * The last two tests turn the network off to check the retry alert and the card screens that load
 * nothing.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.ibrand.DB_iPointUsage;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

public class MainScreenTest extends AppTestCase {

	@Test
	public void theCardsTabListsTheCardsAndOpensEach() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// The cards list must hold exactly four rows, in this order: the prepaid card, the iPoint
		// card and two member cards.
		ListView cards = rows(page(main, 0).findViewById(R.id.listView), 4);
		// The prepaid row groups the card number in fours and shows the balance with two decimals,
		// while point rows show whole numbers. A card with two point kinds, as in the last row,
		// gets one label and value pair for each kind.
		assertEquals(Arrays.asList("Prepaid card", "Details", "Card no.", "5100 0000 0000 0001", "Balance", "1,500.00"), shownTexts(cards.getChildAt(0)));
		assertEquals(Arrays.asList("iPoint", "Details", "iPoint", "2,000"), shownTexts(cards.getChildAt(1)));
		assertEquals(Arrays.asList("Harbour Air Club", "Details", "Miles", "12,000"), shownTexts(cards.getChildAt(2)));
		assertEquals(Arrays.asList("Lotus Rewards", "Details", "Lotus points", "5,000", "Dining points", "800"), shownTexts(cards.getChildAt(3)));
		assertTrue(((android.widget.ImageView) cards.getChildAt(0).findViewById(R.id.cardImage)).getDrawable() != null);

		// Rows 0, 1 and 3 open three different screens; row 2 is not clicked here.
		cards.getChildAt(0).performClick();
		Intent prepaid = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(MasterCardActivity.class.getName(), prepaid.getComponent().getClassName());
		// The extra carries the card number without the spaces shown in the row.
		assertEquals("5100000000000001", prepaid.getStringExtra("cardNum"));
		assertEquals(com.http.ibrand.HttpConfig.Domain + "/images/cards/mc.png", prepaid.getStringExtra("imageUrl"));
		cards.getChildAt(1).performClick();
		Intent iPoint = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(IPointActivity.class.getName(), iPoint.getComponent().getClassName());
		assertEquals("ic", iPoint.getStringExtra("cardId"));
		cards.getChildAt(3).performClick();
		Intent member = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(CardDetail.class.getName(), member.getComponent().getClassName());
		// The member row passes partner and card ids as strings, and hasIpoint is true because the
		// demo user holds an iPoint card.
		assertEquals("2", member.getStringExtra("partnerId"));
		assertEquals("21", member.getStringExtra("cardId"));
		assertTrue(member.getBooleanExtra("hasIpoint", false));

		// Coming back reloads the list.
		server.wallet.user(DEMO).prepaidCard.balance = new BigDecimal("99.5");
		// The balance is changed on the server before coming back, and the reload is awaited with
		// waitUntil rather than checked at once; 99.5 comes back formatted as "99.50".
		comeBack(main);
		waitUntil(() -> shownTexts(cards.getChildAt(0)).contains("99.50"));
	}

	@Test
	public void aBalanceThatCantBeReadShowsNotAvailableInRed() {
		// A null balance has to be set before sign-in, because the list is read when the main
		// screen loads.
		server.wallet.user(DEMO).prepaidCard.balance = null;
		ListView cards = rows(page(signInToMain(DEMO, DEMO_PASSWORD), 0).findViewById(R.id.listView), 4);
		// The balance view is reached by position: the third child of the placeholder, then that
		// child's second view, so a change to the row layout changes this lookup.
		TextView balance = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) cards.getChildAt(0).findViewById(R.id.placeHolder)).getChildAt(2)).getChildAt(1);
		assertEquals("N/A", balance.getText().toString());
		assertEquals(Color.RED, balance.getCurrentTextColor());
	}

	@Test
	public void theAgreementsTabListsTheUsersAgreementsAndOpensOne() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		ListView agreements = rows(page(main, 1).findViewById(R.id.listView4), 2);
		// Agreement values carry a leading space after their labels.
		assertEquals(Arrays.asList("Fly and stay", "Issuer:", " Lotus Hotels", "Partner:", " Harbour Air", "Valid:", " 2026-01-01 to 2027-12-31"),
				shownTexts(agreements.getChildAt(0)));
		// Opening the second row also fills the static AgreementDetailActivity.agreement, so the
		// test can check the chosen agreement and its single card without reading the detail
		// screen.
		agreements.getChildAt(1).performClick();
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(AgreementDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("AG002", open.getStringExtra("code"));
		assertEquals("Tea and dine", open.getStringExtra("name"));
		assertEquals("AG002", AgreementDetailActivity.agreement.code);
		assertEquals(1, AgreementDetailActivity.agreement.cards.size());
	}

	@Test
	public void aUserWithoutMemberCardsHasNoAgreement() {
		// With no member cards the agreements page shows its no-agreement view and hides the list.
		server.wallet.user(DEMO).memberCards.clear();
		View page = page(signInToMain(DEMO, DEMO_PASSWORD), 1);
		waitUntil(() -> page.findViewById(R.id.no_agreement).isShown());
		assertEquals(View.GONE, page.findViewById(R.id.listView4).getVisibility());
	}

	@Test
	public void theAboutAndContactTabsShowTheirPagesAndTheContactRowsAct() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		assertTrue(shownTexts(page(main, 2)).get(0).startsWith("iWallet keeps your prepaid card"));
		ListView contacts = rows(page(main, 3).findViewById(R.id.listView3), 7);
		assertEquals(Arrays.asList("Tel", "(853) 2800-0101"), shownTexts(contacts.getChildAt(1)));
		// Each entry holds a row position, the expected Intent action and the expected data. The
		// mail row starts an Intent with no action, and row 1 shows the number in a different form
		// from the one it dials.
		String[][] actions = { { "1", Intent.ACTION_DIAL, "tel:(+853)2800-0101" }, { "3", null, "mailto:enquiry@cardvendor.example" },
				{ "4", Intent.ACTION_VIEW, "http://www.cardvendor.example" }, { "6", Intent.ACTION_DIAL, "tel:+(86)1000000000" } };
		for (String[] action : actions) {
			int position = Integer.parseInt(action[0]);
			// The row position is also passed as the item id.
			contacts.performItemClick(contacts.getChildAt(position), position, position);
			Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(action[1], intent.getAction());
			assertEquals(action[2], intent.getDataString());
		}
		// Row 2 starts nothing, so the queue of started activities stays empty.
		contacts.performItemClick(contacts.getChildAt(2), 2, 2);
		assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theSettingsTabShowsTheVersionAndClearsTheCache() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// A row is put in the local iPoint usage table so that clearing the cache has something to
		// remove.
		DB_iPointUsage usage = new DB_iPointUsage(main);
		usage.addData("IV1", "2026-01-05 10:00", "2026-01-05", "10:00", "100", "a", "b", "c");
		View settings = page(main, 4);
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_app_version)).getText().toString());
		settings.findViewById(R.id.lang_button).performClick();
		assertEquals(Setting.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.clear_cache_button).performClick();
		// Clearing asks for confirmation first and then reports success, so the two alerts are
		// answered in that order.
		answerAlert(main.getString(R.string.clear_cache_confirm));
		answerAlert(main.getString(R.string.clear_cache_success));
		assertEquals(0, usage.getDataList().size());
	}

	@Test
	public void theOptionsMenuOpensTheSettings() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(Setting.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheRetryAlertShowsUntilTheNetworkIsBack() {
		signIn(DEMO, DEMO_PASSWORD);
		// The network is off before the main screen starts, so its pager is never built and
		// mViewPager stays null.
		online(false);
		ActionbarTabListener main = start(ActionbarTabListener.class);
		assertEquals(null, main.mViewPager);
		// The retry alert comes back each time it is answered while offline.
		answerAlert(main.getString(R.string.client_protocol_error));
		answerAlert(main.getString(R.string.client_protocol_error));

		online(true);
		// Once the network is back, answering the alert one more time rebuilds the main screen,
		// whose cards list then loads its four rows.
		answerAlert(main.getString(R.string.client_protocol_error));
		ActionbarTabListener rebuilt = follow(main, ActionbarTabListener.class);
		rows(page(rebuilt, 0).findViewById(R.id.listView), 4);
	}

	@Test
	public void cardScreensOpenedOfflineShowTheAlertAndLoadNothing() {
		signInToMain(DEMO, DEMO_PASSWORD);
		online(false);
		IPointActivity iPoint = start(IPointActivity.class);
		MasterCardActivity card = start(MasterCardActivity.class);
		IVoucherActivity vouchers = start(IVoucherActivity.class);
		// settle lets the screens' pending work run before their empty fields are checked.
		settle();
		assertEquals("", text(iPoint, R.id.balance));
		assertEquals("", text(card, R.id.card_num));
		// Refreshing the voucher screen while offline makes it finish.
		Shadows.shadowOf(vouchers).clickMenuItem(R.id.action_refresh);
		assertTrue(vouchers.isFinishing());
	}
}
