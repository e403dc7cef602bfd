/*
 * Runs the SDK's login flow in one activity class. With demo=register it only hosts
 * RegisterFragment; otherwise it shows a login form filled in from the name and password saved by
 * the last successful login. A login click checks the fields locally and sends a GET whose URL
 * MD5.createSign builds. On HResult 0 it saves the credentials, binds the account to a new
 * FxService, closes itself and hands a JLAccountInfo to SDKManager.finishLogin.
 * SDKManager.loginScreen is shared state that onCreate sets and onDestroy clears.
 */
package com.jaldedex.jlsdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldedex.jlsdk.base.UserInfo;
import com.jaldedex.jlsdk.utils.ButtontimeUtil;
import com.jaldedex.jlsdk.utils.MD5;
import com.jaldedex.jlsdk.utils.NetworkUtils;
import com.jaldedex.jlsdk.utils.SPUtils;
import com.jaldedex.jlsdk.view.ShowProgressDialog;
import com.jaldedex.xutils.HttpUtils;
import com.jaldedex.xutils.exception.HttpException;
import com.jaldedex.xutils.http.ResponseInfo;
import com.jaldedex.xutils.http.callback.RequestCallBack;
import com.jaldedex.xutils.http.client.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login SDK's screen: extra demo=login shows the login form, demo=register shows
 * RegisterFragment.
 */
public class DetailedFragment extends FragmentActivity {
    /**
     * Both stay null on the register screen; they are set only when the login form is built.
     */
    private EditText edUser, edPwd;
    /**
     * True only for the login form, and the only thing that makes leaving the screen report a
     * result to SDKManager.
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("register".equals(getIntent().getStringExtra("demo"))) {
            setContentView(R.layout.activity_detailed);
            // Only on a fresh start: after a recreate the fragment manager restores
            // RegisterFragment itself, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.detailed_container, new RegisterFragment()).commit();
            }
            // The register screen skips all login setup, so isLogin stays false and pressing back
            // there ends no login process.
            return;
        }
        isLogin = true;
        // One login screen at a time: a new one (e.g. after a registration) closes the older one.
        if (SDKManager.loginScreen != null && SDKManager.loginScreen != this) {
            SDKManager.loginScreen.finish();
        }
        // onDestroy clears this only while it still points at this screen, so a newer screen keeps
        // its own entry.
        SDKManager.loginScreen = this;
        setContentView(R.layout.fragment_login);
        edUser = findViewById(R.id.ed_login_user);
        edPwd = findViewById(R.id.ed_login_pwd);
        // Empty strings when nothing has been saved yet.
        edUser.setText(SPUtils.getString(this, "name", ""));
        edPwd.setText(SPUtils.getString(this, "pwd", ""));
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(edUser.getText().toString(), edPwd.getText().toString());
            }
        });
        findViewById(R.id.btn_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second instance of this class, opened as the register screen; this login
                // screen stays below it in the back stack.
                Intent intent = new Intent(DetailedFragment.this, DetailedFragment.class);
                intent.putExtra("demo", "register");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the result goes out afterwards.
        // SDKManager.finishLogin drops its listener after one call, so a later report, including
        // the success path's, reaches nobody.
        super.onBackPressed();
        if (isLogin) {
            // Leaving the login screen without an account: reported as code 1 (not -1).
            SDKManager.finishLogin(1, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if a newer login screen has not already replaced it.
        if (SDKManager.loginScreen == this) {
            SDKManager.loginScreen = null;
        }
    }

    /**
     * The checks run in order, and each failure returns before any request is sent. Empty fields
     * and no network give a toast here; bad characters give ButtontimeUtil.Ed's own toast.
     */
    private void login(final String name, final String pwd) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            toast(getString(R.string.LABEL_ALERT_MESSAGE_ACCOUNT_NULL));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast(getString(R.string.PLEASE_CHECK_YOUR_NETWORK));
            return;
        }
        // Each field must match letters, digits and _.@+- only; for example, a password containing
        // a space is refused.
        if (!ButtontimeUtil.Ed(name, this) || !ButtontimeUtil.Ed(pwd, this)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // gid comes from the JLAppInfo given to SDKManager.Init, so Init must run before any
        // login.
        params.put("gid", SDKManager.getInstance().getAppInfo().getAppId());
        params.put("cmd", "BI.SDKApi.Login");
        params.put("username", name);
        params.put("password", pwd);
        // The dialog is not cancelable; both callbacks close it before doing anything else.
        ShowProgressDialog.ShowProgressOn(this, "", getString(R.string.BEING_LOADED), true, false,
                null);
        // The params and their sign travel in the URL's query string; the answer text goes to
        // onLoginAnswer.
        new HttpUtils().send(HttpRequest.HttpMethod.GET, MD5.createSign(params),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        ShowProgressDialog.ShowProgressOff();
                        onLoginAnswer(responseInfo.result, name, pwd);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ShowProgressDialog.ShowProgressOff();
                        toast(msg);
                    }
                });
    }

    /**
     * HResult picks the outcome: 0 logs in, -10 means unknown user, -11 a wrong password and 2 a
     * bad account format. Any other value shows the server's Exception text, or a generic message
     * when it has none. Non-JSON text, a missing HResult, or a success without Content or Uid all
     * end in the catch.
     */
    private void onLoginAnswer(String result, String name, String pwd) {
        try {
            JSONObject json = new JSONObject(result);
            switch (json.getInt("HResult")) {
            case 0:
                JSONObject content = json.getJSONObject("Content");
                UserInfo userInfo = new UserInfo();
                userInfo.setUid(content.getString("Uid"));
                userInfo.setUserName(content.optString("UserName"));
                userInfo.setNickName(content.optString("NickName"));
                userInfo.setToken(content.optString("Token"));
                // The saved name and password fill in the next login screen.
                SPUtils.put(this, "login", "user");
                SPUtils.put(this, "NickName", userInfo.getNickName());
                SPUtils.put(this, "name", name);
                SPUtils.put(this, "pwd", pwd);
                new FxService(this).UInfo(userInfo);
                // The listener gets code 0 with the uid and PartnerId; PartnerId is "Account" when
                // the answer has none.
                finish();
                SDKManager.finishLogin(0, new JLAccountInfo(userInfo.getUid(),
                        content.optString("PartnerId", "Account")));
                break;
            case -10:
                toast(getString(R.string.USER_NAME_DOES_NOT_EXIST));
                break;
            case -11:
                toast(getString(R.string.USER_PASSWORD_IS_INCORRECT));
                break;
            case 2:
                toast(getString(R.string.ACCOUNT_FORMAT_ERROR));
                break;
            default:
                String error = json.optString("Exception");
                toast(TextUtils.isEmpty(error) ? getString(R.string.LOGIN_FAILED) : error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            toast(getString(R.string.LOGIN_FAILED));
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
