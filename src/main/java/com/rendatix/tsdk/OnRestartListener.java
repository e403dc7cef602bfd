/*
 * Restart hook that the game registers on Platform, which only stores it.
 */
package com.rendatix.tsdk;

public interface OnRestartListener {
    void onRestart();
}
