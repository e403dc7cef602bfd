package com.jaldedex.jlsdk.utils;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.jaldedex.jlsdk.R;

public class ButtontimeUtil {
    private static final long DOUBLE_CLICK_MS = 500;
    private static long lastClickTime = Long.MIN_VALUE;

    /** True for a click less than 500 ms (SystemClock.elapsedRealtime) after the previous one. */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long since = now - lastClickTime;
        lastClickTime = now;
        return since >= 0 && since < DOUBLE_CLICK_MS;
    }

    /** False, with a toast, for text that a user name or password cannot hold. */
    public static boolean Ed(String text, Context context) {
        if (text != null && text.matches("[A-Za-z0-9_.@+-]+")) {
            return true;
        }
        Toast.makeText(context, R.string.ILLEGAL_CHARACTERS, Toast.LENGTH_SHORT).show();
        return false;
    }
}
