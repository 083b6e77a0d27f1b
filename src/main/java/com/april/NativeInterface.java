package com.april;

/**
 * What the native side and the modules reach the running activity through.
 */
public class NativeInterface
{
	public static android.app.Activity activity = null;
	public static Activity aprilActivity = null;
	public static String apkPath = null;
	/**
	 * The archive that the native side reads its data from.
	 */
	public static String archivePath = null;
}
