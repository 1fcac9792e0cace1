// Stand-in for the licensing library's AESObfuscator, which no registry here serves: it only
// holds what the activity hands it; the licence server stand-in refuses whatever it is given.
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
