/*
 * Logs in through the Tencent QQ SDK, fills the User singleton with the token, openid and profile,
 * then trades that data with the app's server for an auth code and user id. onCreate either starts
 * the SDK login or reuses a valid session. Login results arrive through onActivityResult into
 * loginListener, which stores the token and calls updateUserInfo. updateUserInfo fetches the QQ
 * profile, then on a worker thread calls RequestAuthCode and posts back to the UI thread to set
 * RESULT_OK or RESULT_CANCELED and finish.
 */
package com.talrivel.android.fbreader.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginActivity extends Activity {

	private String mAppid;
	private Tencent mTencent;
	private UserInfo mInfo;

	public QQLoginActivity() {
		// The app id passed to Tencent.createInstance in onCreate.
		mAppid = "YOUR_QQ_APP_ID";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTencent = Tencent.createInstance(mAppid, this);

		// With a session already valid, the profile is fetched without a new login.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
		} else {
			User.getInstance().setAccess_token(mTencent.getAccessToken());
			User.getInstance().setOpenid(mTencent.getOpenId());
			updateUserInfo();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the SDK login screen's result to the SDK, which reports it to loginListener as
		// onComplete, onError or onCancel.
		Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
	}

	/**
	 * Overrides doComplete so that a non-empty login response stores the token and goes on to the
	 * profile fetch instead of just finishing.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.e("SDKQQAgentPref", "AuthorSwitch_SDK:"+SystemClock.elapsedRealtime());
			initOpenidAndToken(values);
			updateUserInfo();

		}
	};

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// A null or empty JSON response counts as a failed login: the SDK session is logged
			// out and the activity closes.
			if (null == response) {
				Toast.makeText(QQLoginActivity.this, "返回为空,登录失败", Toast.LENGTH_SHORT).show();
				System.out.println("返回为空,登录失败");
				mTencent.logout(QQLoginActivity.this);
				finish();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(QQLoginActivity.this, "返回为空,登录失败", Toast.LENGTH_SHORT).show();
				System.out.println("返回为空,登录失败");
				mTencent.logout(QQLoginActivity.this);
				finish();
				return;
			}
			doComplete((JSONObject) response);
		}

		/**
		 * Default for listeners that don't override it: a successful response just closes the
		 * activity.
		 */
		protected void doComplete(JSONObject values) {
			finish();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(QQLoginActivity.this, "onError:" + e.errorDetail, Toast.LENGTH_SHORT).show();
			System.out.println("onError:" + e.errorDetail);
			finish();
		}

		@Override
		public void onCancel() {
			Toast.makeText(QQLoginActivity.this, "onCancel", Toast.LENGTH_SHORT).show();
			System.out.println("onCancel:");
			finish();
		}
	}

	/**
	 * All three keys must be present and non-empty. A missing key throws, and the exception is
	 * swallowed, so the session and User stay unchanged and updateUserInfo then decides by
	 * isSessionValid.
	 */
	private void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				User.getInstance().setAccess_token(token);
				User.getInstance().setOpenid(openId);
			}
		} catch (Exception e) {
		}
	}

	private void updateUserInfo() {
		// Without a valid session there is nothing to fetch, so the else branch shows the state
		// and finishes.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					finish();
				}

				@Override
				public void onComplete(final Object response) {
					// Parsing and the auth-code request run on a new thread because the request's
					// result is read right after the call. UI work is posted back with
					// runOnUiThread.
					new Thread(){
						@Override
						public void run(){
							JSONObject json = (JSONObject) response;
							try {
								User.getInstance().setFigureurl(json.getString("figureurl_qq_1"));
								User.getInstance().setFigureur2(json.getString("figureurl_qq_2"));
								User.getInstance().setUsername(json.getString("nickname"));
								String sex=json.getString("gender");

								// "男" maps gender to 1, "女" maps to 2, and any other value maps to
								// 0.
								if(sex=="男"|sex.equals("男"))User.getInstance().setGender(1);
								else if (sex=="女"|sex.equals("女"))User.getInstance().setGender(2);
								else User.getInstance().setGender(0);


								User.getInstance().setMedia_type("QQ");
								// The whole profile JSON is kept as extra data and becomes part of
								// the User's string form sent below.
								User.getInstance().setExtra_data(json.toString());

								DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
			
								JSONObject requestJson=new JSONObject();
								try {
									requestJson.put("media_type", User.getInstance().getMedia_type());
									requestJson.put("oauth_data", User.getInstance().toString());
									// Putting a null value removes the key in org.json, so
									// client_ip is left out of the request.
									requestJson.put("client_ip", null);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.e("oauth_data", User.getInstance().toString());

								final DefaultNetworkJsonRequest req =
										inter.RequestAuthCode(requestJson);

								runOnUiThread(new Runnable() {
									public void run() {
										try {
											if (req != null&&req.json!=null) {

												String code =req.json.getString("code");

												// "100" is the server's success code; its data
												// object must carry auth_code and user_id, or the
												// JSONException path cancels.
												if ("100".equals(code)) {

													JSONObject _data = req.json.getJSONObject("data");

													String authcode = _data.getString("auth_code");
													String user_id = _data.getString("user_id");

													User user = User.getInstance();

													user.setAuth_code(authcode);
													user.setUser_id(user_id);

													setResult(RESULT_OK);


													Toast.makeText(QQLoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();


													finish();
													return;
												} else {
													// For any other code, the server's message is shown
													// and control falls through to RESULT_CANCELED.
													Toast.makeText(QQLoginActivity.this, req.msg, Toast.LENGTH_SHORT).show();
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// Reached on failure codes and JSON errors, so the
										// caller gets RESULT_CANCELED.
										setResult(RESULT_CANCELED);
										finish();
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
								// A profile missing any of the read keys ends the activity without
								// setting a result.
								runOnUiThread(new Runnable() {
									public void run() {
										finish();
									}
								});
							}


						}

					}.start();

				}

				@Override
				public void onCancel() {
					finish();
				}
			};
			// UserInfo is built from the current session's QQ token; getUserInfo reports the
			// profile or failure to the listener above.
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		} else {
			Toast.makeText(this, "mTencent is null:" + (mTencent == null)+ "isSessionValid="+mTencent.isSessionValid(), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

}
