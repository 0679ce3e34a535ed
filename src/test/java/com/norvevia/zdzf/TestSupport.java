package com.norvevia.zdzf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import backend.Backend;
import backend.Store;
import com.norvevia.zdzf.entity.Employee;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the stub backend once per JVM (fresh state per call) and waits on the app's main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The stub backend with its state fresh from the seed. */
	public static Store server() throws Exception {
		return Backend.start().store();
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			main.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Pulls a list down far enough for AutoListView to refresh, and lets go. */
	public static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 400; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/**
	 * Lets the server fail one load-more of a list and waits until the list offers "more" again (and shows the toast,
	 * when one is given), then asks for that page again.
	 */
	public static void moreAfterAFailure(Store store, String path, View more, String toast) throws InterruptedException {
		store.failing.add(path);
		more.performClick();
		until(() -> more.getVisibility() == View.VISIBLE && (toast == null || toast.equals(ShadowToast.getTextOfLatestToast())));
		store.failing.remove(path);
		more.performClick();
	}

	/** Picks colleagues by name in WorkmateActivity and confirms. */
	public static void pick(Activity workmate, String... names) throws InterruptedException {
		ListView list = (ListView) workmate.findViewById(R.id.country_lvcountry);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Arrays.asList(names).contains(((Employee) list.getAdapter().getItem(i)).getTeName())) {
				list.performItemClick(null, i, i);
			}
		}
		workmate.findViewById(R.id.workmate_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the login screen as a user of the seed; gives the intent that opens the home screen. */
	public static Intent login(String loginName) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(loginName);
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.loginbtn).performClick();
		until(login::isFinishing);
		return shadowOf(login).getNextStartedActivity();
	}
}
