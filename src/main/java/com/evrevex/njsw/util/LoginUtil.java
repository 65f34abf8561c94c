/*
 * Logs the shared User in against the backend, either by phone plus captcha or by third-party
 * OAuth data, and writes the returned auth_code and user_id back into that User. Each request goes
 * through CPHttp with an anonymous result listener. That listener forwards start, error and
 * success to the optional LoginResultListener, so a caller sets a listener first to hear the
 * outcome. login() chooses the path from the User's stored login kind.
 */
package com.evrevex.njsw.util;

import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.wxapi.LoginResultListener;
import com.talrivel.android.fbreader.login.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil  {

    /**
     * May be null; every callback checks it before use.
     */
    LoginResultListener listener;

    public void setListener(LoginResultListener listener) {
        this.listener = listener;
    }

    /**
     * Re-login from stored state. A phone user reuses the saved number with an empty captcha, and
     * a user with neither login kind triggers no request.
     */
    public void login(){
        User user = User.getInstance();
        if (user.isLoginWithPhone()){
            loginWithTel(user.getPhone(), "");
        }else if (user.isLoginWithThird()){
            loginWithThird();
        }
    }

    public void loginWithThird() {

        HashMap<String,String> map=new HashMap<>();
        map.put("media_type", User.getInstance().getMedia_type());
        // The whole User, as its toString text, is sent as the OAuth payload.
        map.put("oauth_data",User.getInstance().toString());
        map.put("client_ip",null);
        new CPHttp("user","oauthlogin",map).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {
                if (listener !=null){
                    listener.onLoginStart();
                }
            }

            @Override
            public void onError(String errMsg, String errorCode) {
                if (listener !=null){
                    listener.onLoginError("user oauthlogin "+errMsg,errorCode);
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // Both values are read before anything is stored. A missing data, auth_code or
                    // user_id therefore throws JSONException, is reported as a login error with an
                    // empty code, and leaves the User unchanged.
                    JSONObject data = json.getJSONObject("data");
                    String authcode=data.getString("auth_code");
                    String user_id=data.getString("user_id");

                    User user=User.getInstance();
                    user.setAuth_code(authcode);
                    user.setUser_id(user_id);

                    if (listener !=null){
                        listener.onLoginSuccess();
                    }
                } catch (JSONException e) {
                    if (listener !=null){
                        listener.onLoginError("user oauthlogin "+e.getMessage(),"");
                    }
                }
            }
        }).doPostRequest();
    }

    public void loginWithTel(String tel,String identifyCode) {

        User user = User.getInstance();

        HashMap<String, String> map = new HashMap<>();
        String tmpTel;
        // A null or empty tel falls back to the stored phone, and that value is the one saved back
        // on success.
        if (tel == null || tel.length() == 0) {
            tmpTel = user.getPhone();
        } else {
            tmpTel = tel;
        }
        // Final copy so the anonymous listener below can capture it.
        final String phoneNumber=tmpTel;


        map.put("mobile", tel);
        map.put("coordinate", user.getLatitude() + "," + user.getLongitude());
        map.put("area", user.getArea());
        map.put("device_uuid", user.getDevice_uuid());
        map.put("captcha", identifyCode);
        new CPHttp("njsw", "login",map).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {
                if (listener !=null){
                    listener.onLoginStart();
                }
            }

            @Override
            public void onError(String errMsg, String errorCode) {
                if (listener !=null){
                    listener.onLoginError("njsw login"+errMsg,errorCode);
                }

                // Error codes 71 and 72 also wipe the stored User, after the listener has been
                // told.
                if (errorCode != null && (errorCode.equals("71") || errorCode.equals("72"))) {
                    User.getInstance().clear();
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    User user = User.getInstance();
                    JSONObject data = json.getJSONObject("data");
                    // Fields are set one by one, so a key missing part way through leaves the
                    // earlier fields already written. Any exception becomes a login error with an
                    // empty code.
                    user.setAuth_code(data.getString("auth_code"));
                    user.setUser_id(data.getString("user_id"));
                    user.setLast_log(data.getString("last_log"));
                    user.setDevice_uuid(data.getString("device_uuid"));
                    user.setPhone(phoneNumber);

                    if (listener !=null){
                        listener.onLoginSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (listener !=null){
                        listener.onLoginError("njsw login"+e.getMessage(),"");
                    }
                }
            }
        }).doPostRequest();
    }
}
