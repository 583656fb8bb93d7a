// Stand-in for the Unity engine's player activity, which is not rebuilt here: a plain Activity with
// no members. The game's Unity build brings the real class.
package com.unity3d.player;

import android.app.Activity;

/**
 * Shows no game view, unlike Unity's, which creates its player in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
