// Stand-in for an ad SDK's debug logger, which no registry serves: it writes to the Android log.
package com.inappertising.ads.utils;

import android.util.Log;

public class D {
    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }
}
