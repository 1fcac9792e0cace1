/*
 * Checks the settings screen in three ways. The menu must open it for a result, and it must hold
 * every key the touchpad reads. The sensitivity seek bar must save ints, including after a reset.
 * The touchpad must take new values when the screen returns. Results are delivered by hand with
 * receiveResult after editing the shared preferences directly.
 */
package com.pelnorex.advancedtouchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Each key must be found by findPreference in the screen built from the preferences XML.
	 */
	static final String[] KEYS = { "ipAddress", "enableSwitchWiFiOnStartUp", "enableTapToClick",
			"enableTapLock", "enableAutoTapLockRelease", "enableHoldToRightClick",
			"enableTwoFingerScrolling", "enablePinchToZoom", "showButtons", "swapButtons",
			"showVerticalScrollBar", "showHorizontalScrollBar", "hapticFeedBack", "sensitivityPref",
			"accelerationPref", "accthresholdPref", "showSpecialKeys" };

	private IntentForResult openFromMenu(AdvancedTouchpadActivity a) {
		shadowOf(a).clickMenuItem(R.id.itemPreferences);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
		// receiveResult later routes this request code back to the activity's result handling.
		assertEquals(7777, started.requestCode);
		return started;
	}

	@Test
	public void menuOpensPreferencesWithEveryKeyTheTouchpadReads() {
		AdvancedTouchpadActivity a = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		Preferences p = Robolectric.buildActivity(Preferences.class, openFromMenu(a).intent).setup().get();
		for (String key : KEYS) {
			assertNotNull(key, p.findPreference(key));
		}
	}

	private AlertDialog openSeekBar(Preferences p) {
		SeekBarPreference s = (SeekBarPreference) p.findPreference("sensitivityPref");
		// Each click builds a fresh dialog and binds its view again, so a second call reads back
		// the saved value.
		s.performClick(p.getPreferenceScreen());
		return (AlertDialog) s.getDialog();
	}

	@Test
	public void seekBarStoresChosenValueAndResetAsInts() {
		Preferences p = Robolectric.setupActivity(Preferences.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
		AlertDialog d = openSeekBar(p);
		((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(3); // minValue 1
		assertEquals("4", ((TextView) d.findViewById(R.id.current_value)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Progress 3 plus minValue 1 gives 4, stored as an int rather than a string.
		assertEquals(4, prefs.getInt("sensitivityPref", -1));

		d = openSeekBar(p);
		// Reopened at the saved 4, the bar sits at 4 − 1 = 3.
		assertEquals(3, ((SeekBar) d.findViewById(R.id.seek_bar)).getProgress());
		d.findViewById(R.id.reset).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset goes to the default from the XML; 9 here means progress 8.
		assertEquals(9, prefs.getInt("sensitivityPref", -1));
	}

	@Test
	public void touchpadReadsNewValuesOnReturn() {
		AdvancedTouchpadActivity a = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		AdvancedTouchpadSurfaceView pad = (AdvancedTouchpadSurfaceView) shadowOf(a).getContentView();
		IntentForResult started = openFromMenu(a);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Edited directly, as the screen would, before the result arrives.
		prefs.edit().putBoolean("swapButtons", true).putString("ipAddress", " 10.0.0.7").commit();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(pad.swapButtons);
		// The leading space is trimmed, both in the pad's address and in the stored value.
		assertEquals("10.0.0.7", pad.ip.getHostString());
		assertEquals("10.0.0.7", prefs.getString("ipAddress", null));

		prefs.edit().putString("ipAddress", "10.0.0").commit();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("Invalid IP Adress : \n\n10.0.0", ShadowToast.getTextOfLatestToast());
		// An address with three parts is refused with a toast, and the pad falls back to
		// 192.168.1.2.
		assertEquals("192.168.1.2", pad.ip.getHostString());
	}
}
