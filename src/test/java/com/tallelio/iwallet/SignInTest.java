/*
 * Checks sign-in from Login against the replacement server. It covers the tutorial after a first
 * sign-in, the pass straight through on a later start, the field errors, and the push token and
 * language that signing in sends. Login and TutorialActivity hand on to each other: after sign-in
 * the tutorial follows, and its last page leads back through Login to the main screen. When opened
 * from the settings tab, the tutorial just finishes.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.http.ibrand.HttpConfig;
import com.simple.util.SimpleStorage;

import org.junit.Test;
import org.robolectric.Shadows;

public class SignInTest extends AppTestCase {

	@Test
	public void rightPasswordGoesThroughTheTutorialToTheMainScreen() {
		TutorialActivity tutorial = follow(signIn(DEMO, DEMO_PASSWORD), TutorialActivity.class);
		assertEquals("5100000000000001", HttpConfig.card_number_value);
		// Sign-in stores the login name for later starts.
		assertEquals(DEMO, SimpleStorage.get("username", tutorial));

		ViewPager pages = (ViewPager) tutorial.findViewById(R.id.detailImagePager);
		assertEquals(3, pages.getAdapter().getCount());
		tapLastPage(tutorial);
		// Tapping the last page marks the tutorial as seen.
		assertFalse(SimpleStorage.getBoolean("showTutorial", true, tutorial));
		// Login goes on with the stored credentials, and the tutorial, now seen, hands on.
		Login login = follow(tutorial, Login.class);
		follow(follow(login, TutorialActivity.class), ActionbarTabListener.class);
	}

	@Test
	public void aSignedInUserGoesStraightThroughOnANewStart() {
		signInToMain(DEMO, DEMO_PASSWORD);
		// Clearing the name first shows that the new start restores it from storage.
		HttpConfig.login_name_value = null;
		Login login = follow(start(Opening.class), Login.class);
		// Login finishes at once and hands on without its form.
		assertTrue(login.isFinishing());
		follow(follow(login, TutorialActivity.class), ActionbarTabListener.class);
		assertEquals(DEMO, HttpConfig.login_name_value);
	}

	@Test
	public void wrongPasswordAndEmptyFieldsShowTheirErrors() {
		Login login = signIn(DEMO, "wrong-password");
		EditText password = (EditText) login.findViewById(R.id.password);
		waitUntil(() -> password.getError() != null);
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
		// A wrong password starts no other screen.
		assertEquals(null, Shadows.shadowOf(login).getNextStartedActivity());

		type(login, R.id.email, "");
		click(login, R.id.sign_in_button);
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
		assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
	}

	@Test
	public void signInRegistersThePushTokenAndTheLanguage() {
		signIn(DEMO, DEMO_PASSWORD);
		// The server stores a language only for a token it already holds, so the wait needs both.
		waitUntil(() -> !server.wallet.user(DEMO).tokens.isEmpty() && server.wallet.user(DEMO).lang.equals("en"));
		assertTrue(server.wallet.user(DEMO).tokens.contains(com.google.android.gcm.GCMRegistrar.getRegistrationId(org.robolectric.RuntimeEnvironment.getApplication())));
	}

	@Test
	public void theTutorialOpensFromTheSettingsTabAndReturnsThere() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// Page 4 of the main screen holds the introduction button.
		page(main, 4).findViewById(R.id.intro_button).performClick();
		TutorialActivity tutorial = follow(main, TutorialActivity.class);
		tapLastPage(tutorial);
		assertTrue(tutorial.isFinishing());
		// Opened from settings, the tutorial just finishes instead of starting another screen.
		assertEquals(null, Shadows.shadowOf(tutorial).getNextStartedActivity());
	}

	/** Shows the last page and taps its picture. */
	static void tapLastPage(TutorialActivity tutorial) {
		ViewPager pages = (ViewPager) tutorial.findViewById(R.id.detailImagePager);
		pages.setCurrentItem(2);
		waitUntil(() -> findLastPageImage(pages) != null);
		findLastPageImage(pages).performClick();
	}

	static android.view.View findLastPageImage(ViewPager pages) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			android.view.View page = pages.getChildAt(i);
			// A ViewPager keeps several pages as children, and their order need not follow the
			// page order. So the page is found by its visible text view, not by its index.
			if (page.findViewById(R.id.textview).getVisibility() == android.view.View.VISIBLE)
				return page.findViewById(R.id.image);
		}
		// This gives null until that page is laid out, which tapLastPage waits for.
		return null;
	}
}
