/*
 * Loads the native library when the class is loaded, runs each native interface's init in the
 * constructor, then forces the archive path to the package path after creation.
 */
package com.branoza.drinktivity;

import android.os.Bundle;

import com.april.Activity;
import com.ralvora.camera.NativeInterface;

public class Main extends Activity
{
	protected String RSA_KEY = "YOUR_BASE64_STORE_PUBLIC_KEY";
	
	static
	{
		System.loadLibrary("drinktivity");
	}

	public Main()
	{
		super();
		
		NativeInterface.init();
		com.creport.NativeInterface.init();
		com.dpromo.NativeInterface.init();
		// The key field is already assigned here, because Java runs instance field initializers
		// right after super() and before the rest of the constructor body.
		com.cstore.NativeInterface.init(RSA_KEY);
		com.cfacebook.NativeInterface.init();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		forceArchivePath(com.april.NativeInterface.apkPath);
	}
}
