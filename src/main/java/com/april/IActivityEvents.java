package com.april;

import android.os.Bundle;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Lets a module hook into the activity's lifecycle without subclassing it.
 */
public interface IActivityEvents
{
	/**
	 * Answers true when it took the permission result, so that no further handler is asked.
	 */
	interface OnRequestPermissionsResult
	{
		boolean handle(int requestCode, String[] permissions, int[] grantResults);
	}

	void registerOnCreate(Function<Bundle, Void> callback);
	void registerOnResume(Supplier<Void> callback);
	void registerOnPause(Supplier<Void> callback);
	void registerOnRequestPermissionsResult(OnRequestPermissionsResult callback);
}
