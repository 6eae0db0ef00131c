package com.tallelio.iwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.http.ibrand.HttpConfig;
import com.simple.util.SimpleStorage;
import com.tallelio.server.WalletServer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app's screens under Robolectric, on a screen tall enough to show every row of the
 * lists, against the replacement server, started afresh on its
 * seed for each test. The demo user of the seed is "demo" with the password "demo1234".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class AppTestCase {

	protected static final String DEMO = "demo", DEMO_PASSWORD = "demo1234";

	protected WalletServer server;

	@Before
	public void startServer() throws Exception {
		// The app keeps its session in static fields, which outlive one test.
		HttpConfig.login_name_value = null;
		HttpConfig.login_password_value = null;
		HttpConfig.card_number_value = null;
		UserInfo.COUNTRY = "ENG";
		UserInfo.cardList = null;
		UserInfo.ipoint = null;
		Login.getGCMnum = 0;
		ActionbarTabListener.cardListFirstTimeLoading = true;
		ActionbarTabListener.activityListFirstTimeLoading = true;
		IVoucherActivity.mViewPager = null;
		server = WalletServer.start();
	}

	@After
	public void stopServer() {
		// The screens end as they do when the user leaves the app.
		for (ActivityController<?> controller : controllers.values())
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already ended
			}
		controllers.clear();
		server.stop();
	}

	/** Runs the main looper and waits for the background work until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.put(controller.get(), controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Lets the tasks that the screens started finish, and their results reach the screens. */
	protected static void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		ShadowLooper.idleMainLooper();
	}

	/** Sends the app's requests to a path that the server doesn't serve, so that each fails; or back. */
	protected static void failRequests(boolean fail) {
		HttpConfig.URL = HttpConfig.Domain + (fail ? "/none/" : "/WcfServiceApp/Service1.svc/");
	}

	private static NetworkInfo network;

	/** Takes the network away, or gives it back. */
	protected static void online(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online)
			network = connectivity.getActiveNetworkInfo();
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
	}

	/** Leaves the screen for good, as the back button does. */
	protected static void leave(Activity activity) {
		controllers.remove(activity).pause().stop().destroy();
	}

	/** Leaves the screen and comes back to it. */
	protected static void comeBack(Activity activity) {
		controllers.get(activity).pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent());
	}

	/** Waits until the activity starts the given screen, passing over the others it starts, and builds it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent next;
			while (found[0] == null && (next = Shadows.shadowOf(from).getNextStartedActivity()) != null)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return start(screen, found[0]);
	}

	/** Opening, then Login with the given name and password typed and sent. */
	protected static Login signIn(String name, String password) {
		Login login = follow(start(Opening.class), Login.class);
		type(login, R.id.email, name);
		type(login, R.id.password, password);
		click(login, R.id.sign_in_button);
		return login;
	}

	/** Signs in with the tutorial already seen, and goes on to the main screen. */
	protected static ActionbarTabListener signInToMain(String name, String password) {
		SimpleStorage.put("showTutorial", false, RuntimeEnvironment.getApplication());
		return follow(follow(signIn(name, password), TutorialActivity.class), ActionbarTabListener.class);
	}

	/** Shows a page of the screen's pager of fragments, once its view is made, and gives it. */
	protected static View page(FragmentActivity screen, int position) {
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(position);
		String tag = "android:switcher:" + R.id.pager + ":" + position;
		waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& screen.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** A page's list, once it shows this many rows; with none, once it shows its "no record" text. */
	protected static ListView pageRows(FragmentActivity screen, int position, int count) {
		View page = page(screen, position);
		if (count == 0)
			waitUntil(() -> page.findViewById(R.id.no_record).isShown());
		return rows(page.findViewById(R.id.listView), count);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts that a view shows, field hints in brackets. */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (!view.isShown())
			return texts;
		if (view instanceof EditText)
			texts.add("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The shown view that holds this text, or null. */
	protected static View withText(View view, String text) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (withText(((ViewGroup) view).getChildAt(i), text) != null)
					return withText(((ViewGroup) view).getChildAt(i), text);
		return null;
	}

	/** Waits until the list shows this many rows. */
	protected static ListView rows(View list, int count) {
		waitUntil(() -> ((ListView) list).getChildCount() == count);
		return (ListView) list;
	}

	/** Waits for an alert with this message and presses its positive button. */
	protected static void answerAlert(String message) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(false, alert.isShowing());
	}
}
