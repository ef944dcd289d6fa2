/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which the game's Unity build
 * supplies. The engine is not rebuilt: this View only has the members that
 * UnityPlayerNativeActivity and ActivityUnityConector call, and UnitySendMessage prints one line
 * per message so a run shows what the game's scripts would receive. Not packaged into the jar.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

public class UnityPlayer extends View {

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}

	public boolean injectEvent(InputEvent event) {
		return true;
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
	}
}
