// Stand-in for the licensing library's LicenseChecker and its licence server, which no registry
// here serves. This server always refuses: checkAccess reports dontAllow to the callback later,
// on the main thread, as a real server's answer would come. Nothing lets the check pass.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
