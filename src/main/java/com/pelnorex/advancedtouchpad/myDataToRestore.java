package com.pelnorex.advancedtouchpad;

import java.net.InetSocketAddress;

/**
 * Holds the address and keyboard state carried across a configuration change.
 */
class myDataToRestore {
	int free;
	InetSocketAddress ip;
	boolean softInputIsVisible;
};
