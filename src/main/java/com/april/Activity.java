/*
 * Routes the Android lifecycle to modules that register callbacks instead of subclassing. onCreate
 * sets up a GLSurfaceView with the renderer as the content view. onCreate, onResume and onPause
 * each make their platform and GL view calls first, then run their registered callbacks in
 * registration order. The constructor publishes the instance through NativeInterface's static
 * fields, so modules can register before onCreate. Permission results go to handlers in order
 * until one claims them.
 */
package com.april;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

public class Activity extends android.app.Activity implements IActivityEvents
{
	public GLSurfaceView glView = null;
	
	/**
	 * A callback added after onCreate has run is never called for this instance, since the list is
	 * only walked once, inside onCreate.
	 */
	protected ArrayList<Function<Bundle, Void>> onCreateCallbacks = new ArrayList<>();
	protected ArrayList<Supplier<Void>> onResumeCallbacks = new ArrayList<>();
	protected ArrayList<Supplier<Void>> onPauseCallbacks = new ArrayList<>();
	protected ArrayList<OnRequestPermissionsResult> onRequestPermissionsResultCallbacks = new ArrayList<>();

	/**
	 * Modules register themselves in the subclass's constructor, so the activity is reachable from
	 * the moment it exists.
	 */
	public Activity()
	{
		super();
		NativeInterface.activity = this;
		NativeInterface.aprilActivity = this;
	}
	
	@Override
	public void registerOnCreate(Function<Bundle, Void> callback)
	{
		onCreateCallbacks.add(callback);
	}
	
	@Override
	public void registerOnResume(Supplier<Void> callback)
	{
		onResumeCallbacks.add(callback);
	}
	
	@Override
	public void registerOnPause(Supplier<Void> callback)
	{
		onPauseCallbacks.add(callback);
	}
	
	@Override
	public void registerOnRequestPermissionsResult(OnRequestPermissionsResult callback)
	{
		onRequestPermissionsResultCallbacks.add(callback);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NativeInterface.apkPath = getPackageResourcePath();
		glView = new GLSurfaceView(this);
		glView.setRenderer(new Renderer());
		setContentView(glView);
		for (Function<Bundle, Void> callback : onCreateCallbacks)
		{
			callback.apply(savedInstanceState);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// glView is only created in onCreate, which the platform always runs before onResume, so
		// it is not null here.
		glView.onResume();
		for (Supplier<Void> callback : onResumeCallbacks)
		{
			callback.get();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		glView.onPause();
		for (Supplier<Void> callback : onPauseCallbacks)
		{
			callback.get();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (OnRequestPermissionsResult callback : onRequestPermissionsResultCallbacks)
		{
			// A true answer ends the loop, so handlers registered later never see that result.
			if (callback.handle(requestCode, permissions, grantResults))
			{
				return;
			}
		}
	}
	
	/**
	 * Keeps the path of the archive that the native side reads its data from.
	 */
	public void forceArchivePath(String path)
	{
		NativeInterface.archivePath = path;
	}
}
