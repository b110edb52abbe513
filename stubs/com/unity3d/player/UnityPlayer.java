// Stand-in for Unity's player class, which no registry serves: only what the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's running activity; Unity sets it when that activity starts. */
    public static Activity currentActivity;
}
