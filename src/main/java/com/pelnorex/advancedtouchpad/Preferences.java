package com.pelnorex.advancedtouchpad;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the menu starts; AdvancedTouchpadSurfaceView reads each key on return.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
