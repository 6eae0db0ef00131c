/*
 * Runs Opening and Login under plain Robolectric, without the shared test base or its server.
 * Opening must start Login and finish. Login, built from that same intent, must show its form, its
 * email and password fields and its sign-in button.
 */
package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void openingHandsOnToLoginAndItsFormShows() {
		Opening opening = Robolectric.buildActivity(Opening.class).setup().get();
		Intent next = Shadows.shadowOf(opening).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(opening.isFinishing());

		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		assertNotNull(login.findViewById(R.id.email));
		assertNotNull(login.findViewById(R.id.password));
		assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
	}
}
