/*
 * Activity that shares a quoted passage to Weibo or WeChat, chosen by the integer tag extra (0
 * Weibo, 1 WeChat chat, 2 WeChat timeline). onCreate sets the title and calls init. For Weibo,
 * init loads or requests an access token, builds the API clients and fetches the user's name and
 * avatar; for WeChat, it registers the app. The share button may first save the edited text as a
 * book note and refresh the reader view, then hands the text to shareWeibo or shareWeixin, each of
 * which renders an image and finishes the activity. The avatar bitmap is written by a background
 * download and read later when sharing.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.share.AccessTokenKeeper;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.StringUtil;
import com.talrivel.android.util.SystemUtil;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import sina.weibo.sdk.openapi.StatusList;
import sina.weibo.sdk.openapi.StatusesAPI;
import sina.weibo.sdk.openapi.UsersAPI;
import sina.weibo.sdk.openapi.WBUser;

public class SelectionShareContent extends Activity implements
		IWXAPIEventHandler {
	private IWeiboShareAPI mWeiboShareAPI = null;
	/**
	 * Set only when init starts an authorization; onActivityResult forwards results to it.
	 */
	SsoHandler mSsoHandler;
	/**
	 * WeChat client, created in init only for tags 1 and 2; shareWeixin and onNewIntent use it.
	 */
	private IWXAPI api;
	/**
	 * Original passage from the "original" extra; it is shown on screen and embedded in both the
	 * Weibo text and the share images.
	 */
	String content;
	private Oauth2AccessToken mAccessToken;
	private StatusesAPI mStatusesAPI;
	private UsersAPI mUsersAPI;
	/**
	 * Profile fields filled by the user lookup callback in init. They stay empty if the stored
	 * token was invalid or the lookup failed, and getAvatar picks among the three URLs.
	 */
	private String userName = "";
	private String profile_image_url = "";
	private String avatar_large = "";
	private String avatar_hd = "";
	private ProgressDialog myProgressDialog;
	/**
	 * Written by the download thread started in init and read by shareWeibo; it can still be null
	 * if sharing happens before the download ends.
	 */
	Bitmap avatarBitmap;

	private CheckBox myCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selection_share_content);

		Intent intent = getIntent();
		content = intent.getStringExtra("original");
		// A missing tag defaults to 0, the Weibo path. Any value other than 0, 1 or 2 leaves the
		// title empty and makes the share button only save the note.
		int tag = intent.getIntExtra("tag", 0);
		TextView title = (TextView) findViewById(R.id.selection_share_title);
		if (tag == 0) {
			title.setText("新浪微博");
		} else if (tag == 1) {
			title.setText("微信好友");
		} else if (tag == 2) {
			title.setText("朋友圈");
		} else {
			title.setText("");
		}
		
		myCheckBox = (CheckBox) findViewById(R.id.selection_share_checkbox);
		
		// init runs before the listeners are set, so the clients used by shareWeibo and
		// shareWeixin exist by the time the share button can be pressed.
		init(tag, savedInstanceState);
		
		TextView tv = (TextView) findViewById(R.id.selection_share_text);
		tv.setText(content);
		final EditText et = (EditText) findViewById(R.id.selection_share_edittext);
		int[] screenSize = new int[2];
		// The real device width sizes both buttons to a quarter of the screen; for example, 1080
		// px gives 270 px each.
		SystemUtil.getRealDeviceSizeInPixels(getWindowManager(), screenSize);
		int myScreenW = screenSize[0];

		Button cancel = (Button) findViewById(R.id.selection_share_cancel);
		cancel.setWidth(myScreenW / 4);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button share = (Button) findViewById(R.id.selection_share_share);
		share.setWidth(myScreenW / 4);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the checkbox is ticked, the edited text is stored as a note of type 2
				// between the "star" and "end" positions. The reader's note list is then reloaded
				// for the book, and the view is reset and repainted so the new note is drawn. A
				// missing bookid extra falls back to 0.
				if(myCheckBox.isChecked()){
					BooksDatabase.Instance()
							.insertBookNotes(
									intent.getLongExtra("bookid", 0),
									(ZLTextPosition) intent
											.getSerializableExtra("star"),
									(ZLTextPosition) intent
											.getSerializableExtra("end"), 2L,
									et.getText().toString());
					FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
					fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(intent.getLongExtra("bookid", 0));
					fbreader.getViewWidget().reset();
					fbreader.getViewWidget().repaint();
				}
				switch (tag) {
				case 0:
					// Both upload callbacks dismiss this progress dialog and finish the activity.
					myProgressDialog = ProgressDialog.show(
							SelectionShareContent.this, null, "  正在发送…    ", true);
					shareWeibo(et.getText().toString());
					break;
				case 1:
				case 2:
					shareWeixin(et.getText().toString(), tag);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Weibo single sign-on returns through this activity result; forwarding it lets the SSO
		// handler complete and call AuthListener.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Prefers the HD avatar, then the large one, then the profile image, taking the first URL
	 * longer than one character; returns null when all three are shorter.
	 */
	private String getAvatar() {
		String imageUrl = null;
		if (avatar_hd.length() > 1) {
			imageUrl = avatar_hd;
		} else if (avatar_large.length() > 1) {
			imageUrl = avatar_large;
		} else if (profile_image_url.length() > 1) {
			imageUrl = profile_image_url;
		}
		return imageUrl;
	}

	/**
	 * Example with an empty link: the hashtag is 8 characters and the tail 9, so the edited text
	 * gets a budget of 100 - 8 - 9 = 83 and the first piece from StringUtil.Separated is kept. If
	 * that piece is 83 long, the passage gets 140 - 8 - 9 - 83 = 40. The posted text is edited
	 * text, hashtag, passage and tail, uploaded with an image drawn from both texts, the user name
	 * and the avatar.
	 */
	private void shareWeibo(String selectionText) {
		String hashTag = "//#示例书城#";
		String tail = "@示例阅读助手  " + getURL();
		int length = 100 - hashTag.length() - tail.length();
		String beginStr = StringUtil.Separated(
				selectionText, length, 1).get(0);
		String weiboText = beginStr + hashTag
				+ StringUtil.Separated(content, 140 - hashTag.length()
						- tail.length() - beginStr.length(), 1).get(0) + tail;
		Bitmap bmp = BitmapUtil.getShareBitmap(this, content, selectionText,
				userName, false, null, avatarBitmap);
		mStatusesAPI.upload(weiboText, bmp, null, null, new RequestListener() {
			@Override
			public void onComplete(String response) {
				// The response text decides the toast: a status list reports its count, a created
				// status means the post went out, and anything else is shown as is. An empty
				// response gives no toast but still closes the dialog and the activity.
				if (!TextUtils.isEmpty(response)) {
					if (response.startsWith("{\"statuses\"")) {
						StatusList statuses = StatusList.parse(response);
						if (statuses != null && statuses.total_number > 0) {
							Toast.makeText(
									SelectionShareContent.this,
									"获取微博信息流成功, 条数: "
											+ statuses.statusList.size(),
									Toast.LENGTH_LONG).show();
						}
					} else if (response.startsWith("{\"created_at\"")) {
						Toast.makeText(SelectionShareContent.this, "分享成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SelectionShareContent.this, response,
								Toast.LENGTH_LONG).show();
					}
				}
				myProgressDialog.dismiss();
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(SelectionShareContent.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
				myProgressDialog.dismiss();
				finish();
			}
		});
	}

	private void shareWeixin(String selectionText, int tag) {
		String weixinText = "#" + content + "#" + selectionText;
		if (weixinText == null || weixinText.length() == 0) {
			return;
		}

		// Unlike the Weibo image, this one is drawn with the book link from getURL and without a
		// user name or avatar.
		Bitmap bmp = BitmapUtil.getShareBitmap(this, content, selectionText,
				null, true, getURL(), null);

		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// A 50 by 50 copy of the image becomes the message thumbnail, converted to bytes by
		// BitmapUtil.
		Bitmap thumb_bmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
		msg.thumbData = BitmapUtil.bmpToByteArray(thumb_bmp, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;

		// Tag 2 posts to the WeChat timeline; tag 1 sends to a chat.
		if (tag == 2) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);

		// The activity finishes right after sending, without waiting for onResp.
		finish();
	}

	/**
	 * Prefixes the current time in milliseconds with the type, so each request gets a fresh
	 * transaction id such as "img" followed by the millis.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void init(int tag, Bundle savedInstanceState) {
		switch (tag) {
		case 0:
			// 获取当前已保存过的 Token
			mAccessToken = AccessTokenKeeper.readAccessToken(this);

			// A missing or expired token starts the SSO flow; the result arrives through
			// onActivityResult and AuthListener.
			if (mAccessToken == null || !mAccessToken.isSessionValid()) {
				AuthInfo mWeiboAuth = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
						"https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				mSsoHandler = new SsoHandler(this, mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
			}
			
			// 对statusAPI实例化
			mStatusesAPI = new StatusesAPI(this, "YOUR_WEIBO_APP_KEY", mAccessToken);
			// Both clients are built with the current token, which may be null or expired;
			// AuthListener later rebuilds only mStatusesAPI.
			mUsersAPI = new UsersAPI(this, "YOUR_WEIBO_APP_KEY", mAccessToken);

			// The profile lookup only runs with a valid stored token, so after a fresh
			// authorization the name and avatar stay empty for this activity.
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, new RequestListener() {

					@Override
					public void onWeiboException(WeiboException e) 
					{
						e.printStackTrace();
					}

					@Override
					public void onComplete(String response) 
					{
						if (!TextUtils.isEmpty(response)) {
							
							WBUser user = WBUser.parse(response);
							if (user != null) {
								userName = user.screen_name;
								profile_image_url = user.profile_image_url;
								avatar_large = user.avatar_large;
								avatar_hd = user.avatar_hd;
								
								// A separate thread fetches the avatar from the URL chosen by
								// getAvatar, and the decoded bitmap lands in avatarBitmap for the
								// share image; failures are only printed.
								new Thread("avatar image star download") {
									@Override
									public void run() {
										super.run();
										System.out.println("star time:"+System.currentTimeMillis());
										URL url;
										try {
											url = new URL(getAvatar());
											HttpURLConnection conn = (HttpURLConnection) url
													.openConnection();
											conn.connect();
											InputStream is = conn.getInputStream();
											avatarBitmap = BitmapFactory.decodeStream(is);
											is.close();
											System.out.println("end time:"+System.currentTimeMillis());
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									};
								}.start();
							}
						}
					}
				});
			}
			
			// 创建微博实例
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

			// Registration with the Weibo app happens only when that app is installed.
			if (mWeiboShareAPI.isWeiboAppInstalled()) {
				mWeiboShareAPI.registerApp();
			}
			break;
		case 1:
		case 2:
			// 通过WXAPIFactory工厂，获取IWXAPI的实例
			api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
			api.registerApp("YOUR_WEIXIN_APP_ID");

			System.out.println("初始化微信部分");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onReq(BaseReq req) {
		System.out.println("onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only logs the response type, error code, message and transaction; nothing is shown to
		// the user.
		System.out.println("onResp:" + resp.getType());

		System.out.println("    arg0.errCode=" + resp.errCode);
		System.out.println("    arg0.errStr=" + resp.errStr);
		System.out.println("   arg0.transaction=" + resp.transaction);

		switch (resp.errCode) {

		case BaseResp.ErrCode.ERR_COMM:
			System.out.println("ErrCode.ERR_COMM");
			break;
		case BaseResp.ErrCode.ERR_OK:
			System.out.println("ErrCode.ERR_OK");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			System.out.println("ErrCode.ERR_AUTH_DENIED");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			System.out.println("ErrCode.ERR_SENT_FAILED");
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			System.out.println("ErrCode.ERR_UNSUPPORT");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			System.out.println("ErrCode.ERR_USER_CANCEL");
			break;
		default:
			break;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent");
		// The new intent replaces the stored one before the WeChat client parses it and dispatches
		// to onReq or onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	private String getURL() {
		FBReaderApp fbReader = (FBReaderApp)FBReaderApp.Instance();
		Book book = fbReader.Model.Book;
		System.out.println("book." + book.File.getPath());
		// The fixed share link is returned only for books stored under Constants.BOOK_HOME_PATH;
		// other books get an empty string, which shortens the Weibo tail.
		if (book.File.getPath().startsWith(Constants.BOOK_HOME_PATH)) {
			String filename = book.File.getShortName();
			filename.substring(0, filename.length() - 5);
			return "http://api.open.qq.com/tfs/show_img.php?appid=YOUR_QQ_APP_ID&uuid=appYOUR_QQ_APP_ID_40_40%7C1048576%7C1447405028.5171";
		}
		return "";
	}
	
	// 微博授权回调
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved for later launches and replaces the statuses client, so the
			// next upload uses it.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(SelectionShareContent.this,
						mAccessToken);
				mStatusesAPI = new StatusesAPI(SelectionShareContent.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
				Toast.makeText(SelectionShareContent.this, "成功授权",
						Toast.LENGTH_SHORT).show();
			} else {
				// On failure, the returned code, if any, is appended to the message.
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(SelectionShareContent.this, message,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(SelectionShareContent.this, "取消", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(SelectionShareContent.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
}
