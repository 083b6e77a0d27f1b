/*
 * Stand-in for the store (billing) service's module, which is not rebuilt here. It knows of no
 * purchase: everything answers unpaid.
 */
package com.cstore;

import android.util.Log;

public class NativeInterface {
    public static void init(String publicKey) {
        Log.i("cstore", "stand-in started: nothing is purchased");
    }
}
