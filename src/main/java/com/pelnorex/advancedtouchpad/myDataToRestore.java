package com.pelnorex.advancedtouchpad;

import java.net.InetSocketAddress;

/**
 * Holds the address, keyboard state and Wi-Fi flag carried across a configuration change.
 */
class myDataToRestore {
	int free;
	InetSocketAddress ip;
	boolean softInputIsVisible;
	boolean WiFiTurnedOn;
};
