// Stand-in for the licensing library's ServerManagedPolicy, which no registry here serves: the
// licence server stand-in that LicenseChecker talks to always refuses, so no policy is kept.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
