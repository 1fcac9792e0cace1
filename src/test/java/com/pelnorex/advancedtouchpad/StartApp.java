package com.pelnorex.advancedtouchpad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: brings AdvancedTouchpadActivity up in Robolectric with "ipAddress" pointed
 * at 127.0.0.1 and moves a finger over the touchpad and taps, so the server stand-in prints what
 * it receives. Left out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ipAddress", "127.0.0.1").commit();
		AdvancedTouchpadActivity a = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		AdvancedTouchpadSurfaceView v = (AdvancedTouchpadSurfaceView) shadowOf(a).getContentView();
		v.surfaceCreated(v.getHolder());
		float x = v.getWidth() * 0.4f, y = v.getHeight() * 0.45f;
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(50);
		for (int i = 1; i <= 5; i++) {
			v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 4 * i, y + 2 * i, 0));
		}
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 20, y + 10, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		Thread.sleep(300);
		System.out.println("AdvancedTouchpadActivity started, sending to " + v.ip);
	}
}
