/*
 * Shows a circular-ring loading animation whose life is driven by a "cmd" intent extra.
 * showLoadingView starts this activity or brings it forward, and both onStart and onNewIntent pass
 * the intent to doIntentAction. That method finishes on a null or "stop" command and otherwise
 * starts the ring. Pausing or stopping halts the ring and finishes the activity, so it does not
 * stay behind.
 */
package com.rendatix.tsdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ldoublem.loadingviewlib.LVCircularRing;
import com.rendatix.tsdk.R;

public class Animation extends AppCompatActivity {
    // Logging is disabled; kept as a no-op hook.
    void log(String content){
    }
    LVCircularRing mLVCircularRing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animation);
        mLVCircularRing = findViewById(R.id.lv_circularring);
    }

    private void doIntentAction(Intent intent){
        String cmd=intent.getStringExtra("cmd");
        // The null check must come first to avoid a NullPointerException; any other value, such as
        // an action id, starts the animation.
        if(cmd==null || cmd.equals("stop")){
            finish();
            return;
        }
        mLVCircularRing.startAnim();
    }
    @Override
    protected void onStart() {
        super.onStart();
        doIntentAction(this.getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLVCircularRing.stopAnim();
        finish();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mLVCircularRing.stopAnim();
        finish();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doIntentAction(intent);
    }
    public static int requestCode=10086;
    public static void showLoadingView(Activity sender,String actionid){
        Intent intent=new Intent(sender,Animation.class);
        // Reordering brings an existing instance forward, so a later "stop" arrives through
        // onNewIntent on that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("cmd",actionid);
        sender.startActivityForResult(intent,Animation.requestCode);
    }

}
