package com.tallelio.iwallet;

import android.app.Activity;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The start: starts the replacement server, launches Opening under Robolectric and prints each
 * screen that it reaches; at Login it signs in the demo user. Run by the README's start command;
 * the test run leaves it out.
 */
public class StartApp extends AppTestCase {

	/** The screens go here; what the app itself prints goes to target/start.log. */
	static PrintStream out = System.out;

	@Test
	public void start() throws Exception {
		PrintStream log = new PrintStream(new FileOutputStream("target/start.log"), true);
		System.setOut(log);
		System.setErr(log);
		Activity activity = start(Opening.class);
		print(activity);
		Intent next;
		for (int screens = 1; screens < 20 && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; screens++) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = start(screen, next);
			print(activity);
			if (activity instanceof Login && !activity.isFinishing()) {
				out.println("-- signing in as " + DEMO);
				type(activity, R.id.email, DEMO);
				type(activity, R.id.password, DEMO_PASSWORD);
				click(activity, R.id.sign_in_button);
				Activity login = activity;
				waitUntil(() -> login.isFinishing());
			}
		}
	}

	/** Prints the activity's class, its title and the texts that it shows. */
	static void print(Activity activity) {
		out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		for (String text : shownTexts(activity.getWindow().getDecorView()))
			out.println("   " + text);
	}
}
