/*
 * Covers networking and lifecycle: UDP discovery of servers, the Wi-Fi switching tied to
 * enableSwitchWiFiOnStartUp, and keeping the address and keyboard across rotation. The discovery
 * tests swap the activity's socket for LocalBroadcastSocket, which sends the broadcast to a local
 * port where the test either answers or stays silent; discoverWith then waits for the result
 * dialog. The Wi-Fi tests set the adapter state and the preference before building the activity,
 * then read the state while it runs and after destroy.
 */
package com.pelnorex.advancedtouchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/** Delivers the discovery broadcast to a port of this machine instead of the network. */
	static class LocalBroadcastSocket extends DatagramSocket {
		final int port;
		boolean sentOnMainThread;

		/**
		 * The implicit no-argument superclass constructor binds a free local port, and replies
		 * come back to it.
		 */
		LocalBroadcastSocket(int port) throws SocketException {
			this.port = port;
		}

		@Override
		public void send(DatagramPacket p) throws IOException {
			sentOnMainThread = Looper.getMainLooper().isCurrentThread();
			p.setSocketAddress(new InetSocketAddress("127.0.0.1", port));
			super.send(p);
		}
	}

	private AdvancedTouchpadActivity discoverWith(int port) throws Exception {
		AdvancedTouchpadActivity a = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastSocket socket = new LocalBroadcastSocket(port);
		// Replaced after setup, so the test relies on discovery using this field at the moment the
		// menu item is clicked.
		a.socket = socket;
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(a).clickMenuItem(R.id.itemDiscover);
		// Polls up to 100 times, 50 ms apart (about 5 s), until a new dialog replaces the licence
		// one; idling each round lets results posted to the main thread show.
		for (int t = 0; t < 100 && ShadowAlertDialog.getLatestAlertDialog() == licence; t++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(socket.sentOnMainThread); // the UI stays free while replies are awaited
		return a;
	}

	@Test
	public void discoverListsAnsweringServerAndSelectsIt() throws Exception {
		final DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					DatagramPacket p = new DatagramPacket(new byte[8], 8);
					server.receive(p);
					// Only a one-byte 'D' gets an answer, and the one-byte reply goes back to the
					// sender's address.
					if (p.getLength() == 1 && p.getData()[0] == 'D') {
						server.send(new DatagramPacket(new byte[] { 1 }, 1, p.getSocketAddress()));
					}
				} catch (IOException e) {
				}
			}
		}.start();
		AdvancedTouchpadActivity a = discoverWith(server.getLocalPort());
		server.close();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Available computers", shadowOf(list).getTitle().toString());
		// Servers are listed by the address the reply came from.
		assertEquals("127.0.0.1", shadowOf(list).getItems()[0].toString());
		shadowOf(list).clickOnItem(0);
		AdvancedTouchpadSurfaceView pad = (AdvancedTouchpadSurfaceView) shadowOf(a).getContentView();
		// Choosing an entry keeps its host with port 8383, saves the host under ipAddress and
		// shows a toast.
		assertEquals(new InetSocketAddress("127.0.0.1", 8383), pad.ip);
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(a).getString("ipAddress", null));
		assertEquals("This IP address is selected: 127.0.0.1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discoverWithoutAnswerSaysNoServers() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The silent socket never replies, so the poll ends on the no-servers message.
		discoverWith(silent.getLocalPort());
		silent.close();
		assertEquals("No active servers found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns the Wi-Fi state after destroy; whileRunning is the state expected while the activity
	 * runs. In the three cases: off with switching on gives on, then off; already on stays on
	 * after exit, as the app did not turn it on; off with switching off stays off throughout.
	 */
	private boolean wifiAfter(boolean on, boolean switchPref, boolean whileRunning) {
		wifi().setWifiEnabled(on);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enableSwitchWiFiOnStartUp", switchPref).commit();
		ActivityController<AdvancedTouchpadActivity> c = Robolectric.buildActivity(AdvancedTouchpadActivity.class).setup();
		assertEquals(whileRunning, wifi().isWifiEnabled());
		c.pause().stop().destroy();
		return wifi().isWifiEnabled();
	}

	@Test
	public void wifiSwitchedOnAtStartAndOffAtDestroyOnlyWhenTheAppDidIt() {
		assertFalse(wifiAfter(false, true, true));
		assertTrue(wifiAfter(true, true, true));
		assertFalse(wifiAfter(false, false, false));
	}

	@Test
	public void wifiTheAppSwitchedOnStaysOnAcrossRotationAndGoesOffAtExit() {
		wifi().setWifiEnabled(false);
		ActivityController<AdvancedTouchpadActivity> c = Robolectric.buildActivity(AdvancedTouchpadActivity.class).setup();
		// Set only after setup and before rotation, so the recreated activity does not switch
		// Wi-Fi itself. It must still turn Wi-Fi off at exit, which means the fact that the first
		// activity switched it survives recreation.
		PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("enableSwitchWiFiOnStartUp", false).commit();
		Configuration land = new Configuration(c.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		assertTrue(wifi().isWifiEnabled());
		c.pause().stop().destroy();
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void rotationKeepsAddressAndKeyboard() throws Exception {
		ActivityController<AdvancedTouchpadActivity> c = Robolectric.buildActivity(AdvancedTouchpadActivity.class).setup();
		AdvancedTouchpadActivity old = c.get();
		AdvancedTouchpadSurfaceView pad = (AdvancedTouchpadSurfaceView) shadowOf(c.get()).getContentView();
		AdvancedTouchpadSurfaceView oldPad = pad;
		pad.ip = new InetSocketAddress("127.0.0.1", 8383);
		shadowOf(c.get()).clickMenuItem(R.id.itemKeyboard);
		InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pad.getWindowToken(), 0); // it goes away with the old window
		c.recreate();
		// Both the discarded activity's socket and its view's socket are expected to be closed.
		assertTrue(old.socket.isClosed() && oldPad.socket.isClosed());
		pad = (AdvancedTouchpadSurfaceView) shadowOf(c.get()).getContentView();
		assertEquals(new InetSocketAddress("127.0.0.1", 8383), pad.ip);
		assertTrue(pad.softInputIsVisible);
		// The keyboard is expected to reappear only after a delay, and 600 ms bounds it.
		Thread.sleep(600);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}
}
