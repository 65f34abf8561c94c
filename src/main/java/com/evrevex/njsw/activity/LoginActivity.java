/*
 * Runs the sign-in screen, offering phone-number login with an SMS verification code and
 * third-party login through QQ and WeChat. A background thread requests the code, and a success
 * reply is posted to loginHandler, which starts the shared countdown that keeps the code button
 * disabled and relabelled on each tick until it finishes. Phone login copies the latest location
 * fix into the User singleton before handing the number and code to LoginUtil. WeChat results
 * arrive as a local broadcast caught by an inner receiver, and each success callback sets
 * RESULT_OK and finishes the screen.
 */
package com.evrevex.njsw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.cputil.app.CPCountDownListener;
import com.evrevex.njsw.cputil.app.CPCountDownTimer;
import com.evrevex.njsw.cputil.app.CPLoginCountDownTimer;
import com.evrevex.njsw.model.LocationInfo;
import com.evrevex.njsw.util.CheckUtil;
import com.evrevex.njsw.util.LoginUtil;
import com.evrevex.njsw.util.MapLocationUtil;
import com.evrevex.njsw.wxapi.LoginResultListener;
import com.evrevex.njsw.wxapi.LoginWithQQ;
import com.evrevex.njsw.wxapi.LoginWithWX;
import com.talrivel.android.fbreader.login.User;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code the SMS-request thread posts when the server answers with code "100";
     * loginHandler matches it as the literal -1, so the two values must stay equal.
     */
    private final int isCapCode = -1;
    /**
     * Request code for the registration screen; onActivityResult compares against it so a
     * registration that returns RESULT_OK also closes this screen with RESULT_OK.
     */
    private final int register = 5;
    private EditText ed_tel;
    private EditText et_cap_code;
    private TextView tv_cap_code;
    /**
     * Started in initView and stopped in onDestroy; phone login reads its latest fix, which may
     * still be null.
     */
    private MapLocationUtil locationUtil;
    private final String QQ_PACKAGENAME = "com.tencent.mobileqq";
    /**
     * Extra keys read by WXBroadcastReceiver: a boolean login result (false when absent) and a
     * message string that is either the token payload or the error text.
     */
    public static final String KEY_LOGIN_RESULT = "KEY_LOGIN_RESULT";
    public static final String KEY_LOGIN_MSG = "KEY_LOGIN_MSG";

    private LoginWithQQ loginWithQQ;
    private LoginWithWX loginWithWX;
    private WXBroadcastReceiver wxBroadcastReceiver;
    /**
     * Local broadcast action that WXBroadcastReceiver filters on; a sender must use this exact
     * string.
     */
    public static final String ACTION_FROM_WX = "ACTION_FROM_WX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_nativ);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_login_back).setOnClickListener(this);
        ed_tel = (EditText) findViewById(R.id.et_login_tel);
        et_cap_code = (EditText) findViewById(R.id.et_login_cap_code);
        findViewById(R.id.tv_login_nativ).setOnClickListener(this);
        tv_cap_code = (TextView) findViewById(R.id.tv_login_get_cap_code);
        tv_cap_code.setOnClickListener(this);
        findViewById(R.id.tv_login_qq).setOnClickListener(this);
        findViewById(R.id.tv_login_wechat).setOnClickListener(this);
        findViewById(R.id.tv_login_register).setOnClickListener(this);

        // Tracking starts as soon as the screen opens, so a fix can arrive before the user taps
        // phone login.
        locationUtil = new MapLocationUtil(ZLAndroidApplication.Instance());
        locationUtil.startLocation();

        // CPLoginCountDownTimer is a singleton that outlives the screen. If a countdown from an
        // earlier visit is still running, the button is shown disabled with the current count and
        // this screen re-attaches as its listener without restarting it; otherwise the button
        // starts enabled.
        if (CPLoginCountDownTimer.getInstantce().isRunning()) {
            this.setCap(CPLoginCountDownTimer.getInstantce().getCurrSeconds());
            this.listenCap();
        } else {
            this.returnCap();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_back:
                finish();
                break;

            case R.id.tv_login_get_cap_code:
                getCapCode();
                break;

            case R.id.tv_login_nativ:
                go2telLogin();
                break;

            case R.id.tv_login_qq:
                go2QQLogin();
                break;

            case R.id.tv_login_wechat:
                go2WXLogin();
                break;

            case R.id.tv_login_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, register);
                break;
        }
    }

    private void go2WXLogin() {
        // The WeChat API object is held by the application instance, not created here.
        IWXAPI api = ZLAndroidApplication.Instance().iwxapi;
        if (!api.isWXAppInstalled()) {
            Toast.makeText(LoginActivity.this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        } else {
            int apiVersion = api.getWXAppSupportAPI();
            Log.e("LoginActivity", apiVersion + "");
            // The install check comes first, then API support; only when both pass does login
            // begin.
            if (!api.isWXAppSupportAPI())
                Toast.makeText(LoginActivity.this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
            else {
                // Registered before login starts so the ACTION_FROM_WX broadcast carrying the
                // authorization result is caught; registerWXReceiver does nothing when a receiver
                // already exists.
                registerWXReceiver();
                if (loginWithWX == null) {
                    // Created once and reused on later taps. Each callback posts its work through
                    // runOnUiThread so dialog and toast calls run on the UI thread, whichever
                    // thread invokes it.
                    loginWithWX = new LoginWithWX(this, new LoginResultListener() {
                        @Override
                        public void onLoginStart() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingDlg("", true);
                                }
                            });
                        }

                        @Override
                        public void onLoginError(final String msg, String errCode) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingDlg();
                                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onLoginSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingDlg();
                                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    });
                }
                loginWithWX.login();
            }
        }
    }

    private void startCap() {
        // Attaches this screen as listener and only then starts the count, so the first tick
        // already reaches setCap.
        listenCap().start();
    }

    // The shared countdown outlives this screen: a reopened screen takes over its ticks.
    private CPCountDownTimer listenCap() {
        // Returns the timer so startCap can chain start(); initView calls this without start() to
        // rejoin a count that is already running.
        return CPLoginCountDownTimer.getInstantce().setListener(new CPCountDownListener() {
            @Override
            public void onCountFinished() {
                returnCap();
            }

            @Override
            public void onCountTick(long millisUntilFinished) {
                setCap(millisUntilFinished);
            }
        });
    }

    /**
     * Called on every tick and when rejoining a running count: the button is disabled and the
     * value passed in is shown inside parentheses before the retry label, on the gray background.
     */
    private void setCap(long millisUntilFinished) {
        tv_cap_code.setClickable(false);
        tv_cap_code.setEnabled(false);
        tv_cap_code.setText("(" + (millisUntilFinished) + ")重新获取");
        tv_cap_code.setBackgroundResource(R.drawable.bt_code_gray_normal_shape);
    }

    /**
     * Restores the enabled orange state and default label; used at startup when no count runs and
     * when a count finishes.
     */
    private void returnCap() {
        tv_cap_code.setClickable(true);
        tv_cap_code.setEnabled(true);
        tv_cap_code.setText("获取验证码");
        tv_cap_code.setBackgroundResource(R.drawable.bt_code_orange_selector);
    }

    private void getCapCode() {
        String tel = ed_tel.getText().toString().trim();
        // CheckUtil.checkTel decides; when it returns false no request is sent.
        if (CheckUtil.checkTel(this, tel)) {
            getCapCode(tel);
        }
    }

    /**
     * The network call runs on a new thread so the UI thread never blocks; the mobile number and
     * type "1" go to the njsw sendsms endpoint.
     */
    private void getCapCode(final String mTel) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("mobile", mTel);
                    requestJson.put("type", "1");
                    DefaultNetworkJsonRequest req = inter.doRequest("njsw", "sendsms", requestJson);
                    // When the request itself reports failure nothing is shown. A successful
                    // request with a code other than "100" toasts the server's msg field, and any
                    // exception thrown on this thread shows the generic failure toast.
                    if (req.isSuccess()) {
                        final JSONObject json = req.json;
                        Log.e("loginJson = ", json.toString());
                        if (json != null && json.getString("code").equals("100")) {
                            // Goes through loginHandler rather than calling startCap here because
                            // the countdown, focus change and toast must run on the UI thread.
                            loginHandler.sendEmptyMessage(isCapCode);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String msg = json.getString("msg");
                                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Built as a field initializer during construction on the UI thread, so its messages are
     * handled there; only what == -1 (isCapCode) does anything.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    startCap();
                    et_cap_code.requestFocus();
                    Toast.makeText(LoginActivity.this, "验证码已发送请注意查收", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };

    private void go2telLogin() {
        String tel = ed_tel.getText().toString().trim();
        String capCode = et_cap_code.getText().toString().trim();
        // Both fields are trimmed first; because of && the code is checked only after the number
        // passes.
        if (CheckUtil.checkTel(this, tel) && CheckUtil.checkCapCode(this, capCode)) {
            go2telLogin(tel, capCode);
        }
    }

    private void go2telLogin(String tel, String capCode) {
        LoginUtil loginUtil = new LoginUtil();
        // No loading dialog is shown in this flow, and the callbacks touch the UI directly.
        loginUtil.setListener(new LoginResultListener() {
            @Override
            public void onLoginStart() {

            }

            @Override
            public void onLoginError(String errMsg, String code) {
                Toast.makeText(LoginActivity.this, "登录失败--" + errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginSuccess() {
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

        });
        // Location is optional: with no fix, login still proceeds and User keeps whatever it
        // already held. The area is provider and city joined with no separator, so provider "A"
        // and city "B" give "AB".
        LocationInfo location = locationUtil.getLocationInfo();
        if (location != null) {
            User.getInstance().setLatitude(location.getLatitude());
            User.getInstance().setLongitude(location.getLongitude());
            User.getInstance().setArea(location.getProvider() + location.getCity());
        }
        loginUtil.loginWithTel(tel, capCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration that returns RESULT_OK counts as a login, so this screen passes the
        // result on and closes.
        if (resultCode == RESULT_OK && requestCode == register) {
            setResult(RESULT_OK);
            finish();
        }
        // 11101: QQ login request code
        if (requestCode == 11101) {
            // Hands the QQ result to the Tencent SDK together with the listener owned by
            // loginWithQQ.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginWithQQ.getQQLoginIUiListener());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location tracking and drops the WeChat receiver before the screen goes away.
        locationUtil.stopLocation();
        unRegisterWXReceiver();
        // The shared timer keeps running; it no longer holds this screen.
        CPLoginCountDownTimer.getInstantce().setListener(null);
        super.onDestroy();
    }

    private void go2QQLogin() {
        // Created once and reused; these callbacks call dialog and toast methods directly without
        // runOnUiThread.
        if (loginWithQQ == null) {
            loginWithQQ = new LoginWithQQ(this, new LoginResultListener() {
                @Override
                public void onLoginStart() {
                    showLoadingDlg();
                }

                @Override
                public void onLoginError(String errMsg, String code) {
                    hideLoadingDlg();
                    Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onLoginSuccess() {
                    hideLoadingDlg();
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        loginWithQQ.login();
    }

    /**
     * 判断应用是否已安装
     *
     * @param packageName
     * @return
     */
    private boolean isInstallByread(String packageName) {
        // Starts true and becomes false only when the package manager throws NameNotFoundException
        // for the name.
        boolean ret = true;
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }


    /**
     * On a true result, saving the token and the user-info request run on a new thread; on false,
     * the loading dialog is hidden and the message shown.
     */
    private class WXBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_FROM_WX)) {
                boolean loginResult = intent.getBooleanExtra(KEY_LOGIN_RESULT, false);
                final String loginMsg = intent.getStringExtra(KEY_LOGIN_MSG);
                if (loginResult) {
                    new Thread() {
                        public void run() {
                            // requestUerInfo runs only when saveToken returns true.
                            boolean saveToken = loginWithWX.saveToken(loginMsg);
                            if (saveToken) {
                                loginWithWX.requestUerInfo();
                            }
                        }
                    }.start();
                } else {
                    hideLoadingDlg();
                    Toast.makeText(LoginActivity.this, loginMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void registerWXReceiver() {
        // The null guard means repeated WeChat taps register the receiver only once.
        if (wxBroadcastReceiver == null) {
            wxBroadcastReceiver = new WXBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_FROM_WX);
            LocalBroadcastManager.getInstance(this).registerReceiver(wxBroadcastReceiver, intentFilter);
        }
    }

    private void unRegisterWXReceiver() {
        if (wxBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wxBroadcastReceiver);

    }

}
