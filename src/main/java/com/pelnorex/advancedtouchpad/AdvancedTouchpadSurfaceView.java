/*
 * Draws an on-screen touchpad with mouse buttons, scroll strips and pages of special keys, and
 * turns touches and key presses into short text commands sent as UDP datagrams to a host and port
 * held in ip. updatePreferences loads the host, the feature switches and the pointer tuning.
 * surfaceCreated lays out every rectangle from those switches, and surfaceChanged paints them; the
 * touch handler calls both directly to redraw after presses and page changes. Each touch region
 * remembers the pointer id that owns it, with -1 meaning free, so a finger releases the region it
 * started on wherever it lifts. Short background threads share flags and a counter with
 * onTouchEvent to decide tap-click, tap-lock dragging and hold-to-right-click.
 */
package com.pelnorex.advancedtouchpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view registers itself as its own holder callback, so layout and painting run in the callback
 * methods, which the class also calls by hand.
 */
public class AdvancedTouchpadSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final int MAX_TOUCHPOINTS = 9;
	private static final String START_TEXT = "Touch Anywhere To Test";
	private final static String TAG = "MTView";

	private double xMove, yMove;
	/**
	 * Cached platform API level, set in init; onTouchEvent uses it to pick how the action and
	 * pointer index are decoded.
	 */
	private int SDK_INT;

	// The rectangles to draw on the canvas
	private RectF rectTouch = new RectF();
	/**
	 * Every rectangle starts empty, so no touch hits any region until surfaceCreated has run.
	 */
	private RectF rectLButton = new RectF();
	private RectF rectMButton = new RectF();
	private RectF rectRButton = new RectF();
	private RectF rectHScroll = new RectF();
	private RectF rectVScroll = new RectF();

	/**
	 * Colours used while a region is released; the matching Down colours below are used while a
	 * finger holds it.
	 */
	private int colorTouchUp = Color.BLACK;
	private int colorLeftUp = Color.BLACK;
	private int colorMiddleUp = Color.BLACK;
	private int colorRightUp = Color.BLACK;
	private int colorVScrollUp = Color.rgb(128,128,128);
	private int colorHScrollUp = Color.rgb(128,128,128);

	private int colorTouchDown = Color.rgb(50,50,50);
	private int colorLeftDown = Color.rgb(50,50,50);
	private int colorMiddleDown = Color.rgb(50,50,50);
	private int colorRightDown = Color.rgb(50,50,50);
	private int colorVScrollDown = Color.WHITE;
	private int colorHScrollDown = Color.WHITE;

	/**
	 * Current colours read by surfaceChanged; onTouchEvent switches them between the Up and Down
	 * values.
	 */
	private int colorTouch = colorTouchUp;
	private int colorLeft = colorLeftUp;
	private int colorMiddle = colorMiddleUp;
	private int colorRight = colorLeftUp;
	private int colorVScroll = colorVScrollUp;
	private int colorHScroll = colorHScrollUp;

	/**
	 * Pointer id of the finger that owns each region, or -1 when none does; the up handler matches
	 * these ids to release the right region. indexTouch is the finger that moves the pointer, and
	 * indexPinchZoom is a second finger on the touchpad.
	 */
	private int indexTouch = -1;
	private int indexLeft = -1;
	private int indexMiddle = -1;
	private int indexRight = -1;
	private int indexVScroll = -1;
	private int indexHScroll = -1;
	private int indexPinchZoom = -1;

	/**
	 * onTouchEvent steps it by specialKeysSetCount modulo specialKeysCount, so it cycles 0, 16, 32
	 * and back to 0.
	 */
	public int offsetSpecialKeys = 0;  // index of the first key of the visible set


	/**
	 * 48 keys make three pages of 16, each drawn as two rows of eight; the ninth key of each page
	 * (index 8, 24 or 40) is the page-advance key.
	 */
	private int specialKeysCount = 48;
	private int specialKeysSetCount = 16;
	private specialKey[] specialKeys = new specialKey[specialKeysCount]; 

	/**
	 * prepareToTapLock stays true for 125 ms after a quick tap; a touchpad touch-down in that
	 * window sends a left-button down and sets tapLocked, turning tap-and-hold into a drag.
	 */
	public boolean prepareToTapLock = false;
	public boolean tapLocked = false; // tap-lock enabled and the computer's left button is currently down
	public boolean enableAutoTapLockRelease = false;
	public boolean tapLock = false;
	/**
	 * Set on each first touchpad touch-down and cleared by movement, a lift or a second finger;
	 * the 500 ms hold thread sends a right click only if it is still set.
	 */
	public boolean prepareToRightClick = false;

	/**
	 * Defaults only; updatePreferences replaces each of these from the shared preferences.
	 */
	public boolean enableTapToClick = true;
	public boolean enableTapLock = true;
	public boolean enableHoldToRightClick = true;
	public boolean enableTwoFingerScrolling = true;
	public boolean enablePinchToZoom = true;
	public boolean showButtons = true;
	public boolean swapButtons = false;
	public boolean showVerticalScrollBar = true;
	public boolean showHorizontalScrollBar = false;
	public boolean softInputIsVisible = false; 

	/**
	 * dx and dy first hold the previous position and then the delta computed from it.
	 */
	private double dx; // delta x
	private double dy; // delta y
	private double d; // distance
	/**
	 * Holds the touch-down timestamp in nanoseconds until the lift, then the elapsed time used by
	 * the tap test.
	 */
	private long ddt; // delta time
	private long udt; // up time
	private long mdt; // move time
	/**
	 * nanoTime when a tap-lock drag began; a lift within 150 ms of it adds a click after the
	 * release.
	 */
	private long tapLockTime;
	/**
	 * x and y are the last position already forwarded for the moving finger; downx and downy are
	 * where it landed; the scroll and pinch pairs are anchors that move each time a command is
	 * sent.
	 */
	private double downx, downy, x, y, xHScroll, yHScroll, xVScroll, yVScroll, xPinchZoom, yPinchZoom;
	private double dxHScroll, dyHScroll, dxVScroll, dyVScroll; // delta of the start and end of a scroll
	/**
	 * acceleration is a percentage added to the exponent of the speed curve, accthreshold is the
	 * speed above which it applies, and sensitivity sets the minimum step as 10 - sensitivity
	 * pixels.
	 */
	private int acceleration = 50;
	private int accthreshold = 6;
	private double sensitivity = 9;

	/**
	 * 0 shows the special keys always, 1 only while the soft keyboard is visible, 2 only while it
	 * is hidden.
	 */
	int showSpecialKeys;
	private boolean hapticFeedBack = true;

	// percentages and margins, top, bottom, left, right, inter 
	private float percentTouchWidth, percentTouchHeight;
	private float percentHScrollHeight; // of touchpad height
	private float percentVScrollWidth; // of window width
	private float percentSpecialKeysWidth; // of window width
	private float percentSpecialKeysHeight; // of window height
	private float percentLButtonWidth, percentRButtonWidth, percentMButtonWidth; // of window width
	private float percentButtonHeight; // of window height
	private float topM, bottomM, leftM, rightM, interM; // margins

	/**
	 * Set by surfaceCreated from the view size minus the left, right, top and bottom margins.
	 */
	private float clientWidth, clientHeight; // available size without margins

	private int width;
	private int height;

	/**
	 * Each hold thread compares this counter before and after its sleep, so a later touch-down
	 * invalidates an earlier pending right click.
	 */
	int i = 0;  // counts touch-downs for hold-to-right-click

	/**
	 * Created in init; stays null if the socket could not be opened.
	 */
	DatagramSocket socket = null;

	boolean shiftPressed = false;

	/**
	 * Destination of every datagram; updatePreferences rebuilds it from the stored address string.
	 */
	InetSocketAddress ip = new InetSocketAddress("192.168.1.2",8383);

	private Paint textPaint = new Paint(); 

	private Paint touchPaints[] = new Paint[MAX_TOUCHPOINTS];
    private int colors[] = new int[MAX_TOUCHPOINTS];
    
    private float scale = 1.0f;
    
    private Context parentContext;

	public int checkLimit = 0;

	/**
	 * Vibrator used for the 25 ms haptic pulse on button-like commands and page changes.
	 */
	private Vibrator myVib;
	
	/**
	 * One on-screen key: its rectangle, label, the pointer id pressing it (-1 when up), text size
	 * and horizontal scale, and the colour currently drawn.
	 */
	public class specialKey {
		RectF rect = new RectF();
		String text = "";
		int index = -1;
		float textSize = 20;
		float textScaleX = 1.0f;
		int colorDown = Color.rgb(100,100,100);
		int colorUp = Color.rgb(50,50,50);
		int color = Color.rgb(50,50,50);
	}

	/**
	 * Preferences load before init, so the first layout sees the stored switches; init then builds
	 * the keys and opens the socket.
	 */
	public AdvancedTouchpadSurfaceView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
        parentContext = context;
        updatePreferences();
		init();
		 
		myVib = (Vibrator) parentContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
	
	/**
	 * Fills the 48 key labels and colours, then opens the UDP socket.
	 */
	private void init () {
		for (int i = 0; i < specialKeysCount; i++) {
			specialKeys[i] = new specialKey();
		}

        specialKeys[0].text = "Esc";
        specialKeys[0].colorUp = Color.rgb(50,50,140);

        specialKeys[1].text = "Tab";
        specialKeys[1].colorUp = Color.rgb(50,50,140);

        specialKeys[2].text = "Shift";
        specialKeys[2].colorUp = Color.rgb(50,50,140);

        specialKeys[3].text = "Home";
        specialKeys[3].colorUp = Color.rgb(140,50,50);

        specialKeys[4].textSize = 45f;
        specialKeys[4].text = "\u25B2"; // up arrow
        specialKeys[4].textScaleX = 0.85f;

        specialKeys[5].text = "End";
        specialKeys[5].colorUp = Color.rgb(140,50,50);

        specialKeys[6].text = "Ins";
        specialKeys[6].colorUp = Color.rgb(140,50,50);

        specialKeys[7].text = "PgUp";
        specialKeys[7].colorUp = Color.rgb(140,50,50);

        specialKeys[8].text = "...";
        specialKeys[8].colorUp = Color.BLACK;


        specialKeys[9].text = "Ctrl";
        specialKeys[9].colorUp = Color.rgb(50,50,140);

        specialKeys[10].text = "Alt";
        specialKeys[10].colorUp = Color.rgb(50,50,140);

        specialKeys[11].textSize = 30f;
        specialKeys[11].text = "\u25C4"; // left arrow
        specialKeys[11].textScaleX = 0.85f;

        specialKeys[12].textSize = 45f;
        specialKeys[12].text = "\u25BC"; // down arrow
        specialKeys[12].textScaleX = 0.85f;

        specialKeys[13].textSize = 30f;
        specialKeys[13].text = "\u25BA"; // right arrow
        specialKeys[13].textScaleX = 0.85f;

        specialKeys[14].text = "Del";
        specialKeys[14].colorUp = Color.rgb(140,50,50);

        specialKeys[15].text = "PgDn";
        specialKeys[15].colorUp = Color.rgb(140,50,50);
        
        
        specialKeys[16].text = "F1";
        specialKeys[17].text = "F2";
        specialKeys[18].text = "F3";
        specialKeys[19].text = "F4";
        specialKeys[20].text = "F5";
        specialKeys[21].text = "F6";
        specialKeys[22].text = "F7";
        specialKeys[23].text = "F8";

        specialKeys[24].text = "..";
        specialKeys[24].colorUp = Color.BLACK;
        
        specialKeys[25].text = "Win";
        specialKeys[25].colorUp = Color.rgb(50,50,140);
        specialKeys[26].text = "Menu";
        specialKeys[26].colorUp = Color.rgb(50,50,140);
        specialKeys[27].text = "TaskM";
        specialKeys[27].colorUp = Color.rgb(50,50,140);
        
        specialKeys[28].text = "F9";
        specialKeys[29].text = "F10";
        specialKeys[30].text = "F11";
        specialKeys[31].text = "F12";

        
        specialKeys[32].text = "";
        specialKeys[32].colorUp = Color.rgb(50,50,50);
        
        specialKeys[33].text = "Back";
        specialKeys[33].colorUp = Color.rgb(50,120,120);
        specialKeys[34].text = "Forw";
        specialKeys[34].colorUp = Color.rgb(50,120,120);
        specialKeys[35].text = "Refr";
        specialKeys[35].colorUp = Color.rgb(50,120,120);
        specialKeys[36].text = "Stop";
        specialKeys[36].colorUp = Color.rgb(50,120,120);
        specialKeys[37].text = "Sear";
        specialKeys[37].colorUp = Color.rgb(50,120,120);
        specialKeys[38].text = "Fav";
        specialKeys[38].colorUp = Color.rgb(50,120,120);
        specialKeys[39].text = "Home";
        specialKeys[39].colorUp = Color.rgb(50,120,120);
        
        specialKeys[40].text = ".";
        specialKeys[40].colorUp = Color.BLACK;
        
        specialKeys[41].text = "Prev";
        specialKeys[41].colorUp = Color.rgb(50,140,50);
        specialKeys[42].text = "Play/P";
        specialKeys[42].colorUp = Color.rgb(50,140,50);
        specialKeys[43].text = "Stop";
        specialKeys[43].colorUp = Color.rgb(50,140,50);
        specialKeys[44].text = "Next";
        specialKeys[44].colorUp = Color.rgb(50,140,50);
        specialKeys[45].text = "Mute";
        specialKeys[45].colorUp = Color.rgb(50,140,50);
        specialKeys[46].text = "Vol-";
        specialKeys[46].colorUp = Color.rgb(50,140,50);
        specialKeys[47].text = "Vol+";
        specialKeys[47].colorUp = Color.rgb(50,140,50);

        // color starts at a fixed grey in specialKey, so each key needs its own colorUp copied in
        // before the first draw.
        for (int i = 0; i < specialKeysCount; i++) {
        	specialKeys[i].color = specialKeys[i].colorUp;
        }
        
		// Read once here; onTouchEvent needs it on every event.
		SDK_INT = Build.VERSION.SDK_INT;

		// A DatagramSocket built without arguments binds to any free local port.
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every setting; the address string has characters outside the listed class removed (a
	 * value typed with spaces loses them) and is written back before validation. An address that
	 * fails checkIp raises a Toast and the default is used; the port is fixed. showSpecialKeys is
	 * stored as a string and parsed, so a non-numeric value makes Integer.valueOf throw.
	 */
	public void updatePreferences() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
		String s = sharedPrefs.getString("ipAddress","192.168.1.2").replaceAll("[^(\\d|.)]","");
		sharedPrefs.edit().putString("ipAddress", s).commit();
		if (!checkIp(s)) {
			Toast.makeText(parentContext, "Invalid IP Adress : \n\n"+s, Toast.LENGTH_SHORT).show();
			s="192.168.1.2";
		}
		ip = new InetSocketAddress(s,8383);
		
		enableTapToClick = sharedPrefs.getBoolean("enableTapToClick", true);
		enableTapLock = sharedPrefs.getBoolean("enableTapLock", true);
		enableAutoTapLockRelease= sharedPrefs.getBoolean("enableAutoTapLockRelease", false);
		enableHoldToRightClick = sharedPrefs.getBoolean("enableHoldToRightClick", true);
		enableTwoFingerScrolling = sharedPrefs.getBoolean("enableTwoFingerScrolling", true);
		enablePinchToZoom = sharedPrefs.getBoolean("enablePinchToZoom", true);
		showButtons = sharedPrefs.getBoolean("showButtons", true);
		swapButtons = sharedPrefs.getBoolean("swapButtons", false);
		showVerticalScrollBar = sharedPrefs.getBoolean("showVerticalScrollBar", true);
		showHorizontalScrollBar = sharedPrefs.getBoolean("showHorizontalScrollBar", true);
		sensitivity = sharedPrefs.getInt("sensitivityPref", 9);
		acceleration = sharedPrefs.getInt("accelerationPref", 50);
		accthreshold = sharedPrefs.getInt("accthresholdPref", 6);
		hapticFeedBack = sharedPrefs.getBoolean("hapticFeedBack", true);
		showSpecialKeys = Integer.valueOf(sharedPrefs.getString("showSpecialKeys", "1"));		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hex form of the char's UTF-16 value, for example 'A' gives "41".
	 */
	public static String GetHexCode(char c) {
		return Integer.toHexString(c) ;
	}

	/**
	 * A Back release here means the soft keyboard is closing: the flag is cleared and the layout
	 * is recomputed and redrawn so the special keys follow the showSpecialKeys mode. Other keys go
	 * to the superclass dispatchKeyEvent, not to this class's override.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean res = false;
		
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			softInputIsVisible = false;
			surfaceCreated(getHolder());
			surfaceChanged(getHolder(), 0, getWidth(), getHeight());
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}
	
	/**
	 * Only non-DOWN actions (key up and ACTION_MULTIPLE) are sent, so each key reaches the host
	 * once. The super call at the end keeps normal key handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (checkLimit++ == 20) {
			event.getKeyCode();
		}
		
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			String s;
			
			// a set of characters (ACTION_MULTIPLE): send each one
			if (event.getCharacters() != null) {
				s = event.getCharacters();
				
			    // Each character goes as four bytes: 'K', the high and low bytes of the code
			    // point, and '*'. For example, code point 8364 gives 75, 32, (byte)172, 42.
			    byte [] bytes = new byte[4];
			    for (int i = 0; i < s.length(); i++) {
					bytes[0] = 75;   	// K
					bytes[1] = (byte) (s.codePointAt(i) / 256);
					bytes[2] = (byte) (s.codePointAt(i) % 256);
					bytes[3] = 42; 		// "*"
						
					sendStr2(bytes);
				}
			} else if (event.getDisplayLabel() != 0) {
				// getDisplayLabel gives the printed label in upper case; it is lowered only when
				// no modifier is held, so the Alt and Shift tables below match upper-case letters.
				char c = (char) event.getDisplayLabel();
				
				// small letter when neither Shift nor Alt is pressed
				if (!event.isShiftPressed() && !event.isAltPressed()) {
					c = Character.toLowerCase(c);
				}

				// map the symbols typed with Shift
				if (event.isShiftPressed() && !event.isAltPressed()) {
					// from and to are parallel: the character at a position in from becomes the
					// one at the same position in to, for example '1' becomes '!' and '/' becomes
					// '?'.
					String from = "1234567890-=[]',./\\`>";
					String to = "!@#$%^&*()_+{}\"<>?|~:";
					if (from.indexOf(c) >= 0) {
						c = to.charAt(from.indexOf(c));				
					}
				}

				// if only Alt is pressed
				if (!event.isShiftPressed() && event.isAltPressed()) {
					// With Alt alone, 'B' becomes '<' and 'N' becomes '>'.
					String from = "BN";
					String to = "<>";
					if (from.indexOf(c) >= 0) {
						c = to.charAt(from.indexOf(c));				
					}
				}

				// when Shift+Alt keys pressed
				if (event.isShiftPressed() && event.isAltPressed()) {
					// Each of the five letters maps to the character at the same position in to.
					String from = "RTCFY";
					String to = "\u20ac\u00a3\u00e7\u00a5\u00a1";
					if (from.indexOf(c) >= 0) {
						c = to.charAt(from.indexOf(c));				
					}
				}
				
				s = String.valueOf(c);
				
			    byte [] bytes = new byte[4];
				bytes[0] = 75;   	// K
				bytes[1] = (byte) (s.codePointAt(0) / 256);
				bytes[2] = (byte) (s.codePointAt(0) % 256);
				bytes[3] = 42; 		// "*"
					
				sendStr2(bytes);
			} else {
				// Keys with no printed label are sent as text by decimal key code, for example
				// code 21 becomes "k21*".
				sendStr("k" + event.getKeyCode() + "*");
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/** Builds a description of a touch event, for debugging */
	private void dumpEvent(MotionEvent event) {
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		}
		sb.append("[" );
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append((int) event.getX(i));
			sb.append("," ).append((int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				sb.append(";" );
		}
		sb.append("]" );
	}

	//Touch
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// action is the masked action code and actionIndex is the pointer index it refers to,
		// needed for POINTER_DOWN and POINTER_UP of second fingers.
		int action;
		int actionIndex;


		// getActionMasked and getActionIndex arrived in API level 8, so older platforms decode the
		// same values with the mask and shift constants.
		if (SDK_INT<=7) {
			action = event.getAction() & MotionEvent.ACTION_MASK;
			actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		} else { 
			action = event.getActionMasked(); 
			actionIndex = event.getActionIndex();
		}

		switch (action) {
		// Regions are tested in priority order: the scroll strips overlap the touchpad's right and
		// top edges, so they are checked first, then the touchpad, then the special keys. The
		// mouse buttons are tested separately afterwards.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			checkLimit++;
			if (rectVScroll.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorVScroll = colorVScrollDown;
				indexVScroll = event.getPointerId(actionIndex);

				// The anchor is truncated to whole pixels; movement is later measured from it.
				xVScroll = (int) event.getX(actionIndex); 
				yVScroll = (int) event.getY(actionIndex); 								
			} else if (rectHScroll.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorHScroll = colorHScrollDown;
				indexHScroll = event.getPointerId(actionIndex);

				xHScroll = (int) event.getX(actionIndex); 
				yHScroll = (int) event.getY(actionIndex); 								
			} else if (rectTouch.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorTouch = colorTouchDown;
				// The first finger on the touchpad moves the pointer; a second finger, while one
				// is tracked, becomes the pinch finger.
				if (indexTouch == -1) {
					indexTouch = event.getPointerId(actionIndex);

					ddt = System.nanoTime(); 
					x = (int) event.getX(actionIndex); 
					y = (int) event.getY(actionIndex); 
					downx = x;
					downy = y;

					// A touch-down within the 125 ms window after a quick tap becomes a drag:
					// left-button down is sent and the lift later releases it. tapLockTime is
					// recorded even when tap-lock is off.
					if (prepareToTapLock) {
						prepareToTapLock = false;
						if (enableTapLock) {
							sendStr("LD");
							tapLocked = true;
						}
						tapLockTime = System.nanoTime();
					} else {
						// Starts the hold test: the thread snapshots the counter, sleeps 500 ms
						// and sends RC only if the flag is still set and no newer touch-down has
						// changed the counter. Lifting at 200 ms clears the flag, so nothing is
						// sent.
						i++;
						prepareToRightClick = true;
						new Thread() {
							@Override
							public void run() {
								try {
									int downCount = i;
									sleep(500);
									if (prepareToRightClick && (downCount == i))  {
										prepareToRightClick = false;

										if (enableHoldToRightClick) {
											sendStr("RC");
										}
										i = 0;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				} else  { // indexTouch != -1 - pinch to zoom
					// The second finger's position becomes the pinch anchor, and a pending hold
					// right click is cancelled.
					indexPinchZoom = event.getPointerId(actionIndex);
					
					xPinchZoom = (int) event.getX(actionIndex); 
					yPinchZoom = (int) event.getY(actionIndex); 								

					prepareToRightClick = false;
				}
			} else { // check for special key click
				// Only the 16 keys of the visible page are tested. The page key advances the page
				// and recomputes the layout; any other key turns to its down colour, remembers the
				// pointer and sends "T" with its absolute index, so F5 on the second page sends
				// "T20*D".
				int offset = offsetSpecialKeys;
				for (int i = offset; i < specialKeysSetCount + offset; i++) {
					if (specialKeys[i].rect.contains(event.getX(actionIndex), event.getY(actionIndex))) {
						if (i%specialKeysSetCount == specialKeysSetCount-8) { // the [...] key is clicked ? then advance key offset
							offsetSpecialKeys = (offsetSpecialKeys+specialKeysSetCount) % specialKeysCount;
							if (hapticFeedBack) { myVib.vibrate(25); }
							surfaceCreated(getHolder());
						} else { // any other key: press it
							specialKeys[i].color = specialKeys[i].colorDown;
							specialKeys[i].index = event.getPointerId(actionIndex);
							sendStr("T" + i + "*D");
						}
					}
				} 
			}


			// These send the left, middle and right button downs. With swapButtons the rectangle
			// references are swapped, so the area drawn on the right sends LD.
			if (rectLButton.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorLeft = colorLeftDown;
				indexLeft = event.getPointerId(actionIndex);
				sendStr("LD");
			}

			if (rectMButton.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorMiddle = colorMiddleDown;
				indexMiddle = event.getPointerId(actionIndex); 
				sendStr("mD");
			}

			if (rectRButton.contains(event.getX(actionIndex), event.getY(actionIndex))) {
				colorRight = colorRightDown;
				indexRight = event.getPointerId(actionIndex);
				sendStr("RD");
			}
			
			// surfaceChanged is called directly with the current size to repaint the pressed
			// colours.
			surfaceChanged(getHolder(), 0, getWidth(), getHeight());	 	
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:

			// Lifting the tracking finger while a pinch finger is down hands tracking to that
			// finger and resets x and y to its position, so the next move starts a fresh delta and
			// no tap is tested.
			if (event.getPointerId(actionIndex) == indexTouch) {
				colorTouch = colorTouchUp;

				if (indexPinchZoom >= 0) { // finger 2
					int index = -1; // pointer index of finger 2
					for (int i = 0; i < event.getPointerCount(); i++) { // find which index
						if (event.getPointerId(i) == indexPinchZoom) {
							index = i;
						}
					}
					
					x = event.getX(index);
					y = event.getY(index);
					indexTouch = indexPinchZoom;	// continue to track coordinates with finger 2					
					indexPinchZoom = -1; // cancel the finger 2
				} else { // only one finger on touchPad - normal mode
					
					// Single-finger lift: a tap needs under 150 ms (150000000 ns) and less than 5
					// px of travel. Down at (100,100) and up at (103,103) after 90 ms gives d of
					// about 4.24, so it is a tap.
					indexTouch = -1;
					ddt = System.nanoTime() - ddt; // delta time
					dx = downx;
					dy = downy;
					x = event.getX(actionIndex);
					y = event.getY(actionIndex);

					dx = x - dx;
					dy = y - dy;
					double d = Math.sqrt(dx*dx+dy*dy); // distance

					prepareToRightClick = false;
					if ((ddt < 150000000 && d < 5) || (enableAutoTapLockRelease && tapLocked)) {
						// Ending a drag sends LU, and if the second touch lasted under 150 ms it
						// also sends LC, so a quick double tap gives a press, a release and a
						// click. Without auto release, a drag survives lifts that are not taps.
						if (tapLocked) {
							tapLocked = false;
							sendStr("LU");
							if ((System.nanoTime() - tapLockTime) < 150000000) {
								sendStr("LC");
							}
						} else {
							// A plain tap opens the 125 ms tap-lock window; if no touch-down
							// consumes it, the tap becomes a left click when tap-to-click is on.
							new Thread() {
								@Override
								public void run() {
									try {
										prepareToTapLock = true;
										sleep(125);
										if (prepareToTapLock) {
											prepareToTapLock = false;
											if (enableTapToClick) {
												sendStr("LC");
											}
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
					}
				}
			}

			// Only keys of the visible page are released; the page key never stores a pointer, so
			// it sends no up.
			for (int i = offsetSpecialKeys; i < offsetSpecialKeys+specialKeysSetCount; i++) { 
				if (event.getPointerId(actionIndex) == specialKeys[i].index) {
					specialKeys[i].color = specialKeys[i].colorUp;
					specialKeys[i].index = -1;
					sendStr("T" + i + "*U");
				}
			}
			

			if (event.getPointerId(actionIndex) == indexVScroll) {
				colorVScroll = colorVScrollUp;
				indexVScroll = -1;
			}

			if (event.getPointerId(actionIndex) == indexHScroll) {
				colorHScroll = colorHScrollUp;
				indexHScroll = -1;
			}

			// Lifting the pinch finger only clears it; the tracking finger keeps moving the
			// pointer.
			if (event.getPointerId(actionIndex) == indexPinchZoom) {
				indexPinchZoom = -1;
			}

			// Button releases are matched by pointer id, so a finger that slides off a button
			// still sends its up code.
			if (event.getPointerId(actionIndex) == indexLeft) {
				colorLeft = colorLeftUp;
				indexLeft = -1;
				sendStr("LU");
			}

			if (event.getPointerId(actionIndex) == indexMiddle) {
				colorMiddle = colorMiddleUp;
				indexMiddle = -1;
				sendStr("mU");
			}

			if (event.getPointerId(actionIndex) == indexRight) {
				colorRight = colorRightUp;
				indexRight = -1;
				sendStr("RU");
			}
			surfaceChanged(getHolder(), 0, getWidth(), getHeight());	 	
			break; 

		case MotionEvent.ACTION_MOVE:

			// Stored pointer ids are mapped to current pointer indices, because indices shift as
			// fingers come and go; -1 means that finger is absent.
			int pointerIndexTouch = -1;
			int pointerIndexVScroll = -1;
			int pointerIndexHScroll = -1;
			int pointerIndexPinchZoom = -1;
			for (int j = 0; j < event.getPointerCount(); j++) {
				if (event.getPointerId(j) == indexTouch)
					pointerIndexTouch = j;
				if (event.getPointerId(j) == indexVScroll)
					pointerIndexVScroll = j;
				if (event.getPointerId(j) == indexHScroll)
					pointerIndexHScroll = j;
				if (event.getPointerId(j) == indexPinchZoom)
					pointerIndexPinchZoom = j;
			}
			

			// The spacing of the two fingers is compared with the spacing at the anchors. A change
			// of more than 40 px is a zoom step and resets both anchors, for example old 200 and
			// new 250 sends ZI.
			if (pointerIndexPinchZoom >= 0) {
				double oldd = Math.sqrt(Math.pow(x-xPinchZoom, 2) + Math.pow(y-yPinchZoom, 2));
				double newd = Math.sqrt(Math.pow(event.getX(pointerIndexTouch)-event.getX(pointerIndexPinchZoom), 2)
						+ Math.pow(event.getY(pointerIndexTouch)-event.getY(pointerIndexPinchZoom), 2));

				if(Math.abs(oldd - newd) > 40) {
					xPinchZoom = (int) event.getX(pointerIndexPinchZoom);
					yPinchZoom = (int) event.getY(pointerIndexPinchZoom);
					x = (int) event.getX(pointerIndexTouch); 
					y = (int) event.getY(pointerIndexTouch);

					if (enablePinchToZoom) {
						if (newd>oldd) {
							sendStr("ZI"); // enlarge the screen
						} else {
							sendStr("ZO"); // shrink the screen
						}
					}
				} else {
					// Without a zoom step, both fingers must move more than 10 px the same way on
					// an axis to send a scroll, and only that axis's anchors are reset.
					double dx1 = event.getX(pointerIndexTouch) - x;
					double dx2 = event.getX(pointerIndexPinchZoom) - xPinchZoom;

					double dy1 = event.getY(pointerIndexTouch) - y;
					double dy2 = event.getY(pointerIndexPinchZoom) - yPinchZoom;

					if (enableTwoFingerScrolling) {
						if (dx1 > 10 && dx2 > 10) {
							sendStr("SR");
							xPinchZoom = (int) event.getX(pointerIndexPinchZoom);
							x = (int) event.getX(pointerIndexTouch);
						}
						if (dy1 > 10 && dy2 > 10) {
							sendStr("SD");
							yPinchZoom = (int) event.getY(pointerIndexPinchZoom);
							y = (int) event.getY(pointerIndexTouch);
						}
						if (dx1 < -10 && dx2 < -10) {
							sendStr("SL");
							xPinchZoom = (int) event.getX(pointerIndexPinchZoom);
							x = (int) event.getX(pointerIndexTouch);
						}
						if (dy1 < -10 && dy2 < -10) {
							sendStr("SU");
							yPinchZoom = (int) event.getY(pointerIndexPinchZoom);
							y = (int) event.getY(pointerIndexTouch);
						}
					}
				}
			} else if (pointerIndexTouch >= 0) {
				// deltaLeast is the minimum Manhattan step from the last sent position, and the
				// delta is divided by it. Sensitivity 6 gives 4, so a move of (8,0) sends dx 2;
				// sensitivity 10 gives 0, which sends every sample unscaled.
				double deltaLeast = 10-sensitivity;
								
				// Batched historical samples are replayed in order before the current position, so
				// fast strokes are not cut short.
				for (int i = 0; i < event.getHistorySize(); i++) {

					if ((Math.abs((int) (event.getHistoricalX(pointerIndexTouch,i)-x))+Math.abs((int) (event.getHistoricalY(pointerIndexTouch,i)-y)))
							>= deltaLeast) {
						dx = x;
						dy = y;
						
						x = event.getHistoricalX(pointerIndexTouch,i);
						y = event.getHistoricalY(pointerIndexTouch,i);

						if (deltaLeast==0) { 
							dx = x - dx;
							dy = y - dy;
						} else {
							dx = (x - dx)/deltaLeast;
							dy = (y - dy)/deltaLeast;
						}

						d = Math.sqrt(dx*dx+dy*dy); // distance

						// accelerate the part of the movement above the threshold
						if (d > accthreshold) {
							// Above the threshold, speed becomes accthreshold + (d -
							// accthreshold)^(1 + acceleration/100). With threshold 6, acceleration
							// 50 and d 10 that is 6 + 4^1.5 = 14, so dx and dy grow by 1.4.
							dx *= ( (accthreshold + Math.pow(d-accthreshold, 1+acceleration/100f))) / d;
							dy *= ( (accthreshold + Math.pow(d-accthreshold, 1+acceleration/100f))) / d;
						} else {
							dx *= (d) / d;
							dy *= (d) / d;
						}


						// Movement beyond 2 scaled units cancels a pending hold right click.
						if (d > 2) {
							prepareToRightClick = false;
						}

						// The delta is sent as "M<dx>*<dy>*" with each value truncated toward
						// zero, so 3.7 and -2.4 send "M3*-2*".
						sendStr("M" + (int) dx + "*" + (int) dy + "*");

						try {
							// Pauses 10 ms after each replayed sample before the next packet.
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
	
				// The current position gets the same step, scaling and acceleration as the
				// historical samples.
				if ((Math.abs((int) (event.getX(pointerIndexTouch)-x))+Math.abs((int) (event.getY(pointerIndexTouch)-y)))
						>= deltaLeast) {
					dx = x;
					dy = y;
					
					x = event.getX(pointerIndexTouch);
					y = event.getY(pointerIndexTouch);

					if (deltaLeast==0) { 
						dx = x - dx;
						dy = y - dy;
					} else {
						dx = (x - dx)/deltaLeast;
						dy = (y - dy)/deltaLeast;
					}

					d = Math.sqrt(dx*dx+dy*dy); // distance

					if (d > accthreshold) {
						dx *= ( (accthreshold + Math.pow(d-accthreshold, 1+acceleration/100f))) / d;
						dy *= ( (accthreshold + Math.pow(d-accthreshold, 1+acceleration/100f))) / d;
					} else {
						dx *= (d) / d;
						dy *= (d) / d;
					}


					if (d > 2) {
						prepareToRightClick = false;
					}

					sendStr("M" + (int) dx + "*" + (int) dy + "*");
				}
			}
			// Each move of more than 10 px from the anchor sends one SD or SU and moves the
			// anchor, so from 300 to 312 sends SD and the next step is measured from 312.
			if (pointerIndexVScroll >= 0) {
				if ( Math.abs(event.getY(pointerIndexVScroll)- yVScroll) > 10 ) {
					dyVScroll = yVScroll;
					yVScroll = event.getY(pointerIndexVScroll);
					dyVScroll = yVScroll - dyVScroll;

					if (dyVScroll > 0  )  {
						sendStr("SD");
					} else 
					{
						sendStr("SU");
					}
				}
			}
			// Same stepping as the vertical strip, on the x axis, sending SR or SL.
			if (pointerIndexHScroll >= 0) {
				if ( Math.abs(event.getX(pointerIndexHScroll)- xHScroll) > 10 ) {
					dxHScroll = xHScroll;
					xHScroll = event.getX(pointerIndexHScroll);
					dxHScroll = xHScroll - dxHScroll;

					if (dxHScroll > 0  ) {
						sendStr("SR");
					} else {
						sendStr("SL");
					}
				}
			}

			break;
		}

		// Returning true consumes every touch, so the view keeps receiving the rest of each
		// gesture.
		return true;
	}

	/**
	 * Computes all rectangles as fractions of the client area. With buttons and special keys
	 * shown, the touchpad gets 0.80 - 2*0.08 = 0.64 of the height and the buttons get 1 - 0.16 -
	 * 0.64 = 0.20; without buttons the touchpad takes 0.84 and the buttons get zero height.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		if (showButtons) {
			percentTouchHeight = 0.80f;
		} else {
			percentTouchHeight = 1f;
		}
		
		if (showVerticalScrollBar) {
			percentVScrollWidth = 0.12f;
		} else {
			percentVScrollWidth = 0f;
		}

		if (showHorizontalScrollBar) {
			percentHScrollHeight = 0.12f;
		} else {
			percentHScrollHeight = 0f;
		}
		
		percentSpecialKeysWidth = 0.125f;
		
		// Two rows of keys at 8% each, shown by the showSpecialKeys mode and the soft keyboard
		// flag; otherwise the rows get zero height.
		if (showSpecialKeys == 0 || 
					(showSpecialKeys == 1 && softInputIsVisible) ||
					(showSpecialKeys == 2 && !softInputIsVisible)) {
			percentSpecialKeysHeight = 0.08f;
		} else {
			percentSpecialKeysHeight = 0.0f;
		}
				

		percentTouchHeight -= percentSpecialKeysHeight*2;
		
		leftM = 2f;
		topM = 2f;
		rightM = 2f;
		bottomM = 2f;
		interM = 2f;

	    // getWidth and getHeight are only meaningful once the view has been laid out.
	    clientWidth = getWidth()-leftM-rightM;
	    clientHeight = getHeight()-topM-bottomM;

		percentTouchWidth = 1f;
		percentButtonHeight = 1f - percentSpecialKeysHeight*2 - percentTouchHeight;
		percentLButtonWidth = 0.4f;
		percentRButtonWidth = 0.4f;
		percentMButtonWidth = 1f - percentLButtonWidth - percentRButtonWidth;

		
		
		// Keys are 12.5% of the client width, so eight fill a row; keys 1 to 7 follow key 0, and
		// the second row, 8 to 15, sits below it.
		specialKeys[0].rect.set( leftM, 
								topM, 
								leftM + percentSpecialKeysWidth*clientWidth, 
								topM + percentSpecialKeysHeight*clientHeight);		
		
		for (int i = 1; i <= 7; i++) {
			specialKeys[i].rect.set( specialKeys[i-1].rect.right, 
									 specialKeys[0].rect.top, 
									 specialKeys[i-1].rect.right + specialKeys[0].rect.width(), 
									 specialKeys[0].rect.top + specialKeys[0].rect.height());
		}

		specialKeys[8].rect.set( leftM, 
				 specialKeys[0].rect.bottom, 
				 leftM + specialKeys[0].rect.width(), 
				 specialKeys[0].rect.bottom + specialKeys[0].rect.height());		

		for (int i = 9; i <= 15; i++) {
			specialKeys[i].rect.set( specialKeys[i-1].rect.right, 
									 specialKeys[8].rect.top, 
									 specialKeys[i-1].rect.right + specialKeys[8].rect.width(), 
									 specialKeys[8].rect.top + specialKeys[8].rect.height());
		}
		

		// The touchpad starts under the key rows; with hidden keys their height is zero and it
		// starts at the top margin.
		rectTouch.set(leftM,  
					  specialKeys[15].rect.bottom, 
					  leftM + percentTouchWidth*clientWidth,  
					  specialKeys[15].rect.bottom + percentTouchHeight*clientHeight);

		// The vertical strip takes the touchpad's right 12% of client width and the horizontal
		// strip its top 12% of touchpad height; they overlap the touchpad on purpose, since
		// touches test them first.
		rectVScroll.set( rectTouch.right - percentVScrollWidth*clientWidth,  
					rectTouch.top,
					rectTouch.right,
					rectTouch.bottom);


		rectHScroll.set( rectTouch.left,   
					rectTouch.top, 
					rectTouch.right ,  
					rectTouch.top + percentHScrollHeight*rectTouch.height());

		// The buttons split the width 40%, 20% and 40% below the touchpad.
		rectLButton.set(leftM, 
				rectTouch.bottom, 
				leftM + percentLButtonWidth*clientWidth, 
				rectTouch.bottom + percentButtonHeight*clientHeight);

		rectMButton.set(rectLButton.right, 
				rectTouch.bottom, 
				rectLButton.right + percentMButtonWidth*clientWidth, 
				rectLButton.bottom); 

		rectRButton.set(rectMButton.right, 
				rectTouch.bottom, 
				rectMButton.right + percentRButtonWidth*clientWidth, 
				rectMButton.bottom); 


		// Gaps are cut only after the touchpad has been placed from the key rows' full bottom
		// edge; the second row also gets a top gap.
		for ( int i = 0; i < specialKeysSetCount; i++) {
			specialKeys[i].rect.bottom -= interM;
			specialKeys[i].rect.right -= interM;
			specialKeys[i].rect.left += interM;
		}

		for ( int i = 8; i < specialKeysSetCount; i++) {
			specialKeys[i].rect.top += interM;
		}
		
		// Other pages reuse the first page's geometry, so key i and key i % 16 share a position.
		for ( int i = specialKeysSetCount; i < specialKeysCount; i++) {
			specialKeys[i].rect.set(specialKeys[i%specialKeysSetCount].rect);
		}

		rectTouch.top += interM;
		rectTouch.bottom -= interM;

		rectVScroll.bottom -= interM;

		rectLButton.top += interM;
		rectLButton.right -= interM;

		rectMButton.left += interM;
		rectMButton.top += interM;
		rectMButton.right -= interM;

		rectRButton.left += interM;
		rectRButton.top += interM;

		// Swapping references, not coordinates, keeps the swap stable across repeated calls,
		// because each call first rebuilds both rectangles at their normal places.
		if (swapButtons) {
			RectF tempLeft = rectLButton;
			rectLButton = rectRButton;
			rectRButton = tempLeft;			
		}
	}

	/**
	 * Ignores its size arguments and paints from the stored rectangles; lockCanvas returns null
	 * when the surface is not ready, and then nothing is drawn.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Canvas c = holder.lockCanvas();
		if (c != null) {
			c.drawColor(Color.BLACK);
			Paint p = new Paint();
			p.setAntiAlias(true);
			
			Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			p2.setColor(Color.WHITE);
    		p2.setStyle(Paint.Style.STROKE);


    		p.setStyle(Paint.Style.FILL);
    		int i;
			// Keys are drawn only when their rows have height, that is when showSpecialKeys
			// currently shows them.
			if (specialKeys[0].rect.height() > 1) {
				Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				p3.setColor(Color.WHITE);
				p3.setStyle(Paint.Style.STROKE);
				p3.setTextAlign(Paint.Align.CENTER);
	    					
	    		Rect bounds = new Rect(); 
	    		
				for (i = offsetSpecialKeys; i < offsetSpecialKeys + specialKeysSetCount; i++) { // Special keys
		    		p.setColor(specialKeys[i].color);
		    		c.drawRoundRect(specialKeys[i].rect, 8, 8, p);
		    		c.drawRoundRect(specialKeys[i].rect, 8, 8, p2);
		    		
		    		p3.setTextSize(specialKeys[i].textSize);
		    		p3.setTextScaleX(specialKeys[i].textScaleX);
		    		// Measuring one fixed sample text gives keys of the same text size the same
		    		// vertical offset, so labels share a baseline.
		    		p3.getTextBounds("Ctrl", 0, 3, bounds);
		    		c.drawText(specialKeys[i].text,
		    				specialKeys[i].rect.centerX(), 
		    				specialKeys[i].rect.centerY() + bounds.height()/2 , 
		    				p3);
				}
			}

    		p.setColor(colorTouch);
    		c.drawRoundRect(rectTouch, 30, 30, p);
    		c.drawRoundRect(rectTouch, 30, 30, p2);

    		p.setColor(colorLeft);
    		c.drawRoundRect(rectLButton, 20, 20, p);
    		c.drawRoundRect(rectLButton, 20, 20, p2);

    		p.setColor(colorMiddle);
    		c.drawRoundRect(rectMButton, 15, 15, p);
    		c.drawRoundRect(rectMButton, 15, 15, p2);

    		p.setColor(colorRight);
    		c.drawRoundRect(rectRButton, 20, 20, p);
    		c.drawRoundRect(rectRButton, 20, 20, p2);

    		int margin=25;
    		int stop=40;
    		int spacing=30;
    		// colour fade per chevron drawn
    		int interp = (int) (Color.red(colorVScroll)*spacing/(rectVScroll.height()/1.7-65)-1);
    		int ccol;
    		ccol = colorVScroll;

    		p.setColor(ccol);
    		p.setStyle(Paint.Style.STROKE);

    		if (rectVScroll.width()>0) {
    			// Chevrons are drawn every 30 px from 25 px off the centre to 40 px short of each
    			// end, above and below the centre, pointing away from it.
    			for ( i = margin; i <= rectVScroll.height()/2f - stop; i += spacing) {
    				c.drawLine(rectVScroll.centerX(), 
    						rectVScroll.centerY() + i,  
    						rectVScroll.centerX() + rectVScroll.width()/2f -interM,  
    						rectVScroll.centerY() + i - rectVScroll.width()/4f,
    						p);
    				c.drawLine(rectVScroll.centerX(),
    						rectVScroll.centerY() + i,  
    						rectVScroll.centerX() - rectVScroll.width()/2f + interM,  
    						rectVScroll.centerY() + i - rectVScroll.width()/4f,
    						p);

    				c.drawLine(rectVScroll.centerX(),
    						rectVScroll.centerY() - i,  
    						rectVScroll.centerX() + rectVScroll.width()/2f -interM,  
    						rectVScroll.centerY() - i + rectVScroll.width()/4f,
    						p);
    				c.drawLine(rectVScroll.centerX(),
    						rectVScroll.centerY() - i,  
    						rectVScroll.centerX() - rectVScroll.width()/2f + interM,  
    						rectVScroll.centerY() - i + rectVScroll.width()/4f,
    						p);
    				ccol = Color.rgb(Color.red(ccol)-interp, Color.green(ccol)-interp, Color.blue(ccol)-interp);    				
					p.setColor(ccol);
    			}
    		}
    		
    		
    		
    		margin=25;
    		stop=40;
    		spacing=30;
    		ccol = colorHScroll;
    		
    		p.setColor(colorHScroll);
    		// The horizontal strip uses its width instead, with 50 in place of 65.
    		interp = (int) (Color.red(ccol)*spacing/(rectHScroll.width()/1.7-50)-1);
    		
    		if (rectHScroll.height()>0) {
	    		// Chevrons left and right of the centre point outward along the x axis.
	    		for ( i = margin; i <= rectHScroll.width()/2f - stop; i += spacing) {
	    			c.drawLine(rectHScroll.centerX() + i,  
	    					rectHScroll.centerY(),  
	    					rectHScroll.centerX() + i - rectHScroll.height()/4f,  
	    					rectHScroll.centerY() + rectHScroll.height()/2f - interM,
	    					p);
	    			c.drawLine(rectHScroll.centerX() + i, 
	    					rectHScroll.centerY(),  
	    					rectHScroll.centerX() + i - rectHScroll.height()/4f,  
	    					rectHScroll.centerY() - rectHScroll.height()/2f + interM,
	    					p);
	    			c.drawLine(rectHScroll.centerX() - i,  
	    					rectHScroll.centerY(),  
	    					rectHScroll.centerX() - i + rectHScroll.height()/4f,  
	    					rectHScroll.centerY() + rectHScroll.height()/2f - interM,
	    					p);
	    			c.drawLine(rectHScroll.centerX() - i,  
	    					rectHScroll.centerY(),  
	    					rectHScroll.centerX() - i + rectHScroll.height()/4f,  
	    					rectHScroll.centerY() - rectHScroll.height()/2f + interM,
	    					p);
	    			ccol = Color.rgb(Color.red(ccol)-interp, Color.green(ccol)-interp, Color.blue(ccol)-interp);    				
					p.setColor(ccol);
	    		}
    		}
			// Posting the canvas shows the frame and releases the lock taken at the start.
			holder.unlockCanvasAndPost(c);
		}                	 

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Accepts only four dot-separated octets from 0 to 255 with optional leading zeros up to three
	 * digits, so octet 025 passes and 256 fails.
	 */
	public static boolean checkIp(String sIP) {
		Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		Matcher matcher = pattern.matcher(sIP);
	        return matcher.matches();
	}
	
	/**
	 * Encodes the text in the platform default charset and sends one datagram; send errors are
	 * dropped. Vibration is skipped when the first byte is M, K or k, so motion and typing do not
	 * buzz.
	 */
	public void sendStr(String str) {
		byte[] buffer = str.getBytes();
		try {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, ip);
			socket.send(packet);
			if (hapticFeedBack && "MKk".indexOf(buffer[0]) < 0) myVib.vibrate(25);
		} catch (IOException e) {
		}
	}

	/**
	 * Sends raw bytes built by dispatchKeyEvent; their first byte is 'K', so they never vibrate.
	 */
	public void sendStr2(byte[] buffer) {
		try {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, ip);
			socket.send(packet);
			if (hapticFeedBack && "MKk".indexOf(buffer[0]) < 0) myVib.vibrate(25);
		} catch (IOException e) {
		}
	}
}
