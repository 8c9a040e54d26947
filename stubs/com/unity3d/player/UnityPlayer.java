// Stand-in for the Unity engine's UnityPlayer, which no registry serves: only the static
// currentActivity that the game's Android code reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
