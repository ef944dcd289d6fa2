/*
 * Hosts a UnityPlayer view inside a NativeActivity and forwards touch, generic motion and key
 * input, plus configuration, focus, pause, resume and destroy callbacks, to that player. onCreate
 * first checks the app's signing certificate and ends the process if it does not match, and only
 * then creates the player. Every forwarding method relies on mUnityPlayer having been set in
 * onCreate.
 */
package com.unity3d.player;

import android.app.NativeActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

public class UnityPlayerNativeActivity extends NativeActivity{

	/**
	 * Assigned in onCreate; every other override dereferences it, so none of them may run before
	 * onCreate has finished.
	 */
	protected UnityPlayer mUnityPlayer;

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are injected here; the rest go to the superclass, which
		// routes down and up actions to onKeyDown and onKeyUp below, and those inject them.
		if ( event.getAction() == KeyEvent.ACTION_MULTIPLE )	// these are keys with multiple "key characters" data
            return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before the superclass onCreate, so a signature mismatch ends the process before any
		// window or player exists.
		this.verifySignature();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Releases the surface that NativeActivity takes in its own onCreate, so the UnityPlayer
		// view set below receives it instead.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
	
	@Override
	protected void onDestroy()
	{
		// The player is shut down before the superclass teardown runs.
		mUnityPlayer.quit();
		super.onDestroy();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	private void verifySignature(){
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Uses the hashCode of the first signing certificate; any value other than this
			// constant kills the current process, and lookup failures reach the catch below.
			if(1961694519!=pi.signatures[0].hashCode())
			{
				//直接比较签名类的哈希值
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
		} catch (Throwable e) {
			// Written as a throw so the compiler sees the block end; the checked lookup exception
			// escapes without a throws clause.
			throw rethrow(e);
		}
		
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
		// it is.
		throw (T) thrown;
	}
}
