/*
 * Stand-in for the promotion (ads) service's module, which is not rebuilt here: init() only makes it
 * known that the module started.
 */
package com.dpromo;

import android.util.Log;

public class NativeInterface {
    public static void init() {
        Log.i("dpromo", "stand-in started");
    }
}
