/*
 * Drives a combined weather and calendar panel inside a view tree owned by HomeActivity. The
 * constructor looks up every widget, splits the expandable area 6:4 between the weather and
 * calendar halves, and starts collapsed without sending any request. loadData fills the calendar
 * labels and zodiac background from MyCalendar and asks the server for weather; expanding the
 * panel asks again. A successful weather response replaces currentWeather, cityInfo and
 * weatherList and then calls updateWeatherUI, which reads all three, so the UI update depends on
 * that order. Icons are loaded with Picasso from asset paths.
 */
package com.evrevex.njsw.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.talrivel.android.fbreader.countrysidebookhouse.MyCalendar;
import com.talrivel.android.fbreader.countrysidebookhouse.model.CityInfo;
import com.talrivel.android.fbreader.countrysidebookhouse.model.WeatherInfo;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气、日历
 */

public class WeatherAndCalendar {

    private static final String TAG = WeatherAndCalendar.class.getSimpleName();
    private final View main;
    /**
     * Daily forecasts in response order f1 to f7; index 0 is shown as today in the top bar, and
     * indexes 1 to 3 fill the three forecast slots.
     */
    private final List<WeatherInfo> weatherList = new ArrayList<WeatherInfo>();
    /**
     * Current conditions from the response's "now" object, feeding the humidity, temperature and
     * wind labels.
     */
    private WeatherInfo currentWeather;
    /**
     * Province and city from the response's cityInfo object, shown together as the location label.
     */
    private CityInfo cityInfo;
    private final HomeActivity activity;
    /**
     * Created in initData and read by loadCalendarData and setCalendarBg.
     */
    private MyCalendar mCalendar;
    private TextView rightTvMonth;
    private TextView rightTvDay;
    private TextView rightTvYear;
    private ImageView rightIvCalendarBg;
    private TextView topTvTemp;
    private TextView topTvWeatherText;
    private TextView topTvDate;
    private ImageView topIvWeatherIcon;
    private RelativeLayout openMoreParent;
    private ImageView openSwitch;
    private ImageView closeSwitch;
    private TextView leftTvLocation;
    private TextView leftTvTemp;
    private TextView leftTvWet;
    private TextView leftTvWind;
    private TextView leftTomorrowTvWeek;
    private TextView leftTomorrow1TvWeek;
    private TextView leftTomorrow2TvWeek;
    private TextView leftTomorrowTvTemp;
    private TextView leftTomorrow1TvTemp;
    private TextView leftTomorrow2TvTemp;
    private ImageView leftTomorrowIvWeatherIcon;
    private ImageView leftTomorrow1IvWeatherIcon;
    private ImageView leftTomorrow2IvWeatherIcon;
    private RelativeLayout leftMoreParentRl;
    private RelativeLayout rightMoreParentRl;

    public WeatherAndCalendar(View main, HomeActivity activity) {
        this.main = main;
        this.activity = activity;
        // initUI must run first, because initData collapses the panel through
        // switchWeatherCalendar, which uses the switch and panel views found there.
        initUI();
        initData();
    }

    private void initUI() {
        //top
        topTvTemp = (TextView)main.findViewById(R.id.weather_calendar_top_tv_temp);
        topTvWeatherText = (TextView)main.findViewById(R.id.weather_calendar_top_tv_weather_text);
        topIvWeatherIcon = (ImageView)main.findViewById(R.id.weather_calendar_top_iv_weather_icon);
        topTvDate = (TextView)main.findViewById(R.id.weather_calendar_top_tv_date);

        //left
        leftTvLocation = (TextView)main.findViewById(R.id.weather_calendar_left_tv_location);
        leftTvTemp = (TextView)main.findViewById(R.id.weather_calendar_left_tv_temp);
        leftTvWet = (TextView)main.findViewById(R.id.weather_calendar_left_tv_wet);
        leftTvWind = (TextView)main.findViewById(R.id.weather_calendar_left_tv_wind);
        // The three forecast slots share one item layout, so each slot's week, temperature and
        // icon are looked up inside its own parent to tell the identical ids apart.
        RelativeLayout leftTomorrowParent = (RelativeLayout)main.findViewById(R.id.weather_calendar_left_rl_item_left);
        leftTomorrowTvWeek = (TextView)leftTomorrowParent.findViewById(R.id.weather_calendar_weather_item_tv_week);
        leftTomorrowTvTemp = (TextView)leftTomorrowParent.findViewById(R.id.weather_calendar_weather_item_tv_temp);
        leftTomorrowIvWeatherIcon = (ImageView)leftTomorrowParent.findViewById(R.id.weather_calendar_weather_item_iv_icon);
        RelativeLayout leftTomorrow1Parent = (RelativeLayout)main.findViewById(R.id.weather_calendar_left_rl_item_middle);
        leftTomorrow1TvWeek = (TextView)leftTomorrow1Parent.findViewById(R.id.weather_calendar_weather_item_tv_week);
        leftTomorrow1TvTemp = (TextView)leftTomorrow1Parent.findViewById(R.id.weather_calendar_weather_item_tv_temp);
        leftTomorrow1IvWeatherIcon = (ImageView)leftTomorrow1Parent.findViewById(R.id.weather_calendar_weather_item_iv_icon);
        RelativeLayout leftTomorrow2Parent = (RelativeLayout)main.findViewById(R.id.weather_calendar_left_rl_item_right);
        leftTomorrow2TvWeek = (TextView)leftTomorrow2Parent.findViewById(R.id.weather_calendar_weather_item_tv_week);
        leftTomorrow2TvTemp = (TextView)leftTomorrow2Parent.findViewById(R.id.weather_calendar_weather_item_tv_temp);
        leftTomorrow2IvWeatherIcon = (ImageView)leftTomorrow2Parent.findViewById(R.id.weather_calendar_weather_item_iv_icon);


        openSwitch = (ImageView)main.findViewById(R.id.weather_calendar_iv_open);
        closeSwitch = (ImageView)main.findViewById(R.id.weather_calendar_iv_close);


        // Both switches route to openCloseClick, which picks expand or collapse by the clicked
        // view's id.
        openSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseClick(v);
            }
        });
        closeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseClick(v);
            }
        });

        //right
        rightTvDay = (TextView)main.findViewById(R.id.weather_calendar_right_tv_day);
        rightTvMonth = (TextView)main.findViewById(R.id.weather_calendar_right_tv_month);
        rightTvYear = (TextView)main.findViewById(R.id.weather_calendar_right_tv_year);
        rightIvCalendarBg = (ImageView) main.findViewById(R.id.weather_calendar_right_iv_bg);

        leftMoreParentRl = (RelativeLayout) main.findViewById(R.id.weather_calendar_rl_open_more_left);
        rightMoreParentRl = (RelativeLayout) main.findViewById(R.id.weather_calendar_rl_open_more_right);
        openMoreParent = (RelativeLayout)main.findViewById(R.id.weather_calendar_rl_open_more);

        //左右两栏宽度 6:4
        int totalWidth = (int) (SplashActivity.SCREEN_WIDTH - 24*SplashActivity.scale + 0.5);
        // The pane width above is the screen width minus 24 scaled by SplashActivity.scale, plus
        // 0.5 so the cast rounds; for a 1080 width and scale 3 that is 1008. These static values
        // must already be set when this runs.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftMoreParentRl.getLayoutParams();
        // With the 1008 example the left pane gets 604.8 + 0.5, cast to 605, and the right pane
        // gets 403.2 + 0.5, cast to 403, so the two add back to 1008.
        lp.width = (int) (totalWidth*0.6 + 0.5);
        leftMoreParentRl.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) rightMoreParentRl.getLayoutParams();
        lp1.width = (int) (totalWidth*0.4 + 0.5);
        rightMoreParentRl.setLayoutParams(lp1);


        leftMoreParentRl.invalidate();
        rightMoreParentRl.invalidate();
    }

    private void openCloseClick(View v){
        switch (v.getId()){
            case R.id.weather_calendar_iv_open:
                switchWeatherCalendar(true);
                break;
            case R.id.weather_calendar_iv_close:
                switchWeatherCalendar(false);
                break;
            default:
                break;
        }
    }



    private void updateWeatherUI(){
        // Index 0 is read unchecked, so this must only run after weatherList has been filled; its
        // only caller invokes it right after the seven entries are added.
        WeatherInfo today = weatherList.get(0);
        // Day and night values are joined as a range, e.g. 25 and 15 give "25~15°C".
        this.topTvTemp.setText(today.getDayTemperature() + "~" + today.getNightTemperature() + "°C");

        this.topTvWeatherText.setText(today.getDayWeather());
        Picasso.with(activity).load("file:///android_asset/cbh/" + today.getPic()).into(topIvWeatherIcon);

        this.leftTvLocation.setText(cityInfo.getProvince() + "·" + cityInfo.getCity());
        this.leftTvWet.setText(currentWeather.getSd());
        this.leftTvTemp.setText(currentWeather.getTemperature() + "°C");
        this.leftTvWind.setText(currentWeather.getWindDirection() + "  " + currentWeather.getWindPower());

        // Each forecast slot gets the entry at its position if the list reaches it, otherwise
        // null, which hides that slot; a list of three entries fills two slots and hides the
        // third.
        int length = weatherList.size();
        if (length > 3) {
            updateWeatherTomorrow(weatherList.get(1));
            updateWeatherTomorrow1(weatherList.get(2));
            updateWeatherTomorrow2(weatherList.get(3));
        } else if (length > 2) {
            updateWeatherTomorrow(weatherList.get(1));
            updateWeatherTomorrow1(weatherList.get(2));
            updateWeatherTomorrow2(null);
        } else if (length > 1) {
            updateWeatherTomorrow(weatherList.get(1));
            updateWeatherTomorrow1(null);
            updateWeatherTomorrow2(null);
        }else{
            updateWeatherTomorrow(null);
            updateWeatherTomorrow1(null);
            updateWeatherTomorrow2(null);
        }
    }


    private void updateWeatherTomorrow(WeatherInfo tomorrow){
        // A null entry hides the slot's week, temperature and icon widgets.
        if (tomorrow == null){
            leftTomorrowTvWeek.setVisibility(View.GONE);
            leftTomorrowTvTemp.setVisibility(View.GONE);
            leftTomorrowIvWeatherIcon.setVisibility(View.GONE);
        }else{
            // Passing true labels the first slot "明天" instead of a weekday name.
            leftTomorrowTvWeek.setText(getDateInfo(tomorrow.getDay(), true));
            // Slot temperatures use the short form day°/night°, e.g. "25°/15°".
            leftTomorrowTvTemp.setText(tomorrow.getDayTemperature() + "°/" + tomorrow.getNightTemperature() + "°");
            Picasso.with(activity).load("file:///android_asset/cbh/" + tomorrow.getPic()).into(leftTomorrowIvWeatherIcon);
        }
    }

    private void updateWeatherTomorrow1(WeatherInfo tomorrow1){
        if (tomorrow1 == null){
            leftTomorrow1TvWeek.setVisibility(View.GONE);
            leftTomorrow1TvTemp.setVisibility(View.GONE);
            leftTomorrow1IvWeatherIcon.setVisibility(View.GONE);
        }else{
            // The second and third slots pass false, so they show the weekday name of their parsed
            // date.
            leftTomorrow1TvWeek.setText(getDateInfo(tomorrow1.getDay(), false));
            leftTomorrow1TvTemp.setText(tomorrow1.getDayTemperature() + "°/" + tomorrow1.getNightTemperature() + "°");
            Picasso.with(activity).load("file:///android_asset/cbh/" + tomorrow1.getPic()).into(leftTomorrow1IvWeatherIcon);
        }
    }
    private void updateWeatherTomorrow2(WeatherInfo tomorrow2){
        if (tomorrow2 == null){
            leftTomorrow2TvWeek.setVisibility(View.GONE);
            leftTomorrow2TvTemp.setVisibility(View.GONE);
            leftTomorrow2IvWeatherIcon.setVisibility(View.GONE);
        }else{
            leftTomorrow2TvWeek.setText(getDateInfo(tomorrow2.getDay(), false));
            leftTomorrow2TvTemp.setText(tomorrow2.getDayTemperature() + "°/" + tomorrow2.getNightTemperature() + "°");
            Picasso.with(activity).load("file:///android_asset/cbh/" + tomorrow2.getPic()).into(leftTomorrow2IvWeatherIcon);
        }
    }

    private String getDateInfo(String cdate, boolean t){
        // Parses an eight-digit year-month-day string; pattern E formats the short weekday name in
        // the device's default locale.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("E");

        // If parsing fails the exception is printed and the empty string is returned, even when t
        // is true, so the slot label goes blank.
        String result = "";
        try {
            Date date = dateFormat1.parse(cdate);
            if (t){
                result = "明天";
            }else{
                result =dateFormat2.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void switchWeatherCalendar(boolean open){
        if(open){
            // Every expansion sends a new weather request; the panel is shown at once and filled
            // when the response arrives.
            loadWeatherData();
            openMoreParent.setVisibility(View.VISIBLE);
            closeSwitch.setVisibility(View.VISIBLE);
            openSwitch.setVisibility(View.GONE);
        }else{
            openMoreParent.setVisibility(View.GONE);
            closeSwitch.setVisibility(View.GONE);
            openSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        this.mCalendar = new MyCalendar();
        // Starting collapsed takes the false branch, which sends no request.
        switchWeatherCalendar(false);
    }

        /*
     * load 日历 、 天气
     *
     */
    public void loadData() {
        // Calendar labels are filled synchronously; the weather values arrive later through the
        // network callback.
        loadCalendarData();
        loadWeatherData();
    }


    private void loadWeatherData() {
        // Posts the getweather action with no parameters; the result reaches the listener below.
        new CPHttp("njsw","getweather", null).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() { }

            @Override
            public void onError(String errMsg, String code) {
                // Failed requests are only logged; the previous weather values and UI stay as they
                // were.
                CPLog.logD(TAG, "njsw getweather error:" + errMsg);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONObject json = result.getJSONObject("data");
                    // The second constructor argument is true only for the current-conditions
                    // object and false for the daily entries.
                    currentWeather = new WeatherInfo(json.getJSONObject("now").toString(), true);
                    cityInfo = new CityInfo(json.getJSONObject("cityInfo").toString());
                    // Clearing before adding replaces the old forecast instead of appending to it;
                    // if a later key is missing, the exception skips updateWeatherUI and leaves
                    // the list holding only the entries added before it.
                    weatherList.clear();
                    weatherList.add(new WeatherInfo(json.getJSONObject("f1").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f2").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f3").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f4").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f5").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f6").toString(), false));
                    weatherList.add(new WeatherInfo(json.getJSONObject("f7").toString(), false));

                    updateWeatherUI();
                } catch (JSONException ex) {
                    CPLog.logD(TAG, "njsw getweather error:" + ex.getMessage());
                }
            }
        }).doPostRequest();
    }

    //加载日历
    private void loadCalendarData() {
        setCalendarBg();
        String month = mCalendar.getLunarMonth();
        // A 30-day lunar month gets 大 appended to its name, and any other length gets 小.
        if (mCalendar.getDays() == 30) {
            month += "大";
        } else {
            month += "小";
        }
        this.rightTvMonth.setText(month);
        this.rightTvDay.setText(mCalendar.getLunarDay());
        this.rightTvYear.setText(mCalendar.getLunarYear());
        // The solar date is joined with the 年, 月 and 日 characters in year-month-day order.
        this.topTvDate.setText(mCalendar.solarYear + "年" + mCalendar.solarMonth + "月" + mCalendar.solarDay + "日");
    }

    private void setCalendarBg() {
        int year = mCalendar.getNumberYear();
        String fileName = "";
        // Years are taken as an offset from 2008 modulo 12, with 2008 mapped to the rat image; a
        // year 13 after it gives 13 % 12 = 1 and loads ox.png.
        switch (Math.abs(year - 2008) % 12) {
            case 0:
                fileName = "rat.png";
                break;
            case 1:
                fileName = "ox.png";
                break;
            case 2:
                fileName = "tiger.png";
                break;
            case 3:
                fileName = "rabbit.png";
                break;
            case 4:
                fileName = "dragon.png";
                break;
            case 5:
                fileName = "snake.png";
                break;
            case 6:
                fileName = "horse.png";
                break;
            case 7:
                fileName = "ram.png";
                break;
            case 8:
                fileName = "monkey.png";
                break;
            case 9:
                fileName = "rooster.png";
                break;
            case 10:
                fileName = "dog.png";
                break;
            case 11:
                fileName = "pig.png";
                break;
        }
        // The file name is resolved under the lunar assets folder and loaded into the calendar
        // background.
        Picasso.with(activity).load("file:///android_asset/cbh/lunar/" + fileName).into(rightIvCalendarBg);
    }




}
