/*
 * Stand-in for the Facebook sign-in service's module, which is not rebuilt here: init() only makes it
 * known that the module started.
 */
package com.cfacebook;

import android.util.Log;

public class NativeInterface {
    public static void init() {
        Log.i("cfacebook", "stand-in started");
    }
}
