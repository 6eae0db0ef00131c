/*
 * Robolectric tests cover the older screens: the tea card with its locally saved summary and
 * record lists, the member details, the prepaid top-up paid with travel vouchers, the Loading
 * screen, the cards summary, the expandable card summary and the other sign-in screen. Several
 * screens hand data on through what earlier screens saved, so the tests open them in order: the
 * tea card and the member details have to load before a top-up can go through. Static state such
 * as DBHelper.DATABASE_VERSION, Loading.done and HttpConfig.card_number_value is set or read
 * directly, and the version is put back after use. failRequests and stopping the server are used
 * to check what a screen does when no reply comes.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galdeno.ibrand.DBHelper;
import com.tallelio.server.Wallet;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class OlderScreensTest extends AppTestCase {

	Time2Tea openTeaCard() {
		signInToMain(DEMO, DEMO_PASSWORD);
		Time2Tea tea = start(Time2Tea.class);
		// The member id shows once the tea card has loaded from the server.
		waitUntil(() -> text(tea, R.id.user_id).equals("T2T000001"));
		return tea;
	}

	@Test
	public void theTeaCardShowsItsMemberAndHandsItOnToTheOtherScreens() {
		Time2Tea tea = openTeaCard();
		assertEquals(Arrays.asList("Chan Tai Man", "66123456", "demo@wallet.example", "2026-01-06", "12", "2,000.00"),
				Arrays.asList(text(tea, R.id.member_name), text(tea, R.id.cell_phone_number), text(tea, R.id.time2tea_email),
						text(tea, R.id.date_of_registration), text(tea, R.id.tea_available_evidence), text(tea, R.id.available_tv)));
		// The next start shows what was saved at once, before the server answers.
		server.stop();
		// With the server stopped, only values saved by the first visit can fill this screen.
		Time2Tea again = start(Time2Tea.class);
		assertEquals("T2T000001", text(again, R.id.user_id));
		assertEquals("2,000.00", text(again, R.id.available_tv));

		// A newer version of the saved tables starts them afresh.
		DBHelper.DATABASE_VERSION = 2;
		try {
			assertEquals(0, DatabaseUtils.queryNumEntries(new DBHelper(again).getReadableDatabase(), "T2TSummaryResult"));
		} finally {
			DBHelper.DATABASE_VERSION = 1;
		}
	}

	@Test
	public void theTeaCardsRecordListsShowTheirRecordsByDate() {
		Time2Tea tea = openTeaCard();
		// Buttons, screens and expected texts are parallel arrays, one entry for each record list.
		int[] buttons = { R.id.tea_card_usage_records, R.id.tv_usage_records, R.id.gift_list, R.id.topup_records };
		Class<?>[] screens = { TeaCardDetail.class, TVConsumerDetail.class, Time2TeaGiftDetail.class, TopUpDetail.class };
		// Each record shows its date, description and amount; the top-up records list shows
		// nothing.
		String[][] shown = { { "2026-02-14", "Tea tasting", "-3.00", "2026-01-06", "Welcome certificates", "15.00" },
				{ "2026-01-06", "Travel vouchers issued", "2,000.00" }, { "2026-02-01", "Spring Festival gift", "88.00" }, {} };
		for (int i = 0; i < buttons.length; i++) {
			click(tea, buttons[i]);
			// Each screen class is treated as a Time2TeaGiftDetail; asSubclass throws if one is
			// not.
			Time2TeaGiftDetail records = follow(tea, screens[i].asSubclass(Time2TeaGiftDetail.class));
			ExpandableListView list = (ExpandableListView) records.findViewById(R.id.time2_tea_gift_detail_expandableListView);
			waitUntil(() -> list.getAdapter() != null);
			assertEquals(Arrays.asList(shown[i]), shownTexts(list));
		}
		// With no reply, the loading screen closes and says so.
		failRequests(true);
		click(tea, R.id.gift_list);
		// The gift list screen opens Loading, which closes with an error toast when no reply
		// comes.
		Loading loading = follow(follow(tea, Time2TeaGiftDetail.class), Loading.class);
		waitUntil(() -> tea.getString(R.string.other_error).equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(loading::isFinishing);
	}

	@Test
	public void theMemberDetailsShowTheCardHolderAndOpenTheCardsScreens() {
		signInToMain(DEMO, DEMO_PASSWORD);
		MemberInformation information = start(MemberInformation.class);
		click(information, R.id.imageView2);
		MemberDetails details = follow(information, MemberDetails.class);
		// Opening the details finishes the member information screen.
		assertTrue(information.isFinishing());
		waitUntil(() -> text(details, R.id.available_balance).equals("1,500.00"));
		assertEquals(Arrays.asList("Chan Tai Man", "5100 0000 0000 0001", "Active"),
				Arrays.asList(text(details, R.id.user_name), text(details, R.id.card_num), text(details, R.id.effective_date)));
		int[] buttons = { R.id.consumer_records, R.id.mcTopUp, R.id.mcTopUpRecords };
		Class<?>[] screens = { CardTransactionInfoActivity.class, TopUpActivity.class, TopUpRecordsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(details, buttons[i]);
			Intent next = Shadows.shadowOf(details).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	/** MemberDetails saves the card holder and balance, which the top-up screens read. */
	void saveCardHolder() {
		// The image is given as a drawable URL made from a resource id.
		MemberDetails details = start(MemberDetails.class, new Intent().putExtra("imageUrl", "drawable://" + R.drawable.cardlayout_2a));
		waitUntil(() -> text(details, R.id.available_balance).equals("1,500.00"));
	}

	/** Types the amount as a soft keyboard does, with no key events, and taps next. */
	static void typeAmount(TopUp topUp, String amount) {
		type(topUp, R.id.Topup_Value, amount);
		click(topUp, R.id.Label_next);
	}

	@Test
	public void travelVouchersTopUpThePrepaidCard() {
		// With no travel vouchers saved, no amount goes on.
		TopUp none = start(TopUp.class);
		typeAmount(none, "600");
		assertEquals(none.getString(R.string.error_field_TopUp), ((EditText) none.findViewById(R.id.Topup_Value)).getError().toString());

		Time2Tea tea = openTeaCard();
		// The tea card and the member details must both have loaded, since the top-up screen reads
		// what they saved.
		saveCardHolder();
		click(tea, R.id.prepaid_card_recharge);
		TopUp topUp = follow(tea, TopUp.class);
		assertEquals(Arrays.asList("5100 0000 0000 0001", "1,500.00", "2,000.00", "1:1"), Arrays.asList(text(topUp, R.id.CardNum),
				text(topUp, R.id.AvailableBalance), text(topUp, R.id.TV), text(topUp, R.id.exchange_rate)));
		// 400 is below the minimum payment, and 2500 is more than the 2,000.00 in vouchers.
		typeAmount(topUp, "400");
		assertEquals(topUp.getString(R.string.error_field_minipay), ((EditText) topUp.findViewById(R.id.Topup_Value)).getError().toString());
		typeAmount(topUp, "2500");
		assertEquals(topUp.getString(R.string.error_field_TopUp), ((EditText) topUp.findViewById(R.id.Topup_Value)).getError().toString());
		typeAmount(topUp, "600");
		// At the 1:1 rate, 600 vouchers give 600 on the card.
		assertEquals("600", text(topUp, R.id.return_TV));

		// With no reply, the top-up fails, and the user can try again.
		failRequests(true);
		// The accepted 600 has already opened the confirm screen.
		TopUpConfirm confirm = follow(topUp, TopUpConfirm.class);
		// 1,500 + 600 = 2,100 on the card after the top-up, and 2,000 − 600 = 1,400 in vouchers
		// left.
		assertEquals(Arrays.asList("600.00", "2,100.00", "600.00", "1,400.00"), Arrays.asList(text(confirm, R.id.TopupAmount),
				text(confirm, R.id.TopupAmountAfter), text(confirm, R.id.UesedTV), text(confirm, R.id.TopupTVAfter)));
		click(confirm, R.id.Label_confirm_topup);
		answerAlert(confirm.getString(R.string.msg_topup_confirm));
		waitUntil(confirm::isFinishing);
		assertEquals(confirm.getString(R.string.msg_topup_failed), ShadowToast.getTextOfLatestToast());
		failRequests(false);
		// The TopUp screen is still open, so tapping next again starts a new confirm screen.
		click(topUp, R.id.Label_next);
		confirm = follow(topUp, TopUpConfirm.class);
		click(confirm, R.id.Label_confirm_topup);
		answerAlert(confirm.getString(R.string.msg_topup_confirm));
		PrepaidCardRecharge done = follow(confirm, PrepaidCardRecharge.class);
		assertTrue(topUp.isFinishing());
		assertEquals("2,100.00", text(done, R.id.TopupAmountAfter));
		// The server keeps the new balance as a BigDecimal and the vouchers left as a string in
		// the card's t2t JSON.
		Wallet.PrepaidCard card = server.wallet.prepaidCard("5100000000000001");
		assertEquals(new BigDecimal("2100.00"), card.balance);
		assertEquals("1400.00", card.t2t.optString("tv"));

		// Completing goes back to the tea card, which reloads the 1,400.00 left.
		Shadows.shadowOf(done).clickMenuItem(R.id.action_complete);
		Time2Tea again = follow(done, Time2Tea.class);
		waitUntil(() -> text(again, R.id.available_tv).equals("1,400.00"));
	}

	@Test
	public void theLoadingScreenClosesOnceItsFlagIsSetAndStopsPolling() {
		Loading.done = false;
		Loading loading = start(Loading.class);
		// The flag is set after the start, so the screen has to pick it up from its own polling.
		Loading.done = true;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(loading.isFinishing());
		// A zero next task time means no further poll is queued on the main looper.
		assertEquals(Duration.ZERO, Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void theCardsSummaryScreenListsTheCardsAndOpensEach() {
		signInToMain(DEMO, DEMO_PASSWORD);
		CardsSummaryActivity summary = start(CardsSummaryActivity.class);
		ListView cards = rows(summary.findViewById(R.id.listView), 4);
		// This screen shows the balance with no decimals.
		assertEquals(Arrays.asList("Prepaid card", "Details", "Balance", "1,500"), shownTexts(cards.getChildAt(0)));
		Class<?>[] screens = { MemberDetails.class, IPointActivity.class, CardDetail.class };
		// Rows 0, 1 and 3 are opened from their detail buttons; row 2 is not checked.
		int[] rows = { 0, 1, 3 };
		for (int i = 0; i < screens.length; i++) {
			cards.getChildAt(rows[i]).findViewById(R.id.detail).performClick();
			Intent next = Shadows.shadowOf(summary).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i == 0)
				assertEquals(com.http.ibrand.HttpConfig.Domain + "/images/cards/mc.png", next.getStringExtra("imageUrl"));
		}
	}

	@Test
	public void theComplexScreenListsTheCardSummaryByCard() {
		signInToMain(DEMO, DEMO_PASSWORD);
		Complex complex = start(Complex.class);
		ExpandableListView list = (ExpandableListView) complex.findViewById(R.id.complex_expandableListView);
		// The test waits for an adapter and more than five child views, so the groups have been
		// expanded.
		waitUntil(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 5);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		// Amounts here show no thousands separators.
		assertEquals(Arrays.asList("預付卡", "餘額", "1500.00", "iPoint", "iPoint", "2000", "海港航空會員卡", "里數", "12000", "蓮花會員卡", "蓮花積分", "5000", "餐飲積分", "800"),
				shownTexts(list));
	}

	@Test
	public void theOtherSignInScreenSignsInAndRegisters() {
		UserLoginActivity login = start(UserLoginActivity.class);
		click(login, R.id.register);
		assertEquals(Registration.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		type(login, R.id.username, DEMO);
		type(login, R.id.password, "wrong-password");
		click(login, R.id.sign_in_button);
		// A wrong password gives an alert and keeps the user on the sign-in screen.
		answerAlert(login.getString(R.string.error_incorrect_password));
		type(login, R.id.password, DEMO_PASSWORD);
		click(login, R.id.sign_in_button);
		follow(login, ActionbarTabListener.class);
		// Signing in stores the prepaid card number in the static HttpConfig.card_number_value.
		assertEquals("5100000000000001", com.http.ibrand.HttpConfig.card_number_value);

		// With stored credentials it goes straight to the main screen.
		UserLoginActivity again = start(UserLoginActivity.class);
		// With the credentials stored by the sign-in above, the screen finishes at once and opens
		// the main screen.
		assertTrue(again.isFinishing());
		follow(again, ActionbarTabListener.class);
	}

	@Test
	public void theRegisterSelectionScreenHasItsTitleAndUpButton() {
		RegisterSelectionActivity selection = start(RegisterSelectionActivity.class);
		assertEquals(selection.getString(R.string.title_activity_register_selection), selection.getActionBar().getTitle());
		// The up button finishes the screen.
		Shadows.shadowOf(selection).clickMenuItem(android.R.id.home);
		assertTrue(selection.isFinishing());
	}
}
