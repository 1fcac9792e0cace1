package com.pelnorex.advancedtouchpad;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest extends TouchpadTestBase {
	/**
	 * Pointer index 1 shifted into the action's index bits, so ACTION_POINTER_DOWN | POINTER_1
	 * reports the second finger.
	 */
	static final int POINTER_1 = 1 << ACTION_POINTER_INDEX_SHIFT;

	@Test
	public void oneFingerMovesByScaledAndAcceleratedDeltas() throws Exception {
		start();
		float x = w(0.4), y = h(0.45);
		touch(ACTION_DOWN, x, y);
		// A 3, 4 step is under the threshold and goes out unchanged.
		touch(ACTION_MOVE, x + 3, y + 4);
		touch(ACTION_MOVE, x + 33, y + 4); // 30 px: 6 + 24^1.5 with acceleration 50, threshold 6
		touch(ACTION_UP, x + 33, y + 4);
		// 24^1.5 is about 117.6, plus 6 gives about 123.6, which arrives as 123.
		expect("M3*4*", "M123*0*");

		prefs.edit().putInt("sensitivityPref", 6).commit(); // every 4 px move one
		start();
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 12, y);
		touch(ACTION_UP, x + 12, y);
		expect("M3*0*");
	}

	@Test
	public void tapsClickLockAndHoldToRightClick() throws Exception {
		start();
		tap(0.4, 0.45);
		expect("LC");

		float x = w(0.4), y = h(0.45);
		tap(0.4, 0.45);
		touch(ACTION_DOWN, x, y); // inside the 125 ms after a tap: tap lock
		touch(ACTION_MOVE, x + 6, y);
		touch(ACTION_UP, x + 6, y); // a drag, not a tap: the button stays down
		Thread.sleep(200);
		tap(0.4, 0.45); // the next tap releases the lock
		// The earlier tap sends no LC: the touch within 125 ms turns it into LD, and the releasing
		// tap gives LU alone.
		expect("LD", "M6*0*", "LU");

		touch(ACTION_DOWN, x, y);
		// Holding about 700 ms without moving gives a right click.
		Thread.sleep(700);
		touch(ACTION_UP, x, y);
		expect("RC");

		// With auto release, the lift after the drag sends LU by itself, with no extra tap needed.
		prefs.edit().putBoolean("enableAutoTapLockRelease", true).commit();
		start();
		tap(0.4, 0.45);
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 6, y);
		Thread.sleep(200);
		touch(ACTION_UP, x + 6, y);
		expect("LD", "M6*0*", "LU");

		prefs.edit().putBoolean("enableTapToClick", false).putBoolean("enableTapLock", false)
				.putBoolean("enableHoldToRightClick", false).commit();
		start();
		tap(0.4, 0.45);
		tap(0.4, 0.45);
		touch(ACTION_DOWN, x, y);
		Thread.sleep(700);
		touch(ACTION_UP, x, y);
		// With tapping, tap lock and hold all turned off, none of these gestures sends anything.
		expect();
	}

	@Test
	public void buttonsSendDownAndUpSwappedOrHidden() throws Exception {
		start();
		// The row at 90 % height holds the left, middle and right buttons; each tap there gives a
		// down and an up rather than a click.
		tap(0.2, 0.9);
		tap(0.5, 0.9);
		tap(0.8, 0.9);
		expect("LD", "LU", "mD", "mU", "RD", "RU");

		prefs.edit().putBoolean("swapButtons", true).commit();
		start();
		tap(0.2, 0.9);
		tap(0.8, 0.9);
		expect("RD", "RU", "LD", "LU");

		prefs.edit().putBoolean("showButtons", false).commit();
		start();
		tap(0.2, 0.9);
		expect("LC"); // the touchpad reaches down there
	}

	@Test
	public void scrollBarsScroll() throws Exception {
		start();
		// The strip at 94 % width is the vertical scroll bar and the row at 5 % height the
		// horizontal one; going one way and back gives one scroll in each direction.
		float x = w(0.94), y = h(0.45);
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x, y + 20);
		touch(ACTION_MOVE, x, y);
		touch(ACTION_UP, x, y);
		x = w(0.4);
		y = h(0.05);
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 20, y);
		touch(ACTION_MOVE, x, y);
		touch(ACTION_UP, x, y);
		expect("SD", "SU", "SR", "SL");
	}

	private void twoFingers() throws Exception {
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_POINTER_DOWN | POINTER_1, 100, 200, 200, 200);
		touch(ACTION_MOVE, 100, 220, 200, 220);
		// Both fingers first moved down 20 px (scroll down); the gap now widens from 100 to 160 px
		// (zoom in), and the next move back to 100 gives zoom out.
		touch(ACTION_MOVE, 70, 220, 230, 220);
		touch(ACTION_MOVE, 100, 220, 200, 220);
		touch(ACTION_POINTER_UP | POINTER_1, 100, 220, 200, 220);
		touch(ACTION_UP, 100, 220);
	}

	@Test
	public void twoFingersScrollAndZoom() throws Exception {
		start();
		twoFingers();
		expect("SD", "ZI", "ZO");

		prefs.edit().putBoolean("enableTwoFingerScrolling", false).putBoolean("enablePinchToZoom", false).commit();
		start();
		twoFingers();
		expect();
	}

	@Test
	public void specialKeysAndTheirSets() throws Exception {
		// The three blocks check each mode: 0 shows the keys always, 1 only while the keyboard is
		// up, 2 only while it is down.
		prefs.edit().putString("showSpecialKeys", "0").commit();
		start();
		tap(0.5625, 0.045); // fifth key of the first row
		tap(0.0625, 0.125); // "...": the next set
		tap(0.5625, 0.045);
		// The same slot sends key 4 in the first set and key 20 in the next.
		expect("T4*D", "T4*U", "T20*D", "T20*U");

		prefs.edit().putString("showSpecialKeys", "1").commit();
		start();
		tap(0.5625, 0.045);
		expect(); // hidden without the keyboard
		shadowOf(activity).clickMenuItem(R.id.itemKeyboard);
		tap(0.5625, 0.045);
		expect("T4*D", "T4*U");

		prefs.edit().putString("showSpecialKeys", "2").commit();
		start();
		tap(0.5625, 0.045);
		expect("T4*D", "T4*U");
		shadowOf(activity).clickMenuItem(R.id.itemKeyboard);
		tap(0.5625, 0.045);
		expect();
	}

	@Test
	public void keyboardSendsCharactersAndKeyCodes() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.itemKeyboard);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0, KeyEvent.META_SHIFT_ON));
		pad.dispatchKeyEvent(new KeyEvent(0, "\u20ac", 0, 0));
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// One packet per key release. A character goes as K, its two bytes high then low, then *;
		// shift with 1 gives '!', and U+20AC becomes bytes 0x20 and 0xAC. A key without a
		// character, such as DPAD_LEFT, goes as k with its code 21.
		expect("K\0a*", "K\0!*", "K\u0020\u00ac*", "k21*");

		pad.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(pad.softInputIsVisible);
	}

	@Test
	public void commandsVibrateWhenHapticFeedbackIsOn() throws Exception {
		prefs.edit().putBoolean("hapticFeedBack", false).commit();
		start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		tap(0.2, 0.9);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		prefs.edit().putBoolean("hapticFeedBack", true).commit();
		start();
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		float x = w(0.4), y = h(0.45);
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 10, y);
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		tap(0.2, 0.9);
		// Moves and key events do not vibrate; only the button command adds 25 ms.
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void surfaceChangedDrawsPadButtonsScrollBarsAndKeys() throws Exception {
		prefs.edit().putString("showSpecialKeys", "0").commit();
		start();
		final Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
		pad.surfaceChanged(new BitmapHolder(bitmap), 0, pad.getWidth(), pad.getHeight());

		assertEquals(Color.rgb(50, 50, 140), bitmap.getPixel(12, 32)); // Esc
		assertEquals(Color.rgb(140, 50, 50), bitmap.getPixel(132, 32)); // Home
		assertTrue(lit(bitmap, 100, 78, 200, 84)); // the touchpad's outline
		assertTrue(lit(bitmap, 40, 374, 80, 380)); // the left button's outline
		assertTrue(lit(bitmap, 285, 150, 315, 350)); // vertical scroll bar
		assertTrue(lit(bitmap, 20, 84, 260, 112)); // horizontal scroll bar
		assertFalse(lit(bitmap, 60, 150, 260, 350)); // the pad itself is black
	}

	/**
	 * Scans the half-open box [x0, x1) × [y0, y1) and returns at the first pixel whose red exceeds
	 * 60; an empty box gives false.
	 */
	private static boolean lit(Bitmap b, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (Color.red(b.getPixel(x, y)) > 60) {
					return true;
				}
			}
		}
		return false;
	}

	/** A holder whose canvas draws into a bitmap, as the real surface would show it. */
	static class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Canvas lockCanvas() {
			// Each lock makes a new Canvas over the same bitmap, so drawing accumulates and
			// unlockCanvasAndPost needs to do nothing.
			return new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
