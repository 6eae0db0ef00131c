/*
 * Walks both registration forms that Login's register button offers, the prepaid card form (choice
 * 0) and the member card form (choice 1), against the replacement server. The tests check the
 * client's field errors, the server's refusals and the user that a successful send creates in
 * server.wallet. Each successful path first sends with requests failing, so the network-error
 * toast is seen before the real registration. Each then signs the new user in and checks the card
 * number that sign-in keeps.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.http.ibrand.HttpConfig;
import com.tallelio.server.Wallet;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestCase {

	/** Login's register button, and the given choice of its select box. */
	static <T extends Activity> T openRegistration(int choice, Class<T> screen) {
		Login login = follow(start(Opening.class), Login.class);
		// The register click is retried inside the wait until the choice dialog exists.
		waitUntil(() -> { click(login, R.id.register); return ShadowAlertDialog.getLatestAlertDialog() != null; });
		// The item index picks the form: 0 for the prepaid card, 1 for the member card, as these
		// tests use it.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return follow(login, screen);
	}

	static void fill(Registration form, String card, String pin, String loginName) {
		type(form, R.id.card_no, card);
		type(form, R.id.card_password, pin);
		type(form, R.id.name, "Lee Siu Ming");
		type(form, R.id.id_number, "7654321(0)");
		type(form, R.id.username, loginName);
		type(form, R.id.password, "secret99");
		type(form, R.id.password_again, "secret99");
		type(form, R.id.email, "lee@wallet.mo");
		type(form, R.id.phone_number, "66778899");
		type(form, R.id.answer1, "Wong");
		type(form, R.id.answer2, "Macau");
	}

	/** Sends the form once with the request failing, which says so, then again, which registers. */
	static void sendAfterAFailedRequest(Activity form) {
		failRequests(true);
		click(form, R.id.submit_button);
		waitUntil(() -> form.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		// Requests are let through again before the second send, so it can reach the server.
		failRequests(false);
		click(form, R.id.submit_button);
		answerAlert(form.getString(R.string.registerSuccess));
	}

	@Test
	public void aPrepaidCardRegistersANewUserWhoSignsInWithIt() {
		Registration form = openRegistration(0, Registration.class);
		fill(form, "5100000000000002", "222222", "leesm");
		sendAfterAFailedRequest(form);
		// The form closes after the success alert is answered.
		assertTrue(form.isFinishing());
		Wallet.User user = server.wallet.user("leesm");
		// Neither value is typed by fill, so both come from the form's own defaults.
		assertEquals("853", user.mobileCode);
		assertEquals("JM", user.docType);

		follow(signIn("leesm", "secret99"), TutorialActivity.class);
		// The new user's prepaid card number is kept after sign-in.
		assertEquals("5100000000000002", HttpConfig.card_number_value);
	}

	@Test
	public void theFormIsCheckedBeforeItIsSent() {
		Registration form = openRegistration(0, Registration.class);
		// Fourteen digits fail the length check before any request is sent.
		fill(form, "51000000000000", "222222", "leesm");
		click(form, R.id.submit_button);
		assertEquals(form.getString(R.string.error_card_num_length_not_16), ((EditText) form.findViewById(R.id.card_no)).getError().toString());
		// The capital letter in the login name is refused on the client.
		fill(form, "5100000000000002", "222222", "Leesm");
		click(form, R.id.submit_button);
		assertEquals(form.getString(R.string.error_username_only_lowercase), ((EditText) form.findViewById(R.id.username)).getError().toString());
		// Neither send created the user.
		assertEquals(null, server.wallet.user("leesm"));
	}

	@Test
	public void theServerRefusesUnknownWrongAndTakenCardsAndATakenName() {
		Registration form = openRegistration(0, Registration.class);
		// Each row changes one field of an otherwise valid send: an unknown card, a wrong PIN, a
		// card already owned, and a login name already in use. The last item is the alert text
		// expected.
		String[][] refusals = {
			{ "5100000000009999", "222222", "leesm", "The card number is unknown." },
			{ "5100000000000002", "000000", "leesm", "The card PIN is wrong." },
			{ "5100000000000001", "123456", "leesm", "This card is already registered." },
			{ "5100000000000002", "222222", DEMO, "This login name is already in use." } };
		for (String[] refusal : refusals) {
			fill(form, refusal[0], refusal[1], refusal[2]);
			click(form, R.id.submit_button);
			answerAlert(refusal[3]);
		}
		assertEquals(null, server.wallet.user("leesm"));
		// The card is still unowned, so no refusal left it half-registered.
		assertEquals(null, server.wallet.prepaidCard("5100000000000002").owner);
	}

	@Test
	public void aMemberCardRegistersANewUserWhoHoldsThatCard() {
		RegistrationMemberCardActivity form = openRegistration(1, RegistrationMemberCardActivity.class);
		Spinner cards = (Spinner) form.findViewById(R.id.membership_card);
		waitUntil(() -> cards.getAdapter() != null);
		// There are three entries, and the one at index 1 is the card chosen here.
		assertEquals(3, cards.getCount());
		assertEquals("Lotus Rewards", cards.getItemAtPosition(1));
		cards.setSelection(1);
		type(form, R.id.card_no, "8800210000000077");
		type(form, R.id.name, "Ho Ka Yan");
		type(form, R.id.username, "hoky");
		type(form, R.id.password, "secret99");
		type(form, R.id.password_again, "secret99");
		type(form, R.id.phone_number, "66001122");
		sendAfterAFailedRequest(form);

		assertEquals("8800210000000077", server.wallet.user("hoky").memberCards.get(0).memberCardNum);
		// The new member card keeps the type chosen in the spinner.
		assertEquals(21, server.wallet.user("hoky").memberCards.get(0).type.optInt("cardId"));
		follow(signIn("hoky", "secret99"), TutorialActivity.class);
		// A user registered with a member card has no prepaid card, so the kept card number is
		// empty.
		assertEquals("", HttpConfig.card_number_value);
	}
}
