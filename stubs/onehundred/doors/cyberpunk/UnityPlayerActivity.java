// Stand-in for the game's main activity, which Unity generates: the player activity as it is.
package onehundred.doors.cyberpunk;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
