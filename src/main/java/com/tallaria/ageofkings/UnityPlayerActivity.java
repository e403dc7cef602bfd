/*
 * Empty subclass of UnityPlayerNativeActivity; it adds no behaviour of its own.
 */
package com.tallaria.ageofkings;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
