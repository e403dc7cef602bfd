/*
 * Application that, when created, passes an application context to Constant.getinit: its own by
 * default, or that of an Application given to the second constructor.
 */
package com.rendatix.tsdk.baoruite;

import android.app.Application;

import com.jaldedex.jlsdk.Constant;

public class BaoruiteApplication extends Application {
    private Application realApp;

    public BaoruiteApplication(){
        realApp = this;
    }

    public BaoruiteApplication(Application realApp){
        this.realApp = realApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Constant.getinit(realApp.getApplicationContext());
    }
}
