package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for Unity's player activity: the engine's surface is a plain black view.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }
}
