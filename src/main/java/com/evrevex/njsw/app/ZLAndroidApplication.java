/*
 * Sets up app-wide state once per process: the constructor stores the instance in a static field
 * for Instance(), field initializers create look-and-feel options, and onCreate builds
 * configuration, image and library objects before init() runs the remaining setup. init() wires
 * push notifications with quiet hours and a tag, a shared OkHttp client with retrying auth and
 * persistent cookies, the WeChat API handle, the activity list and several static helpers.
 * onCreate returns early in the LeakCanary analyzer process, so none of this runs there and
 * getActivityList stays null.
 */
package com.evrevex.njsw.app;

import android.app.Application;
import android.app.Notification;
import android.os.Build;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.util.BdttsUtil;
import com.talrivel.android.fbreader.protectioneye.ProtectionEyeManage;
import com.evrevex.njsw.util.NjswWifi;
import com.evrevex.njsw.util.SpUtil;
import com.evrevex.njsw.util.logcat.Logcat;
import com.evrevex.njsw.view.image.ZLAndroidImageManager;
import com.talrivel.android.util.AbstractMyListAdapter;
import com.talrivel.android.util.CartUtil;
import com.talrivel.android.util.PersistDataCache;
import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;
import com.talrivel.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.PersistentCookieStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class ZLAndroidApplication extends Application {
    // 微信
    public final String WX_SECRET = "YOUR_WX_SECRET";
    public final String WX_APP_KEY = "YOUR_WX_APP_ID";

    public IWXAPI iwxapi;
    private ArrayList<BaseActivity> activityList; // activity list

    public ZLAndroidApplication() {
        // Set during construction, before onCreate, so Instance() already returns this object
        // while the option fields and onCreate run; before the Application is constructed it
        // returns null.
        ourApplication = this;
    }

    public static ZLAndroidApplication Instance() {
        return ourApplication;
    }

    public final ZLBooleanOption ShowStatusBarOption =
            new ZLBooleanOption("LookNFeel", "ShowStatusBar", hasNoHardwareMenuButton());
    public final ZLBooleanOption ShowStatusBarWhenMenuIsActiveOption =
            new ZLBooleanOption("LookNFeel", "ShowStatusBarWithMenu", true);

    public final ZLIntegerRangeOption BatteryLevelToTurnScreenOffOption =
            new ZLIntegerRangeOption("LookNFeel", "BatteryLevelToTurnScreenOff", 0, 100, 50);
    public final ZLIntegerRangeOption ScreenBrightnessLevelOption =
            new ZLIntegerRangeOption("LookNFeel", "ScreenBrightnessLevel", 0, 100, 0);

    public final ZLBooleanOption DisableButtonLightsOption =
            new ZLBooleanOption("LookNFeel", "DisableButtonLights", true);

    private static ZLAndroidApplication ourApplication = null;
    public ZLAndroidApplicationWindow myMainWindow;

    /**
     * Checks DISPLAY for null before contains() so a missing build string yields false instead of
     * throwing.
     */
    private boolean hasNoHardwareMenuButton() {
        return
                ((Build.DISPLAY != null) && (Build.DISPLAY.contains("simenxie"))) ||
                        "PD_Novel".equals(Build.MODEL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LeakCanary runs heap analysis in its own process; returning here skips all app
        // initialization in that process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // These three objects are built only for what their constructors do; no reference to them
        // is kept here.
        new ZLSQLiteConfig(this);
        new ZLAndroidImageManager();

        new ZLAndroidLibrary(this);

        // Must run after the objects above; the activity list only exists once init() has run.
        init(); // 各种初始化
    }

    /**
     * 各种初始化
     */
    private void init() {
        initJpush();
        initHttp();
        initNjswWifi();
        initActivtiyList();
        initWX();
        initSPUtil();
        initBdtts();
        PersistDataCache.setContext(this);
        CartUtil.setContext(this);
        AbstractMyListAdapter.setViewTypeId(R.id.list_view_type);
        new ProtectionEyeManage(this).begin(); // 护眼模式：开着时恢复滤色
        /**初始化LeakCanary*/
        LeakCanary.install(this);
        //小示例,初始化Logcat并更改下输出样式
        Logcat.init("com.android.logcat")
                .hideThreadInfo()
                .methodCount(3);
    }

    /**
     * 百度语音合成初始化
     */
    private void initBdtts() {
        BdttsUtil.init(this);
    }

    /**
     * SP初始化
     */
    private void initSPUtil() {
        SpUtil.init(this);
    }

    /**
     * 微信初始化
     */
    private void initWX() {
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_KEY, true);
        // 将该app注册到微信
        iwxapi.registerApp(WX_APP_KEY);
    }

    /**
     * 初始化极光推送,主要功能全部放在这里
     */
    public void initJpush() {
        // Initializes JPush with the application context before the push-time, silence and tag
        // calls below use it.
        JPushInterface.init(getApplicationContext());

        //设置半夜11点到第二天7点之间,不显示消息,状态栏也不会显示小图标
        JPushInterface.setPushTime(this, null, 7, 23);
        // Silence window runs from 23:00 to 07:00, matching the push-time range of hours 7 to 23
        // set above.
        JPushInterface.setSilenceTime(this, 23, 0, 7, 0);
        setJpushTag();
    }


    /**
     * 设置Jpush标签
     */
    private void setJpushTag() {
        //设置设备身份标签,便于指定推送目标设备,目前暂时一个标签njsw
        HashSet<String> set = new HashSet<>();
        set.add("njsw");
        // Registers a single tag so pushes can target every install of this app; the alias
        // argument is passed as null.
        JPushInterface.setAliasAndTags(getApplicationContext(), null, set);
        setJpushStyleBasic();
    }


    /**
     * 这里写自定义的样式
     * 先默认本应用logo吧
     */

    private void setJpushStyleBasic() {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = R.mipmap.ic_launcher;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声提醒

        // Registers the style under builder id 1, so it applies to pushes that ask for builder 1.
        JPushInterface.setPushNotificationBuilder(1, builder);
    }

    /**
     * 统计本次请求链上的响应次数(含当前响应)
     *
     * @param response
     * @return
     */
    private int responseCount(Response response) {
        // Counts the current response plus each one reached through priorResponse(); a first 401
        // gives 1, the reply to the first retry gives 2, the next gives 3.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * 初始化http信息
     */
    private void initHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                // OkHttp keeps calling the authenticator while it returns a request; stopping at a
                // count of 3 allows at most two authenticated retries, then the failing response
                // is returned to the caller.
                if (responseCount(response) >= 3) {
                    return null; // give up...
                }
                String credential = Credentials.basic("", "");
                // Rebuilds the original request with the Authorization header replaced, keeping
                // its URL, method and body.
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        });
        // 超时设置
        builder.connectTimeout(10, TimeUnit.SECONDS); // 连接
        builder.writeTimeout(10, TimeUnit.SECONDS); // 写
        builder.readTimeout(30, TimeUnit.SECONDS); // 读
        // 设置cookies
        CookieJarImpl cookieJar = new CookieJarImpl(new PersistentCookieStore(this));
        builder.cookieJar(cookieJar);

        OkHttpClient okHttpClient = builder.build();
        // Installs this client as the one OkHttpUtils uses for its requests, so the timeouts,
        // authenticator and cookies apply app-wide.
        OkHttpUtils.initClient(okHttpClient);
    }

    /**
     * Wifi工具初始化
     */
    private void initNjswWifi() {
        NjswWifi.init(this);
    }

    /**
     * 获取用来管理activity的activitylist
     *
     * @return activity的管理list
     */
    public ArrayList<BaseActivity> getActivityList() {
        // Returns the live list, not a copy, so callers add and remove activities directly; it is
        // null until init() has run.
        return this.activityList;
    }

    private void initActivtiyList() {
        this.activityList = new ArrayList<BaseActivity>();
    }
}
