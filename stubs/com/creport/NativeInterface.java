/*
 * Stand-in for the crash-report service's module, which is not rebuilt here: init() only makes it
 * known that the module started.
 */
package com.creport;

import android.util.Log;

public class NativeInterface {
    public static void init() {
        Log.i("creport", "stand-in started");
    }
}
