package com.jaldedex.jlsdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The one progress dialog the login SDK shows while a request runs. */
public class ShowProgressDialog {
    private static ProgressDialog dialog;

    public static void ShowProgressOn(Context context, String title, String message,
            boolean indeterminate, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        ShowProgressOff();
        dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable,
                cancelListener);
    }

    public static void ShowProgressOff() {
        ProgressDialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone with its activity
            }
        }
    }
}
