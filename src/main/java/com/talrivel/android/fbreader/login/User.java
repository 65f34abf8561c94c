/*
 * Holds the signed-in user's account, token, third-party profile and location data in one shared
 * instance obtained through getInstance. Most string fields are backed by the SpUtil store: a
 * setter writes both the field and its store key, and the getter re-reads the store whenever the
 * field is null or empty, so values survive a new process. Fields without a store key (the tokens,
 * authorize time, birthday, gender, avatar, email and extra data) live only in memory. isLogin and
 * its variants derive login state from the stored user id, and clear resets both memory and store.
 */
package com.talrivel.android.fbreader.login;

import com.evrevex.njsw.util.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * A non-empty value here is what isLogin treats as logged in; it is persisted under
     * ALL_USER_ID.
     */
    private String user_id;
    private String access_token;
    private String openid;
    private String authorize_time;
    private String access_token_data;
    private String last_log;
    private String device_uuid;
    private String phone;
    private String auth_code;

    //三方用户数据
    private String username;
    private String birthday;
    private String media_type;
    private String extra_data;
    private String figureurl;
    private String figureur2;
    private String avatar;
    /**
     * Starts at 0 as an int field and becomes -1 after clear; setGender stores any value without a
     * range check, and the Weibo flow sets 1, 2 or 0.
     */
    private int gender;
    private String email;

    private String latitude;
    private String longitude;
    private String area;


    /**
     * Store keys for the persisted fields; changing a key string means getters no longer find
     * values saved under the old one.
     */
    private static final String ALL_USER_ID = "ALL_USER_ID";
    private static final String LOCAL_DEVICE_UUID = "device_uuid";
    private static final String LOCAL_LAST_LOG = "last_log";
    private static final String LOCAL_USER_TEL = "phone";
    private static final String AUTH_CODE = "auth_code";
    private static final String LOCAL_LONGTITUDE = "LOCAL_LONGTITUDE";
    private static final String LOCAL_LATITUDE = "LOCAL_LATITUDE";
    private static final String LOCAL_AREA = "LOCAL_AREA";
    //三方用户数据
    private static final String THIRD_OPEN_ID = "THIRD_OPEN_ID";
    private static final String THIRD_FIGUREURL = "THIRD_FIGUREURL";
    private static final String THIRD_FIGUREUR2 = "THIRD_FIGUREUR2";
    private static final String THIRD_USER_NAME = "THIRD_USER_NAME";
    private static final String THIRD_MEIDIA_TYPE = "THIRD_MEIDIA_TYPE";

    public String getArea() {
        // A null or empty field falls back to the store, so after clear or in a fresh process the
        // first call reloads the saved value; an empty string counts as unset, so every call
        // re-reads the store while it also yields nothing.
        if(area==null||area.length()==0){
             area = SpUtil.getInstance().getString(LOCAL_AREA);
        }
        return area;
    }

    public void setArea(String area) {
        this.area = area;
        // Writes through to the store so the value outlasts this instance; every setter whose
        // field has a store key follows this same pattern.
        SpUtil.getInstance().put(LOCAL_AREA,area);
    }

    public String getLongitude() {
        if(longitude==null||longitude.length()==0){
            longitude = SpUtil.getInstance().getString(LOCAL_LONGTITUDE);
        }
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
        SpUtil.getInstance().put(LOCAL_LONGTITUDE,longitude);
    }

    public String getLatitude() {
        if(latitude==null||latitude.length()==0){
            latitude = SpUtil.getInstance().getString(LOCAL_LATITUDE);
        }
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
        SpUtil.getInstance().put(LOCAL_LATITUDE,latitude);
    }

    /**
     * Single instance shared by all callers, including the Weibo login activity.
     */
    private static User user;

    /**
     * 私有化构造函数
     */
    private User(){
    }

    /**
     * 返回多次加载同一对象
     */
    public static User getInstance(){
        // Created on the first call only; later calls return the same object, so state set
        // anywhere is seen everywhere.
        if (user == null) {
            user = new User();

        }
        return user;
    }

    /**
     * 清除类中属性值，与本地记录数据
     */
    public void clear(){
        // Fields are blanked first and the store emptied next; because getters fall back to the
        // store for empty fields, both steps are needed before getters stop returning the old
        // values.
        clearProperties();
        clearSharedPreference();
    }

    /**
     * 只是清除类中属性值
     */
    private void clearProperties(){
        user_id = "";
        email="";
        auth_code = "";
        phone = "";
        last_log = "";
        device_uuid = "";
        latitude = "";
        longitude = "";
        area = "";
        authorize_time = "";
        access_token = "";
        openid="";

        username="";
        birthday="";
        access_token_data = "";
        // -1 marks a cleared gender, distinct from the 0, 1 and 2 the Weibo flow sets.
        gender = -1;
        avatar = "";
        figureur2="";
        figureurl="";
        media_type="";
        extra_data="";
    }

    /**
     * 只是清除本地数据
     */
    private void clearSharedPreference(){
        SpUtil.getInstance().clear();
    }

    /**
     * 是否收到登陆状态结果
     * @return 是否登陆
     */
    public boolean isLogin(){
        boolean result = false;
        // Goes through the getter so an id saved in an earlier process still counts, e.g. empty
        // field but an id in the store gives true.
        String tmpId = getUser_id();
        if(tmpId!=null && tmpId.length()!=0){
            result = true;
        }
        return result;
    }

    /**
     * 是否收到登陆状态结果,顺便返回是否有三方登录信息
     * @return 是否登陆
     */
    public boolean isLoginWithThird(){
        boolean result = false;

        // Needs both a user id and an open id; an open id without a user id gives false because
        // isLogin is checked first.
        boolean login= isLogin();
        if(login){
            String tmpOpenid = getOpenid();
            if(tmpOpenid!=null&&tmpOpenid.length()!=0){
                result = true;
            }
        }
        return result;
    }

    /**
     * 是否收到登陆状态结果,顺便返回是否有电话号码
     * @return 是否登陆
     */
    public boolean isLoginWithPhone(){
        boolean result = false;

        boolean login= isLogin();
        if(login){
            String tmpTel = getPhone();
            if(tmpTel!=null&&tmpTel.length()!=0){
                result = true;
            }
        }
        return result;
    }


    public String getAvatar() {
        // Memory-only: null until set, empty after clear, and null again in a new process.
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone(){
        if (phone == null || phone.length() == 0) {
            phone = SpUtil.getInstance().getString(LOCAL_USER_TEL);
        }
        return phone;
    }

    public void setPhone(String phone){
        this.phone = phone;
        SpUtil.getInstance().put(LOCAL_USER_TEL,phone);
    }

    public String getDevice_uuid(){
        if (device_uuid == null || device_uuid.length() == 0) {
            device_uuid = SpUtil.getInstance().getString(LOCAL_DEVICE_UUID);
        }
        return device_uuid;
    }

    public void setDevice_uuid(String device_uuid){
        this.device_uuid = device_uuid;
        SpUtil.getInstance().put(LOCAL_DEVICE_UUID,device_uuid);

    }

    public String getLast_log(){
        if (last_log == null || last_log.length() == 0) {
            last_log = SpUtil.getInstance().getString(LOCAL_LAST_LOG);
        }
        return last_log;
    }

    public void setLast_log(String last_log){
        this.last_log = last_log;
        SpUtil.getInstance().put(LOCAL_LAST_LOG,last_log);
    }

    public String getUser_id(){
        if (user_id == null || user_id.length() == 0) {
            user_id = SpUtil.getInstance().getString(ALL_USER_ID);
        }
        return user_id;
    }

    public void setUser_id(String userId){
        this.user_id = userId;
        SpUtil.getInstance().put(ALL_USER_ID,userId);
    }

    public String getAuth_code(){
        if (auth_code == null || auth_code.length() == 0) {
            auth_code = SpUtil.getInstance().getString(AUTH_CODE);
        }
        return auth_code;
    }

    public void setAuth_code(String auth_code){
        this.auth_code = auth_code;
        SpUtil.getInstance().put(AUTH_CODE,auth_code);
    }

    public String getAccess_token(){
        // The token fields have no store key, so they read null in a new process until set again.
        return access_token;
    }

    public void setAccess_token(String access_token){
        this.access_token = access_token;
    }

    public String getAuthorize_time(){
        return authorize_time;
    }

    public void setAuthorize_time(String authorize_time){
        this.authorize_time = authorize_time;
    }

    public String getAccess_token_data(){
        return access_token_data;
    }

    public void setAccess_token_data(String access_token_data){
        this.access_token_data = access_token_data;
    }

    public String getBirthday(){
        return birthday;
    }

    public void setBirthday(String birthday){
        this.birthday = birthday;
    }

    public String getUsername(){
        if (username == null || username.length() == 0) {
            username = SpUtil.getInstance().getString(THIRD_USER_NAME);
        }
        return username;
    }

    public void setUsername(String username){
        this.username = username;
        SpUtil.getInstance().put(THIRD_USER_NAME,username);
    }

    public int getGender(){
        return gender;
    }

    public void setGender(int gender){
        this.gender = gender;
    }

    public String getFigureur2() {
        if (figureur2 == null || figureur2.length() == 0) {
            figureur2 = SpUtil.getInstance().getString(THIRD_FIGUREUR2);
        }
        return figureur2;
    }

    public void setFigureur2(String figureur2) {
        this.figureur2 = figureur2;
        SpUtil.getInstance().put(THIRD_FIGUREUR2,figureur2);
    }

    public String getOpenid() {
        if (openid == null || openid.length() == 0) {
            openid = SpUtil.getInstance().getString(THIRD_OPEN_ID);
        }
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
        SpUtil.getInstance().put(THIRD_OPEN_ID,openid);
    }

    public String getFigureurl(){
        if (figureurl == null || figureurl.length() == 0) {
            figureurl = SpUtil.getInstance().getString(THIRD_FIGUREURL);
        }
        return figureurl;
    }

    public void setFigureurl(String figureurl){
        this.figureurl = figureurl;
        SpUtil.getInstance().put(THIRD_FIGUREURL,figureurl);
    }

    public String getMedia_type() {
        if (media_type == null || media_type.length() == 0) {
            media_type = SpUtil.getInstance().getString(THIRD_MEIDIA_TYPE);
        }
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
        SpUtil.getInstance().put(THIRD_MEIDIA_TYPE,media_type);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtra_data() {
        return extra_data;
    }

    public void setExtra_data(String extra_data) {
        this.extra_data = extra_data;
    }

    @Override
    public String toString() {
        // Serializes only the four third-party profile fields; the empty-string concatenation
        // turns a null field into the text null, e.g. an unset openid gives "openid":"null". The
        // Weibo flow sends this string as oauth_data.
        JSONObject json = new JSONObject();
        try {
            json.put("openid",""+openid);
            json.put("username",""+username);
            json.put("figureurl",""+figureurl);
            json.put("figureur2",""+figureur2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
