package com.jaldedex.jlsdk;

import android.content.Context;

import com.jaldedex.jlsdk.base.UserInfo;

/**
 * The login SDK's floating view for the signed-in account. The view itself is kept as a shown
 * flag on the current instance.
 */
public class FxService {
    /** The instance bound to the signed-in account, or null before any login. */
    public static FxService fse;
    private final Context context;
    private UserInfo userInfo;
    private boolean shown;

    /** context may be null (RegisterFragment builds one before it is attached). */
    public FxService(Context context) {
        this.context = context;
    }

    /** Binds the account, makes this the current instance and shows the floating view. */
    public void UInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (fse != null && fse != this) {
            fse.shown = false;
        }
        fse = this;
        shown = true;
    }

    public static void mFloatView(boolean show) {
        if (fse != null) {
            fse.shown = show;
        }
    }

    public boolean isShown() {
        return shown;
    }
}
