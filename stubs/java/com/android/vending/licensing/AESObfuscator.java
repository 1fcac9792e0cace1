// Stand-in for the licensing library's AESObfuscator, which no registry here serves: it takes
// what the activity hands it and keeps none of it; the licence server stand-in refuses anyway.
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
