package com.pelnorex.advancedtouchpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app with "ipAddress" at 127.0.0.1 and reads what it sends on UDP 8383. */
public abstract class TouchpadTestBase {
	SharedPreferences prefs;
	DatagramSocket server;
	AdvancedTouchpadActivity activity;
	AdvancedTouchpadSurfaceView pad;

	@Before
	public void listen() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ipAddress", "127.0.0.1").commit();
		server = new DatagramSocket(null);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 8383));
	}

	@After
	public void close() throws Exception {
		Thread.sleep(600); // a click or right click held back by its thread comes within 500 ms
		server.close();
	}

	void start() {
		activity = Robolectric.setupActivity(AdvancedTouchpadActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		pad = (AdvancedTouchpadSurfaceView) shadowOf(activity).getContentView();
		pad.surfaceCreated(pad.getHolder());
	}

	/** Next packet, or null when none comes within timeout ms. */
	String next(int timeout) throws Exception {
		byte[] buf = new byte[64];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		server.setSoTimeout(timeout);
		try {
			server.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
	}

	void expect(String... packets) throws Exception {
		for (String s : packets) {
			assertEquals(s, next(1000));
		}
		assertEquals(null, next(300));
	}

	/** A point at a fraction of the pad's width, or height, in whole pixels. */
	float w(double f) {
		return Math.round(f * pad.getWidth());
	}

	float h(double f) {
		return Math.round(f * pad.getHeight());
	}

	/** One touch event in pixels, one x, y pair per finger (ids 0, 1, ...). */
	void touch(int action, float... xy) throws Exception {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			props[k] = new MotionEvent.PointerProperties();
			props[k].id = k;
			coords[k] = new MotionEvent.PointerCoords();
			coords[k].x = xy[2 * k];
			coords[k].y = xy[2 * k + 1];
		}
		long t = SystemClock.uptimeMillis();
		pad.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Thread.sleep(30);
	}

	/** A quick tap at fractions of the pad's size. */
	void tap(double fx, double fy) throws Exception {
		touch(MotionEvent.ACTION_DOWN, w(fx), h(fy));
		touch(MotionEvent.ACTION_UP, w(fx), h(fy));
	}
}
