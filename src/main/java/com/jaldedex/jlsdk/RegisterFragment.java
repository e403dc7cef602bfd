/*
 * A sign-up form fragment: it reads username, password and code fields, asks the server to send a
 * verification code, then submits a registration request. A Handler ticks down a 60-second
 * countdown on the code button after a successful send. The static fields herd, local, RegisterMod
 * and btnok are shared by every instance and are reset in onDestroy, and in onStop when the host
 * activity is finishing. initpwd must run before onCreateView, because initviews reads herd to
 * pick the labels. Each request builds a signed GET URL from a parameter map through
 * MD5.createSign and maps the reply's HResult code to a toast or a screen change.
 */
package com.jaldedex.jlsdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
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

public class RegisterFragment extends Fragment {

	View view;
	private ImageButton registerback;
	private EditText ed_register_user, ed_register_lock, ed_register_code;
	private TextView tv_regidter_herd;
	private Button btn_register_code, ed_register_ok;
	/**
	 * Seconds left before the code can be resent; decremented once per CONT_TIME message and set
	 * back to 60 by SENDMSG.
	 */
	private int cont = 60;
	/**
	 * "1" selects the bind labels and, after a successful registration, the path that stores the
	 * returned user info; any other value selects the register labels. The lifecycle methods reset
	 * it to "2".
	 */
	private static String herd = "手机注册";
	/**
	 * Sent as the "local" parameter of every send-code request.
	 */
	private static String local = "1";
	/**
	 * On submit, "1" calls HttpRegister; "2" only shows the progress dialog and sends nothing.
	 */
	private static String RegisterMod = "1";
	private static String btnok = "";
	/**
	 * what values handled by sendCodeHandler: one countdown tick, and a restart of the countdown.
	 */
	private static final int CONT_TIME = 1;
	private static final int SENDMSG = 2;
	/**
	 * Receives the UserInfo built from a successful bind-mode registration.
	 */
	FxService fx = new FxService(getActivity());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself;
		// initviews has to run after this line because it looks up children of view.
		view = inflater.inflate(R.layout.fragment_register, container, false);
		initviews();
		return view;
	}

	/**
	 * Static so it can be called before the fragment exists; the value only affects the labels the
	 * next time initviews runs.
	 */
	public static void initpwd(String h) {
		herd = h;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping pending messages stops countdown ticks from reaching btn_register_code after
		// the fragment is gone.
		sendCodeHandler.removeCallbacksAndMessages(null);
		local = "1";
		RegisterMod = "1";
		btnok = "";
		herd = "2";
	}

	@Override
	public void onStop() {
		super.onStop();
		// The statics are reset only when the activity is really finishing, so a stop caused by
		// backgrounding keeps the current mode.
		if (getActivity().isFinishing()) {
			local = "1";
			RegisterMod = "1";
			btnok = "";
			herd = "2";
		}
	}

	private void initviews() {
		ed_register_user = view.findViewById(R.id.ed_register_user);
		ed_register_lock = view.findViewById(R.id.ed_register_lock);
		ed_register_code = view.findViewById(R.id.ed_register_code);
		tv_regidter_herd = view.findViewById(R.id.tv_regidter_herd);
		btn_register_code = view.findViewById(R.id.btn_register_code);
		ed_register_ok = view.findViewById(R.id.ed_register_ok);
		registerback = view.findViewById(R.id.registerback);
		if (herd.equals("1")) {
			ed_register_ok.setText(R.string.LABEL_SUBTITLE_BIND);
			tv_regidter_herd.setText(R.string.LABEL_SUBTITLE_BIND);
		} else {
			ed_register_ok.setText(R.string.BUTTON_REGISTER);
			tv_regidter_herd.setText(R.string.BUTTON_REGISTER);
		}
		btn_register_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code is requested only if the username is non-empty, the network is up, the
				// tap is not a fast double click, and ButtontimeUtil.Ed accepts the username.
				String user = ed_register_user.getText().toString();
				if (TextUtils.isEmpty(user)) {
					Toast.makeText(getActivity(),
							R.string.LABEL_ALERT_MESSAGE_ACCOUNT_NULL,
							Toast.LENGTH_SHORT).show();
				} else {
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						if (!ButtontimeUtil.isFastDoubleClick()) {
							if (ButtontimeUtil.Ed(user, getActivity())) {
								HttpSendCode(user, local);
							}
						}
					} else {
						// Dismisses any progress dialog left open before the network warning is
						// shown.
						ShowProgressDialog.ShowProgressOff();
						Toast.makeText(getActivity(),
								R.string.PLEASE_CHECK_YOUR_NETWORK,
								Toast.LENGTH_LONG).show();
					}

				}
			}

		});
		ed_register_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = ed_register_user.getText().toString();
				String lock = ed_register_lock.getText().toString();
				String code = ed_register_code.getText().toString();
				// All three fields are required; if any is empty, the account-empty toast is
				// shown.
				if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(lock)
						&& !TextUtils.isEmpty(code)) {
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						if (ButtontimeUtil.Ed(user, getActivity())) {
							if (ButtontimeUtil.Ed(lock, getActivity())) {
								if (ButtontimeUtil.Ed(code, getActivity())) {
									// Passwords shorter than 6 characters are rejected here:
									// "abc12" (5) shows the toast, "abc123" (6) continues.
									if (lock.length() < 6) {
										Toast.makeText(
												getActivity(),
												R.string.LABEL_ALERT_MESSAGE_PASSWORD_NULL,
												Toast.LENGTH_SHORT).show();
									} else {
										if (RegisterMod.equals("1")) {
											// The dialog opened here is dismissed by
											// HttpRegister's callbacks, on success and on failure.
											ShowProgressDialog.ShowProgressOn(
													getActivity(),
													"",
													getActivity().getResources()
															.getString(
																	R.string.BEING_LOADED),
													true, false, null);
											HttpRegister(user, lock, code);

										} else if (RegisterMod.equals("2")) {
											ShowProgressDialog.ShowProgressOn(
													getActivity(),
													"",
													getActivity().getResources()
															.getString(
																	R.string.BEING_LOADED),
													true, false, null);
										}
									}
								}

							}
						}

					} else {
						ShowProgressDialog.ShowProgressOff();
						Toast.makeText(getActivity(),
								R.string.PLEASE_CHECK_YOUR_NETWORK,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(getActivity(),
							R.string.LABEL_ALERT_MESSAGE_ACCOUNT_NULL,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		registerback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button closes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});
	}

	// 发送验证码
	private void HttpSendCode(String user, String local) {
		HashMap<String, String> params = new HashMap<>();
		params.put("gid", SDKManager.getInstance().getAppInfo().getAppId());
		params.put("cmd", "BI.SDKApi.SendCode");
		params.put("username", user);
		if (emailValidation(user)) {
			params.put("typeid", "3");
		} else {
			params.put("typeid", "1");
		}
		params.put("local", local);
		params.put("lang", "");

		// createSign turns the parameter map into the full request URL used for the GET below.
		String url = MD5.createSign(params);
		System.out.println("穿过来的是：" + url);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The reply can arrive after the fragment is detached, when getActivity returns
				// null; the UI work is skipped then.
				if (getActivity() == null) return;
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getString throws JSONException when "Exception" is missing, so such a reply
					// ends in the catch block with no toast.
					String exception = jsonObject.getString("Exception");
					System.out.println(result);
					int hResult = jsonObject.getInt("HResult");
					// HResult values not listed below produce no feedback.
					switch (hResult) {
					case 0:
						btn_register_code
								.setBackgroundResource(R.drawable.button_corner_shape1);
						// The button stays unclickable until a countdown tick finds cont at zero.
						btn_register_code.setClickable(false);
						sendCodeHandler.sendEmptyMessage(CONT_TIME);

						// cont stays 0 after an earlier countdown ends. On a second send, the
						// CONT_TIME message runs first and re-enables the button; then SENDMSG
						// disables it, sets cont to 60 and starts a new countdown. On a first
						// send, cont is 60 and only the first message runs.
						if (cont <= 0) {
							sendCodeHandler.sendEmptyMessage(SENDMSG);
						}
						break;
					case 2:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -10:
						Toast.makeText(getActivity(),
								R.string.USER_NAME_DOES_NOT_EXIST,
								Toast.LENGTH_SHORT).show();
						break;
					case -11:
						Toast.makeText(getActivity(),
								R.string.USER_PASSWORD_IS_INCORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -12:
						Toast.makeText(getActivity(),
								R.string.THE_PHONE_NUMBER_IS_REGISTERD,
								Toast.LENGTH_SHORT).show();
						break;
					case -13:
						Toast.makeText(getActivity(),
								R.string.EMAIL_HAS_BEEN_REGISTERED,
								Toast.LENGTH_SHORT).show();
						break;
					case -16:
						Toast.makeText(getActivity(),
								R.string.VERIFICATION_CODE_IS_NOT_CORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -17:
						Toast.makeText(
								getActivity(),
								R.string.THIS_ACCOUNT_HAS_BEEN_BOUND_TO_OTHER_USERS,
								Toast.LENGTH_SHORT).show();
						break;
					case -18:
						Toast.makeText(getActivity(),
								R.string.FAILED_TO_SEND_TEXT_MESSAGES,
								Toast.LENGTH_SHORT).show();
						break;
					case -19:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -20:
						Toast.makeText(getActivity(),
								R.string.NICKNAME_CANNOT_BE_EMPTY,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println(msg);
				if (getActivity() == null) return;
				// Shows the HTTP library's failure text as is.
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 注册
	private void HttpRegister(String name, String pwd, String code) {
		HashMap<String, String> params = new HashMap<>();
		params.put("gid", SDKManager.getInstance().getAppInfo().getAppId());
		params.put("cmd", "BI.SDKApi.Regist");
		// Constant.Idstr is sent as the idfa parameter with the registration.
		params.put("idfa", Constant.Idstr);
		params.put("username", name);
		params.put("password", pwd);
		params.put("code", code);

		// 请求地址含密码，不写入日志
		String url = MD5.createSign(params);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// The dialog is closed before the null-activity check, so it is dismissed even if
				// the fragment has been detached.
				ShowProgressDialog.ShowProgressOff();
				if (getActivity() == null) return;
				try {
					JSONObject jsonObject = new JSONObject(result);
					String exception = jsonObject.getString("Exception");
					System.out.println("成功：" + result);
					int hResult = jsonObject.getInt("HResult");
					switch (hResult) {
					case 0:
						// Bind mode: the Content payload is turned into a UserInfo, saved to
						// preferences and passed to fx, then the activity finishes.
						if (herd.equals("1")) {
							// getString returns the text whether Content is a nested object or a
							// JSON-encoded string, and it is parsed again either way.
							JSONObject content = new JSONObject(jsonObject.getString("Content"));
							UserInfo userInfo = new UserInfo();
							userInfo.setBirth(content.getString("Birth"));
							userInfo.setPhone(content.getString("Phone"));
							userInfo.setPartnerToken(content
									.getString("PartnerToken"));
							userInfo.setEmail(content.getString("Email"));
							userInfo.setPartnerUid(content
									.getString("PartnerUid"));
							userInfo.setNickName(content.getString("NickName"));
							userInfo.setImageUrl(content.getString("ImageUrl"));
							userInfo.setUserName(content.getString("UserName"));
							userInfo.setToken(content.getString("Token"));
							userInfo.setIsBind(content.getString("IsBind"));
							userInfo.setUid(content.getString("Uid"));
							userInfo.setIsUpdate(content.getString("IsUpdate"));
							userInfo.setSex(content.getString("Sex"));
							// SPUtils stores a "login" marker of "user", the nickname, and the
							// typed username and password under the keys "name" and "pwd".
							SPUtils.put(getActivity(), "login", "user");
							SPUtils.put(getActivity(), "NickName",
									content.getString("NickName"));
							SPUtils.put(getActivity(), "name", name);
							SPUtils.put(getActivity(), "pwd", pwd);
							System.out.println(content.getString("Uid") + "-----uid");
							fx.UInfo(userInfo);
							getActivity().finish();
						} else {
							// Register mode: the current activity finishes, and the
							// DetailedFragment target is started with "demo" set to "login".
							getActivity().finish();
							Intent intent = new Intent(getActivity(),
									DetailedFragment.class);
							intent.putExtra("demo", "login");
							RegisterFragment.this.startActivity(intent);
						}
						break;
					case 2:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -10:
						Toast.makeText(getActivity(),
								R.string.USER_NAME_DOES_NOT_EXIST,
								Toast.LENGTH_SHORT).show();
						break;
					case -11:
						Toast.makeText(getActivity(),
								R.string.USER_PASSWORD_IS_INCORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -12:
						Toast.makeText(getActivity(),
								R.string.THE_PHONE_NUMBER_IS_REGISTERD,
								Toast.LENGTH_SHORT).show();
						break;
					case -13:
						Toast.makeText(getActivity(),
								R.string.EMAIL_HAS_BEEN_REGISTERED,
								Toast.LENGTH_SHORT).show();
						break;
					case -16:
						Toast.makeText(getActivity(),
								R.string.VERIFICATION_CODE_IS_NOT_CORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -17:
						Toast.makeText(
								getActivity(),
								R.string.THIS_ACCOUNT_HAS_BEEN_BOUND_TO_OTHER_USERS,
								Toast.LENGTH_SHORT).show();
						break;
					case -18:
						Toast.makeText(getActivity(),
								R.string.FAILED_TO_SEND_TEXT_MESSAGES,
								Toast.LENGTH_SHORT).show();
						break;
					case -19:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -20:
						Toast.makeText(getActivity(),
								R.string.NICKNAME_CANNOT_BE_EMPTY,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println(msg);
				ShowProgressDialog.ShowProgressOff();
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 找回密码
	private void HttpFindPwd(String name, String pwd, String code) {
		// Same request shape as HttpRegister but with the FindPassword command; a success goes
		// back to the login target in the same way as register mode.
		HashMap<String, String> params = new HashMap<>();
		params.put("gid", SDKManager.getInstance().getAppInfo().getAppId());
		params.put("cmd", "BI.SDKApi.FindPassword");
		params.put("username", name);
		params.put("password", pwd);
		params.put("code", code);

		// 请求地址含密码，不写入日志
		String url = MD5.createSign(params);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				ShowProgressDialog.ShowProgressOff();
				// As in the other callbacks, UI work is skipped once the fragment is detached; the
				// dialog is already closed above.
				if (getActivity() == null) return;
				try {
					JSONObject jsonObject = new JSONObject(result);
					String exception = jsonObject.getString("Exception");
					int hResult = jsonObject.getInt("HResult");
					switch (hResult) {
					case 0:
						getActivity().finish();
						Intent intent = new Intent(getActivity(),
								DetailedFragment.class);
						intent.putExtra("demo", "login");
						RegisterFragment.this.startActivity(intent);
						break;
					case 2:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -10:
						Toast.makeText(getActivity(),
								R.string.USER_NAME_DOES_NOT_EXIST,
								Toast.LENGTH_SHORT).show();
						break;
					case -11:
						Toast.makeText(getActivity(),
								R.string.USER_PASSWORD_IS_INCORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -12:
						Toast.makeText(getActivity(),
								R.string.THE_PHONE_NUMBER_IS_REGISTERD,
								Toast.LENGTH_SHORT).show();
						break;
					case -13:
						Toast.makeText(getActivity(),
								R.string.EMAIL_HAS_BEEN_REGISTERED,
								Toast.LENGTH_SHORT).show();
						break;
					case -16:
						Toast.makeText(getActivity(),
								R.string.VERIFICATION_CODE_IS_NOT_CORRECT,
								Toast.LENGTH_SHORT).show();
						break;
					case -17:
						Toast.makeText(
								getActivity(),
								R.string.THIS_ACCOUNT_HAS_BEEN_BOUND_TO_OTHER_USERS,
								Toast.LENGTH_SHORT).show();
						break;
					case -18:
						Toast.makeText(getActivity(),
								R.string.FAILED_TO_SEND_TEXT_MESSAGES,
								Toast.LENGTH_SHORT).show();
						break;
					case -19:
						Toast.makeText(getActivity(),
								R.string.ACCOUNT_FORMAT_ERROR,
								Toast.LENGTH_SHORT).show();
						break;
					case -20:
						Toast.makeText(getActivity(),
								R.string.NICKNAME_CANNOT_BE_EMPTY,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println(msg);
				ShowProgressDialog.ShowProgressOff();
			}
		});
	}

	/**
	 * Each CONT_TIME message shows cont followed by "s", decrements it and reposts itself after
	 * 1000 ms. Starting from 60, it shows "60s" down to "1s"; the next tick finds cont at 0 and
	 * restores the resend button, about 60 seconds after the send.
	 */
	private Handler sendCodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONT_TIME:
				if (cont <= 0) {
					btn_register_code.setText(R.string.RE_SEND);
					btn_register_code
							.setBackgroundResource(R.drawable.achieve_codebg);
					btn_register_code.setClickable(true);// 将Btn可点击
					// Clears any duplicate ticks still queued, so no stray tick overwrites the
					// resend label.
					removeMessages(CONT_TIME);
				} else {
					btn_register_code.setText(cont + "s");
					cont--;
					sendCodeHandler.sendEmptyMessageDelayed(CONT_TIME, 1000);
				}
				break;
			case SENDMSG:// 重新开始倒计时
				btn_register_code
						.setBackgroundResource(R.drawable.button_corner_shape1);
				btn_register_code.setClickable(false);
				cont = 60;
				// Posted without a delay, so the new countdown shows "60s" right away.
				sendEmptyMessage(CONT_TIME);
				break;
			}
		}
	};

	//邮箱验证
	public boolean emailValidation(String email) {
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return email.matches(regex);
	}
}
