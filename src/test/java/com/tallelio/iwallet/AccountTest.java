/*
 * Signs the demo user in against the replacement server and checks account settings end to end:
 * password change validation and effect, language switching with restart, and sign-out cleanup.
 * The changePassword helper opens the change-password screen from the main pager, fills all three
 * fields and presses change. It returns the screen so the caller can answer the alerts that
 * follow.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galdeno.ibrand.DB_iPointUsage;
import com.google.android.gcm.GCMRegistrar;
import com.http.ibrand.HttpConfig;
import com.simple.util.SimpleStorage;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class AccountTest extends AppTestCase {

	static ChangePasswordActivity changePassword(ActionbarTabListener main, String oldPassword, String newPassword, String again) {
		// Page 4 of the main pager holds both the password and the language buttons.
		page(main, 4).findViewById(R.id.change_password_button).performClick();
		ChangePasswordActivity screen = follow(main, ChangePasswordActivity.class);
		type(screen, R.id.et_oldPassword, oldPassword);
		type(screen, R.id.et_newPassword, newPassword);
		type(screen, R.id.et_newPasswordAgain, again);
		click(screen, R.id.change_button);
		return screen;
	}

	@Test
	public void theOldPasswordMustMatchAndThenOnlyTheNewOneSignsIn() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// A mismatched confirmation and a too-short password are each refused locally with one
		// alert. A wrong old password passes those checks, asks for confirmation and is then
		// refused by the server, leaving the server's password unchanged.
		ChangePasswordActivity screen = changePassword(main, DEMO_PASSWORD, "newpass1", "newpass2");
		answerAlert(screen.getString(R.string.setting_error_password_not_equal));
		screen = changePassword(main, DEMO_PASSWORD, "new", "new");
		answerAlert(screen.getString(R.string.setting_error_six2twenty));
		screen = changePassword(main, "not-my-password", "newpass1", "newpass1");
		answerAlert(screen.getString(R.string.ch_changePasswordConfirmMessage));
		answerAlert("The old password is wrong.");
		assertEquals(DEMO_PASSWORD, server.wallet.user(DEMO).password);

		screen = changePassword(main, DEMO_PASSWORD, "newpass1", "newpass1");
		answerAlert(screen.getString(R.string.ch_changePasswordConfirmMessage));
		answerAlert(screen.getString(R.string.ch_passwordChanged));
		assertTrue(screen.isFinishing());
		// On success the new password is also saved in local storage.
		assertEquals("newpass1", SimpleStorage.get("password", screen));

		// Removing the stored user name forces a typed sign-in: the old password then puts an
		// error on the password field, while the new one leads on to the tutorial.
		SimpleStorage.remove("username", screen);
		Login login = signIn(DEMO, DEMO_PASSWORD);
		waitUntil(() -> ((EditText) login.findViewById(R.id.password)).getError() != null);
		follow(signIn(DEMO, "newpass1"), TutorialActivity.class);
	}

	@Test
	public void theLanguageIsStoredSentAndKeptAndTheAppRestarts() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		// The server receives the language at sign-in; English is the default after setup.
		waitUntil(() -> server.wallet.user(DEMO).lang.equals("en"));
		page(main, 4).findViewById(R.id.lang_button).performClick();
		Setting setting = follow(main, Setting.class);
		// Radio 2 is checked for English; radio 1 chooses Chinese, stored locally as CHN and sent
		// to the server as cn.
		assertTrue(((android.widget.RadioButton) setting.findViewById(R.id.Language_radio2)).isChecked());
		click(setting, R.id.Language_radio1);
		click(setting, R.id.Language_button);

		assertEquals("CHN", SimpleStorage.get("country", setting));
		waitUntil(() -> server.wallet.user(DEMO).lang.equals("cn"));
		// SwitchReceiver got the broadcast and opened the main screen.
		Intent fromReceiver = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActionbarTabListener.class.getName(), fromReceiver.getComponent().getClassName());
		Opening opening = follow(setting, Opening.class);
		assertEquals(Locale.SIMPLIFIED_CHINESE, opening.getResources().getConfiguration().locale);

		// A fresh Opening must read CHN back from storage and overwrite this reset value.
		UserInfo.COUNTRY = "ENG";
		start(Opening.class);
		assertEquals("CHN", UserInfo.COUNTRY);
	}

	@Test
	public void signingOutClearsTheSessionAndTheToken() {
		ActionbarTabListener main = signInToMain(DEMO, DEMO_PASSWORD);
		waitUntil(() -> !server.wallet.user(DEMO).tokens.isEmpty());
		DB_iPointUsage usage = new DB_iPointUsage(main);
		// Adds one local usage row so the test can see sign-out empty that table.
		usage.addData("IV00000001", "2026-01-05 09:00:00", "2026-01-05", "09:00", "2000", "a", "b", "c");
		Shadows.shadowOf(main).clickMenuItem(R.id.logout);
		answerAlert(main.getString(R.string.logout_confirm));
		Logout logout = follow(main, Logout.class);

		// The server drops the push tokens and the local registration id is cleared; both happen
		// asynchronously.
		waitUntil(() -> server.wallet.user(DEMO).tokens.isEmpty());
		waitUntil(() -> GCMRegistrar.getRegistrationId(logout).isEmpty());
		assertEquals("", SimpleStorage.get("username", logout));
		assertEquals("", SimpleStorage.get("password", logout));
		assertEquals(null, HttpConfig.login_name_value);
		assertEquals(0, usage.getDataList().size());
		// A new sign-in is needed: Login stays, where stored credentials would have gone on.
		Login login = follow(follow(logout, Opening.class), Login.class);
		assertFalse(login.isFinishing());
	}
}
