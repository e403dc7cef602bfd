package com.unity3d.player;

/**
 * Stand-in for the older Unity player activity; only a leftover class extends it.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
