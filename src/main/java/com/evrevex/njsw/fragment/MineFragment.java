/*
 * Shows the "mine" page: login state, nickname and avatar, links to history, footprint, bookshelf
 * and order screens, a push toggle and logout. lazyLoad runs updateMyinfo only once. When logged
 * in, updateMyinfo calls getInfo, which fetches the profile and loads the avatar with Picasso.
 * Changing the avatar is a chain of activity results routed through onActivityResult by request
 * code: camera or gallery, then a crop activity, then setPicToView, which compresses the image and
 * uploads it in sendPic. Logging out, or a getInfo error code of 71 or 72, clears the User
 * singleton and redraws the logged-out state.
 */
package com.evrevex.njsw.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.ApplyOrderActivity;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.BookShelfActivity;
import com.evrevex.njsw.activity.FootPrintActivity;
import com.evrevex.njsw.activity.GuideActivity;
import com.evrevex.njsw.activity.JpushHistoryActivity;
import com.evrevex.njsw.activity.LoginActivity;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.view.RoundImageView;
import com.talrivel.android.fbreader.login.User;
import com.talrivel.android.util.Base64Coder;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener{
    private RoundImageView iv_icon;
    private TextView tv_login;
    private TextView tv_user_name;
    private TextView tv_out_login;
    private ToggleButton btnToggle;

    /**
     * Request codes for startActivityForResult. IS_LOGIN, IS_CARME, IS_PHOTO and PHOTO_REQUEST_CUT
     * have distinct values (9, 40, 41, 42), which is what lets onActivityResult tell the results
     * apart.
     */
    private int IS_LOGIN = 9;
    private int IS_CARME = 40;
    private int IS_PHOTO = 41;
    private String file_path;

    public int PHOTO_REQUEST_CUT = 42;
    /**
     * File URI that the camera writes to. It is set in picDialog and rebuilt in onActivityResult
     * if it is null.
     */
    public Uri img_path;

    private AlertDialog.Builder picBuilder;
    private View rootView;

    private boolean isPrepare;
    /**
     * Becomes false after the first lazyLoad, so the profile is not fetched again on later visits.
     * Logout, login results and error codes refresh it through updateMyinfo directly.
     */
    private boolean isLazyLoad = true;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, but initView still runs each time,
        // so listeners and state are reapplied to the same views.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_mine, null);
        }
        initView();
		isPrepare = true;
		lazyLoad();
        return rootView;
    }

    private void initView(){
    	((BaseActivity)getActivity())
    	.setStatusBarColor(rootView.findViewById(R.id.fragment_mine_status_bar_placeholder), R.color.orange);
        tv_login = (TextView)rootView.findViewById(R.id.tv_mine_login);
        tv_user_name = (TextView)rootView.findViewById(R.id.tv_mine_user_name);
        iv_icon = (RoundImageView)rootView.findViewById(R.id.iv_mine_head_icon);
        iv_icon.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_push_history).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_foot_print).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_bookshelf).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_order).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_clear).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_version).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_mine_rl_push_toggle).setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.fragment_mine_tv_version)).setText("2.1.1");

        tv_out_login = (TextView)rootView.findViewById(R.id.tv_mine_outlogin);
        tv_out_login.setOnClickListener(this);
        btnToggle = (ToggleButton) rootView.findViewById(R.id.fragment_mine_btn_push_toggle);
        // The toggle starts from JPush's actual stopped state, and the listener is attached
        // afterwards, so this initial setChecked does not start or stop push.
        btnToggle.setChecked(isOpenJpush());
        btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){//开启推送
					// Resumes only when push is actually stopped, so turning the toggle on while
					// push is already running does nothing.
					if(JPushInterface.isPushStopped(getActivity().getApplicationContext())){
						JPushInterface.resumePush(getActivity().getApplicationContext());
					}
				}else{//关闭推送
					JPushInterface.stopPush(getActivity().getApplicationContext());
				}
			}
		});
    }

    @Override
    public void lazyLoad() {
    	if(isPrepare&&isLazyLoad){
    		isLazyLoad = false;
	        updateMyinfo();
    	}
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the avatar opens the photo chooser only when logged in. Otherwise it goes to
            // login, just as the login text does.
            case R.id.iv_mine_head_icon:
                if(User.getInstance().isLogin())
                    picDialog();
                else go2Login();
                break;
            case R.id.tv_mine_login:
                go2Login();
                break;
            case R.id.fragment_mine_rl_push_history:
            	startAc(JpushHistoryActivity.class);
            	break;
            case R.id.fragment_mine_rl_order:
            	startAc(ApplyOrderActivity.class);
            	break;
            case R.id.fragment_mine_rl_foot_print:
            	startAc(FootPrintActivity.class);
            	break;
            case R.id.fragment_mine_rl_bookshelf:
            	startAc(BookShelfActivity.class);
            	break;
            case R.id.fragment_mine_rl_version:
            	versionClicked();
            	break;
            case R.id.fragment_mine_rl_push_toggle://消息推送开关
            	toggleJpush();
            	break;
            case R.id.tv_mine_outlogin:
                logout();
                break;
        }
    }

    private void go2Login(){
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent,IS_LOGIN);
    }
    
    private void toggleJpush(){
    	// Flipping the checked state fires the OnCheckedChangeListener from initView, so clicking
    	// the whole row behaves like tapping the switch.
    	btnToggle.setChecked(!btnToggle.isChecked());//关联点击事件
    }
    
    
    private void versionClicked(){
    	Intent intent = new Intent(getContext(), GuideActivity.class);
		// This custom action is set on the GuideActivity intent when it is opened from this
		// screen.
		intent.setAction("ACTION_FROM_MINE_FRAGMENT");
		startActivity(intent);
		
    }
    public void updateMyinfo(){
        User user = User.getInstance();
        if(user.isLogin()){
            tv_login.setVisibility(View.GONE);
            tv_user_name.setVisibility(View.VISIBLE);
            tv_out_login.setVisibility(View.VISIBLE);
            // The name text is shown here but filled in only when getInfo's response arrives.
            getInfo();
        }else{
            // The default drawable is rasterised so the round image view always receives a Bitmap.
            iv_icon.setImageBitmap(drawableToBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.mine_default_icon)));
            tv_login.setVisibility(View.VISIBLE);
            tv_user_name.setVisibility(View.GONE);
            tv_out_login.setVisibility(View.GONE);
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Uses the 16-bit RGB_565 config only when the drawable reports itself fully opaque.
        // Anything with transparency gets ARGB_8888 so alpha is kept.
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
	 * 是否打开了Jpush
	 */
	public boolean isOpenJpush(){
		return !JPushInterface.isPushStopped(getActivity().getApplicationContext());
	}

    public void startPhotoZoom(Uri uri) {
        Log.e("uri",uri.toString());
        // The system crop action returns a 150x150 square (aspect 1:1). return-data=true puts the
        // bitmap in the result's "data" extra, which setPicToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * The new avatar is shown locally before the upload, whether or not the upload succeeds.
     */
    public void setPicToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if(photo != null){
                iv_icon.setImageBitmap(photo);
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                // JPEG quality 60 keeps the Base64 payload in sendPic small.
                photo.compress(Bitmap.CompressFormat.JPEG,60, baos);
                byte[] pic = baos.toByteArray();
                sendPic(pic);
            }
        }
    }

    private void sendPic(byte[] pic){
        final BaseActivity base = (BaseActivity) getActivity();
        HashMap<String, String> map = new HashMap<>();
        // The avatar is sent as a Base64 text field in the form parameters, together with the
        // current auth_code.
        String myPicData = new String(Base64Coder.encode(pic));
        map.put("avatar",myPicData);
        map.put("auth_code", User.getInstance().getAuth_code());
        new CPHttp("user", "updatemyavatar", map).setListener(new CPHttpResultListener() {
        	
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(JSONObject json) {
				try {
					// The success toast appears only when the reply's code is "100". Other codes
					// are only logged, and a missing code is caught as JSONException.
					if(json.getString("code").equals("100")){
						Toast.makeText(base,"修改头像成功",Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("picJson",json.toString());
			}
			
			@Override
			public void onError(String errMsg, String code) {
				Log.e("onError", errMsg);
			}
		}).doPostRequest();
    }

    private void picDialog(){
        // The file path, URI and builder are set up once. Later calls reuse them and only re-set
        // the title, items and cancel button before showing.
        if(picBuilder==null){
            String file = Environment.getExternalStorageDirectory().getPath()+"/photo/";//SD卡路径
            File file1 = new File(file);//如果SD卡路径不存在则会创建这个路径
            if(!file1.exists()){
                file1.mkdirs();
            }
            // The camera always writes to this same file, overwriting any earlier capture.
            File file2 = new File(file+File.separator+"evrevex.jpg");
            file_path = file2.getPath();//获取图片的地址路径
            img_path = Uri.fromFile(file2);//获取该图片的Uri(统一资源标志符)
            picBuilder = new AlertDialog.Builder(getActivity());
        }
        picBuilder.setTitle("选择照片");
        String[] items = {"拍照","相册"};
        picBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item 0 is the camera and item 1 is the gallery, matching the order of the items
                // array.
                if(which == 0){
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, img_path);
                    startActivityForResult(intent, IS_CARME);
                }else if(which == 1){
                    Intent intent = new Intent(Intent.ACTION_PICK,null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                    startActivityForResult(intent, IS_PHOTO);
                }
            }
        });
        picBuilder.setNegativeButton("取消", null);
        picBuilder.show();
    }

    /**
     * Checks login again because it is public and could be reached outside updateMyinfo.
     */
    private void getInfo(){
        User user = User.getInstance();
        if(user.isLogin()){
            HashMap<String, String> map = new HashMap<>();
            map.put("auth_code", User.getInstance().getAuth_code());
            new CPHttp("user", "getmyinfo", map).setListener(new CPHttpResultListener() {
				
				@Override
				public void onStart() {}
				
				@Override
				public void onSuccess(JSONObject json) {
					try {
						if(!json.isNull("data")){
							JSONObject data = json.getJSONObject("data");
							// Name fallback order: nickname, then user_name, then a fixed default
							// name.
							String username= "";
							if(!data.isNull("user_nick_name")){
								username = data.getString("user_nick_name");
							}else if(!data.isNull("user_name")){
								username = data.getString("user_name");
							}else username = "农民伯伯";
							User.getInstance().setUsername(username);
							tv_user_name.setText(username);
							if(!data.isNull("user_logo1")){
								String user_icon = data.getString("user_logo1");
								// A logo path without "http" is treated as relative and prefixed
								// with the server host before being stored on User.
								if(!user_icon.contains("http")){
									user_icon = "http://www.bookhost.example"+user_icon;
								}
								User.getInstance().setAvatar(user_icon);
								if(user_icon==null||user_icon.length()==0){
									user_icon = "no image";
								}
								if(user_icon.contains("http")){
									// The URL can stay the same after an avatar upload, so the
									// cached entry is invalidated and the load bypasses both
									// memory and disk cache to fetch the current image.
									Picasso.with(getActivity()).invalidate(Uri.parse(user_icon));
									Picasso.with(getActivity()).load(user_icon).fit()
									.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
									.into(iv_icon);
								}else{
									Picasso.with(getActivity()).load(user_icon).placeholder(R.drawable.mine_default_icon).into(iv_icon);
								}
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(String errMsg,String code) {
					Log.e("onError", errMsg);
					// Error codes "71" and "72" clear the stored login and show the logged-out views.
					if(code.equals("71")||code.equals("72")){
						//清除登录状态
						User.getInstance().clear();
						updateMyinfo();
					}
				}
			}).doPostRequest();
        }
    }

    /**
     * Built once on the first logout click and reused after that.
     */
    AlertDialog.Builder outLoginBuilder;
    private void logout(){//退出账户
        if(outLoginBuilder==null){
            outLoginBuilder = new AlertDialog.Builder(getActivity());
            outLoginBuilder.setTitle("提示");
            outLoginBuilder.setMessage("确认退出吗?");
            outLoginBuilder.setNegativeButton("取消",null);
            outLoginBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming clears the stored login and switches the page to the logged-out
                    // views.
                    User.getInstance().clear();
                    updateMyinfo();
                }
            });
        }
        outLoginBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IS_CARME && resultCode == Activity.RESULT_OK){
            // Rebuilds the same file URI that picDialog uses, for when img_path has been lost
            // before the camera result returns.
            if (img_path == null) img_path = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/photo/"+File.separator+"evrevex.jpg"));
            startPhotoZoom(img_path);
        }else if (requestCode == IS_PHOTO && resultCode == Activity.RESULT_OK){
            startPhotoZoom(data.getData());
        }else if (requestCode == PHOTO_REQUEST_CUT){
            if (data != null)setPicToView(data);
        }else if(requestCode == IS_LOGIN&& resultCode == Activity.RESULT_OK){
            updateMyinfo();
        }
    }
}
