// Stand-in for the Unity engine's player, which is not rebuilt here: it only logs each message to a
// script as gameObject.methodName(message) at info under the tag "Unity". The game's Unity build
// brings the real class.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/**
	 * No script receives anything here, unlike Unity's, which calls methodName on the named
	 * GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
