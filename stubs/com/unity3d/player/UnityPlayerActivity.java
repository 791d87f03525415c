// Stand-in for Unity's UnityPlayerActivity: Unity is not rebuilt here. A plain Activity that the plug-in's
// MainActivity extends, so that it can be created and its public methods called as the game would.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
