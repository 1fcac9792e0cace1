/*
 * Runs a full-screen touchpad whose surface view holds the target address and keyboard state,
 * while this activity owns the UDP socket, Wi-Fi switching, licensing and the menu. On creation it
 * may switch Wi-Fi on and remember that it did, opens the socket, restores state kept from an
 * instance torn down by a configuration change, then starts an asynchronous license check. The
 * callback of that check either lets the app run or shows a buy-or-exit dialog. Menu discovery
 * broadcasts on port 8383 and saves the chosen reply address to the surface and to preferences.
 * onDestroy closes both sockets and switches Wi-Fi off again only when this activity turned it on.
 */
package com.pelnorex.advancedtouchpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvancedTouchpadActivity extends Activity {
    // Placeholder salt; replace with 20 random bytes.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	  
	// Placeholder for the app's licensing public key.
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	static final int PREFS_UPDATED = 3000;

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private AESObfuscator mObsfuscator;
	private String android_id;
	private int cycle;
	private EditText mEditor;
	private GLSurfaceView mGLView;
	
	public boolean sendMD = false;
    public boolean mdSent = false;
	public boolean tapLock = false;
	public boolean rightClick = false;
	private double x,y,d,downx,downy,dx,dy;
	private long ddt,mdt,udt,mdSentt;

	/**
	 * Holds the ip and softInputIsVisible values that this activity reads and writes, and its own
	 * socket, which onDestroy also closes.
	 */
	private AdvancedTouchpadSurfaceView mySurface = null;

	int i = 0;

	DatagramPacket packet = null;
	/**
	 * Shared by discovery and sendStr; it stays null if creating it fails in onCreate.
	 */
	DatagramSocket socket = null;

    /**
     * True only when this instance, or one before a configuration change, switched Wi-Fi on;
     * onDestroy relies on it.
     */
    private boolean WiFiTurnedOn = false;

	View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		mySurface = new AdvancedTouchpadSurfaceView(this);
		setContentView(mySurface);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        // A preference that was never set counts as true.
        if (sharedPrefs.getBoolean("enableSwitchWiFiOnStartUp", true))
        {
            // Wi-Fi that is already on is left alone and the flag stays false, so onDestroy will
            // not switch it off.
            if (wifiManager.isWifiEnabled() == false)
            {
                wifiManager.setWifiEnabled(true);
                WiFiTurnedOn = true;
            }
        }

		try {
			// The socket is unbound, so the system picks a local port; replies to the discovery
			// broadcast come back to it.
			socket = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// Restore if needed
        final myDataToRestore previousConfig = (myDataToRestore) getLastNonConfigurationInstance();
        
        // Null on a fresh launch; set only when the previous instance returned data from
        // onRetainNonConfigurationInstance.
        if (previousConfig != null)
        {
        	mySurface.ip = previousConfig.ip;
        	mySurface.softInputIsVisible = previousConfig.softInputIsVisible;
        	// The OR keeps the flag when the old instance switched Wi-Fi on, because this instance
        	// then found it already enabled.
        	WiFiTurnedOn = WiFiTurnedOn || previousConfig.WiFiTurnedOn;
			if (mySurface.softInputIsVisible) {
				// Toggles the soft keyboard once, 300 ms later on the timer's thread, then cancels
				// the timer so its thread ends.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						m.toggleSoftInput(0, 0);
						timer.cancel();
					}
				}, 300);
			}
        }
        
        LC();
	}

	public void LC()
	{
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// Library calls this when it's done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Construct the LicenseChecker with a policy.
		mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);
		ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this, mObsfuscator);
		mChecker = new LicenseChecker(this, serverPolicy, BASE64_PUBLIC_KEY);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.application_label_full))
			.setCancelable(false)
			.setMessage(getString(R.string.license_check_failed))
			.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			})
			.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
	}
	
	public void toast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT)
			.show();
	}
	
	/**
     * Named custom callback for license checking
     * <p>
     * Application-specific error handling go here
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * The license is accepted, so nothing changes and the touchpad keeps running.
         */
        public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        public void dontAllow() {
            // The dialog is not shown while the activity is finishing.
            if (!isFinishing()) {
            	showDialog(0);
            }
        }

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			// Only the error code's name is toasted; the activity keeps running.
			toast("Error: " + errorCode.name());
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        // Switches Wi-Fi back off only if this activity turned it on, and not for a configuration
        // change such as rotation, after which the new instance carries the flag on.
        if (WiFiTurnedOn && getChangingConfigurations() == 0)
            wifiManager.setWifiEnabled(false);
        // Both the activity's socket and the surface's socket are closed here.
        socket.close();
        mySurface.socket.close();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		final myDataToRestore myData = new myDataToRestore();
      
		myData.ip = mySurface.ip;
		myData.softInputIsVisible = mySurface.softInputIsVisible;
		myData.WiFiTurnedOn = WiFiTurnedOn;
		return myData;
	}
	
	/**
	 * Copies each top-level asset entry into a folder on external storage in turn. An entry that
	 * cannot be opened or written is skipped and the loop moves on.
	 */
	private void CopyAssets() {
	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try {
	        files = assetManager.list("");
	    } catch (IOException e) {

	    }

	    File serverDirectory = new File("/sdcard/Advanced Touchpad Server/");
		serverDirectory.mkdirs();
	    for(int i=0; i<files.length; i++) {
	        try {
	            File outputFile =new File("/sdcard/Advanced Touchpad Server/" + files[i]);
	            InputStream in = assetManager.open(files[i]);
	            OutputStream out = new FileOutputStream(outputFile);
	            copyFile(in, out);
	            in.close();
	            out.flush();
	            out.close();
	        } catch(Exception e) {

	        }
	    }
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1, writing only the bytes read; the
	 * caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked, so any returning activity, the preferences screen
		// included, makes the surface reload its preferences.
		super.onActivityResult(requestCode, resultCode, data);
		mySurface.updatePreferences();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.itemBuy:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.pelnorex.advancedtouchpad"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.itemInstructions:
			new AlertDialog.Builder(this)
	    	 .setIcon(android.R.drawable.ic_menu_help)
	    	 .setTitle(getString(R.string.instructions))
	    	 .setMessage(String.format(getString(R.string.instructions_text) , getString(R.string.application_label_full)))
	    	 .setPositiveButton("OK", null)
	    	 .show();
			break;
		case R.id.itemAbout:
			new AlertDialog.Builder(this)
	    	 .setIcon(android.R.drawable.ic_menu_info_details)
	    	 .setTitle(getString(R.string.application_label_full))
	    	 .setMessage(getString(R.string.about_text))
	    	 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    
	    		 public void onClick(DialogInterface dialog, int whichButton) {
	    			 
	    		 }
	    	 })
	    	 .show();
			break;
		case R.id.itemPreferences:
    		Intent settingsActivity = new Intent(this, Preferences.class);
    		// Nothing checks 7777; onActivityResult handles every result the same way.
    		startActivityForResult(settingsActivity, 7777);
			break;
		case R.id.itemDiscover:
			// The broadcast and the wait for replies run on their own thread; the result is shown
			// on the UI thread.
			new Thread() {
			@Override
			public void run() {
			// Sends a single-byte "D" probe to the broadcast address; each server that replies is
			// listed by its sender address.
			byte[] buffer = "D".getBytes();
			try {
				packet = new DatagramPacket(buffer, buffer.length, new InetSocketAddress("255.255.255.255",8383));
				socket.send(packet);
				
				byte[] buf = new byte[1];
	            // This local packet hides the field. Its one-byte buffer is enough because only
	            // the sender address of each reply is used.
	            DatagramPacket packet = new DatagramPacket(buf, buf.length);
	    
	            //Loop to receive packets
	            boolean more = true;
	            // Receiving stops at the first 500 ms gap with no reply: the timeout throws
	            // SocketTimeoutException, an InterruptedIOException. For example, if three servers
	            // reply within 100 ms, the fourth receive times out and the list has three
	            // entries.
	            socket.setSoTimeout(500);
	            final List<String> al = new ArrayList<String>();
	            while(more)
	            {
	               //Receive a packet
	               try {
	                   socket.receive(packet);
		               InetAddress ipaddress = packet.getAddress();
		               al.add(ipaddress.toString().replaceAll("/", ""));
	               } catch (InterruptedIOException iioe) {
		               more = false;
		               iioe.printStackTrace();
	               }
	            }
	            // The dialogs are built on the UI thread because this code runs on the discovery
	            // thread.
	            runOnUiThread(new Runnable() {
	            public void run() {
	            if ( al.size() > 0 )
	            {
	            	final CharSequence items [] = al.toArray(new CharSequence [al.size()]);

	            	final AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedTouchpadActivity.this)
	            		.setTitle(getString(R.string.available_computers))
	            		.setItems(items, new DialogInterface.OnClickListener() {
		            		@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				// The choice takes effect at once on the surface, on port 8383,
	            				// and is also stored under "ipAddress" so the preferences hold it.
	            				mySurface.ip = new InetSocketAddress(items[which].toString(), 8383);
	            	            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            	    		sharedPrefs.edit().putString("ipAddress", items[which].toString()).commit();
	            				Toast.makeText(getApplicationContext(), String.format(getString(R.string.this_ip_address_is_selected), items[which]), Toast.LENGTH_LONG).show();
	            			}
	            	});
	            	builder.show();
	            } else {
	            	new AlertDialog.Builder(AdvancedTouchpadActivity.this)
			    		.setTitle(getString(R.string.application_label_full))
			    		.setMessage(getString(R.string.no_active_servers_found))
			    		.setPositiveButton("OK", null)
			    		.show();
	            }
	            }});
			} catch (IOException e) {
				e.printStackTrace();
			}
			}}.start();
			break;
		case R.id.itemKeyboard:
	         InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	         // The flag is set first so that it is kept across a rotation, when
	         // onRetainNonConfigurationInstance saves it.
	         mySurface.softInputIsVisible = true;
	         inputMgr.showSoftInput(mySurface, 0);
	         // The surface callbacks are called directly with the view's current size so it sets
	         // itself up again now that the keyboard is showing.
	         mySurface.surfaceCreated(mySurface.getHolder());
	         mySurface.surfaceChanged(mySurface.getHolder(),0,mySurface.getWidth(),mySurface.getHeight());
			break;
		}
		// Every item falls through to the superclass after its own handling.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * This address is separate from the surface's ip: editIpAddress sets it and sendStr sends to
	 * it.
	 */
	InetSocketAddress ip;

	private void editIpAddress() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("IP Address");
		alert.setMessage("Enter the IP Address of the target computer (e.g. 192.168.1.3)");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);
		// Fills the field with the current address without its leading slash.
		input.setText(ip.getAddress().toString().replace("/", ""));

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// The typed text becomes the target on port 8383; it is used from the next sendStr
			// onward.
			ip = new InetSocketAddress( input.getText().toString().replace("/", ""), 8383);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}

	public void sendStr(String s)
	{
		byte[] buffer = s.getBytes();
		try {
			packet = new DatagramPacket(buffer, buffer.length, ip);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
