/*
 * Runs a registration screen that signs up a phone number with an SMS code. Tapping the code
 * button checks the number, then a worker thread posts "sendsms". A reply code of "100" goes
 * through registerHandler, which starts the shared CPRegCountDownTimer. Any other code shows the
 * server's "msg". Tapping register checks both fields, then posts "register" with the location if
 * one is known. On "100" it fills the User singleton, and the handler returns RESULT_OK and
 * finishes. The countdown lives in a singleton, so reopening the screen mid-countdown resumes the
 * disabled button instead of allowing a new request.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.cputil.app.CPCountDownListener;
import com.evrevex.njsw.cputil.app.CPCountDownTimer;
import com.evrevex.njsw.cputil.app.CPRegCountDownTimer;
import com.evrevex.njsw.model.LocationInfo;
import com.evrevex.njsw.util.CheckUtil;
import com.evrevex.njsw.util.MapLocationUtil;
import com.talrivel.android.fbreader.login.User;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText ed_tel,ed_cap_code;
	private TextView tv_cap_code;
	/**
	 * These are the message codes for registerHandler. They are constant fields, so they can serve
	 * as its case labels.
	 */
	private final int isCapCode= -1,isRegister = -2; 
	/**
	 * Location tracking starts in initView so a fix may be ready by the time register is tapped,
	 * and it is stopped in onDestroy.
	 */
	private MapLocationUtil locationUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}
	
	private void initView(){
		findViewById(R.id.iv_register_back).setOnClickListener(this);
		
		ed_tel = (EditText)findViewById(R.id.et_register_tel);
		ed_cap_code = (EditText)findViewById(R.id.et_register_cap_code);
		
		tv_cap_code = (TextView)findViewById(R.id.tv_register_cap_code);
		tv_cap_code.setOnClickListener(this);
		
		findViewById(R.id.tv_register).setOnClickListener(this);
		
		locationUtil = new MapLocationUtil(ZLAndroidApplication.Instance());        //实例化定位类，得到定位参数LocationInfo
		// The fix is read later from the worker thread in toRegister through getLocationInfo.
		locationUtil.startLocation();
		
		// If a countdown from an earlier visit is still running, this shows its remaining seconds
		// and attaches this screen's listener. Without that, the button would be clickable and a
		// second SMS could be requested early.
		if(CPRegCountDownTimer.getInstance().isRunning()){
			setCap(CPRegCountDownTimer.getInstance().getCurrSeconds());
			listenCap();
		}else{
			returnCap();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_register_back://返回
			finish();
			break;
			
		case R.id.tv_register_cap_code://获取验证码
			getCapCode();
			break;
			
		case R.id.tv_register://注册
			toRegister();
			break;

		}
	}
	
	/**
	 * 开始倒计时
	 */
	private void startCap(){
		// setListener returns the timer itself, so start() can be chained on it here.
		listenCap().start();
	}

	// Each start or reopening replaces the timer's listener, so ticks update this screen's button.
	private CPCountDownTimer listenCap(){
		return CPRegCountDownTimer.getInstance().setListener(new CPCountDownListener() {  
		 	@Override  
		 	public void onCountFinished() {  
		 		returnCap();
		 	}  
		 	
		 	@Override  
		 	public void onCountTick(long timeLeft) {  
		 		setCap(timeLeft);
		 	}  
		}); 
	}
	
	/**
	 * 设置倒计时
	 * @param timeLeft 倒计时秒
	 */
	private void setCap(long timeLeft){
		// Disabling the button blocks repeat requests while counting. For example, with 45 seconds
		// left the label reads "(45)重新获取".
		tv_cap_code.setClickable(false); 
		tv_cap_code.setEnabled(false);
		tv_cap_code.setText("("+timeLeft+")"+"重新获取");   
		tv_cap_code.setBackgroundResource(R.drawable.bt_code_gray_normal_shape);
	}
	
	/**
	 * 设置能点击并正常显示的验证码
	 */
	private void returnCap(){
		tv_cap_code.setClickable(true); 
		tv_cap_code.setEnabled(true);
		tv_cap_code.setText("获取验证码");   
		tv_cap_code.setBackgroundResource(R.drawable.bt_code_orange_selector);
	}
	
	/**
	 * 获取验证码
	 */
	private void getCapCode(){
		// The trimmed number must pass CheckUtil.checkTel before the network overload is called,
		// so an invalid number sends nothing.
		String tel = ed_tel.getText().toString().trim();
		if(CheckUtil.checkTel(this, tel)){
			getCapCode(tel);
		}
	}
	
	/**
	 * 注册
	 */
	private void toRegister(){
		String tel = ed_tel.getText().toString().trim();
		String capCpde = ed_cap_code.getText().toString().trim();
		if(CheckUtil.checkTel(this, tel) && CheckUtil.checkCapCode(this, capCpde)){
			toRegister(tel,capCpde);
		}
	}
	
	/**
	 * 获取短信验证码接口方法
	 * @param tel 手机号
	 */
	private void getCapCode(final String tel){
		// The request runs off the main thread. Results reach the views only through
		// registerHandler or runOnUiThread, because views may only be touched on the main thread.
		new Thread(){
			public void run() {
				super.run();
				try {
					DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
					JSONObject requestJson = new JSONObject();                 //提交的参数
					requestJson.put("mobile", tel);                            //手机号
					requestJson.put("type", "0");                              //申请类型
					DefaultNetworkJsonRequest req = inter.doRequest("njsw", "sendsms", requestJson);
					if(req.isSuccess()){                             //如果发送成功
						JSONObject json = req.json;
						Log.e("loginJson = ", json.toString());
						if(json!=null){
							// A missing "code" makes getString throw a JSONException, which the
							// generic catch turns into the network-error toast.
							if(json.getString("code").equals("100")){       //返回代码为100时
								registerHandler.sendEmptyMessage(isCapCode);    //发送 -1，开始倒计时
							}else{                                              //返回代码不为100时
								runOnUiThread(new Runnable() {                  //在主线程中
									
									@Override
									public void run() {
										try {
											Toast.makeText(RegisterActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();   //吐出错误消息
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								});
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					showRequestError();
				} catch (Exception e) {
					e.printStackTrace();
					showRequestError();
				}
				}
			}.start();                                                          //启动线程
	}
	
	/**
	 * 注册
	 * @param tel 手机号
	 * @param capCode 验证码
	 */
	private void toRegister(final String tel,final String capCode){
		new Thread(){
			public void run() {
				super.run();
				try {
					DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
					JSONObject requestJson = new JSONObject();                //请求注册时需要提交的内容
					requestJson.put("mobile", tel);
					requestJson.put("captcha", capCode);
					// With no fix yet, empty strings are sent. Otherwise the coordinate is
					// "latitude,longitude", such as "32.06,118.79", and area joins provider and
					// city with no separator.
					LocationInfo locationInfo = locationUtil.getLocationInfo();      
					if(locationInfo != null){
						requestJson.put("coordinate", locationInfo.getLatitude()+","+locationInfo.getLongitude());
						requestJson.put("area", locationInfo.getProvider()+locationInfo.getCity());
					}else{
						requestJson.put("coordinate", "");
						requestJson.put("area", "");
					}
					DefaultNetworkJsonRequest req = inter.doRequest("njsw", "register", requestJson);
					if(req.isSuccess()){                            //如果发送成功
						JSONObject json = req.json;                 //请求接口返回参数
						Log.e("json", json.toString());
						
						if(json!=null){//返回非空
							if(json.getString("code").equals("100")){//code为100表示访问成功
								JSONObject data = req.json.getJSONObject("data");
								User user = User.getInstance();
								// Clearing first ensures no field from an earlier session survives
								// into the new user's record.
								user.clear();
								
								user.setAuth_code(data.getString("auth_code"));  //认证码
								user.setUser_id(data.getString("user_id"));      //用户ID
								user.setLast_log(data.getString("last_log"));    //上次登录的时间
								user.setAuth_code(data.getString("auth_code"));  //认证码
								user.setDevice_uuid(data.getString("device_uuid")); //设备ID
								user.setPhone(tel);
								// Only after the user fields are set does the handler finish the
								// screen. This lets the caller read the new user when it gets
								// RESULT_OK.
								registerHandler.sendEmptyMessage(isRegister);
								
							}else{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Toast.makeText(RegisterActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								});
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					showRequestError();
				} catch (Exception e) {
					e.printStackTrace();
					showRequestError();
				}
				}
			}.start();
	}

	/**
	 * Both worker threads call this, so the toast is posted to the main thread.
	 */
	private void showRequestError(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RegisterActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The handler is created during field initialization on the main thread, so handleMessage runs
	 * there and may touch views and finish the activity.
	 */
	Handler registerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case isCapCode:
				startCap();
				Toast.makeText(RegisterActivity.this, "验证码已发送请注意查收", Toast.LENGTH_SHORT).show();
				break;
				
			case isRegister:
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the starting screen that registration succeeded, and User
				// already holds the new account.
				setResult(RESULT_OK);
				finish();
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {		
		// This stops location updates, which were started in initView.
		locationUtil.stopLocation();
		// The shared timer keeps running; it no longer holds this screen.
		CPRegCountDownTimer.getInstance().setListener(null);
		
		super.onDestroy();
	}
}
