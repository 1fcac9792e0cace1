/*
 * Checks what a user meets on start: the touchpad view as content, then a licence-refused dialog
 * whose Exit finishes the activity and whose Buy opens the store page and also finishes it. It
 * also checks the Buy, Instructions and About menu items. Each test starts through startRefused,
 * which asserts the dialog's title, message and button labels before handing back the activity.
 */
package com.pelnorex.advancedtouchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The store URI that both the dialog's Buy and the Buy menu item are expected to open.
	 */
	static final String MARKET = "market://details?id=com.pelnorex.advancedtouchpad";

	private AdvancedTouchpadActivity startRefused() {
		AdvancedTouchpadActivity a = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		assertTrue(shadowOf(a).getContentView() instanceof AdvancedTouchpadSurfaceView);
		// The dialog is read only after queued main-thread work has run, so the test expects it to
		// be shown by then.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Advanced Touchpad", shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.license_check_failed), shadowOf(d).getMessage().toString());
		assertEquals("Buy", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Exit", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return a;
	}

	@Test
	public void startShowsTouchpadAndRefusedLicenceExitFinishes() {
		AdvancedTouchpadActivity a = startRefused();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling again lets any work the click queues run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusedLicenceBuyOpensMarketAndFinishes() {
		AdvancedTouchpadActivity a = startRefused();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MARKET, shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuBuyInstructionsAndAbout() {
		AdvancedTouchpadActivity a = startRefused();
		shadowOf(a).clickMenuItem(R.id.itemBuy);
		Intent buy = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(MARKET, buy.getDataString());

		shadowOf(a).clickMenuItem(R.id.itemInstructions);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Instructions", shadowOf(d).getTitle().toString());
		// The instructions text is a format string filled with the app name.
		assertEquals(a.getString(R.string.instructions_text, "Advanced Touchpad"), shadowOf(d).getMessage().toString());

		shadowOf(a).clickMenuItem(R.id.itemAbout);
		// Each menu dialog becomes the latest one, so d now refers to the About dialog.
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Advanced Touchpad", shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.about_text), shadowOf(d).getMessage().toString());
	}
}
