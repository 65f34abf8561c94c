/*
 * Parses one JSON object string into the weather for either the current moment or a single
 * forecast day, as chosen by the isCurrent flag given to the constructor. The flag decides which
 * key set is read and which fields are filled. The other group stays null, so its String getters
 * return null and its int temperature getters throw NumberFormatException when parsing null.
 * Temperatures are stripped to digits and minus signs, and icon URLs are cut down to their last
 * two path segments.
 */
package com.talrivel.android.fbreader.countrysidebookhouse.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述某天天气信息的类
 */
public class WeatherInfo {
	/**
	 * Set once in the constructor; getPic and toString also branch on it.
	 */
	private boolean isCurrent = false;

	// 未来几天的天气预报
	private String day;
	private String dayTemperature;
	private String dayWeather;
	private String dayPic;
	private String dayWindDirection;
	private String dayWindPower;
	private String nightTemperature;
	private String nightWeather;
	private String nightPic;
	private String nightWindDirection;
	private String nightWindPower;
	private String sunBeginEnd;

	// 当前天气
	private String temperature;
	private String sd;// 湿度
	private String temperatureTime;
	private String weather;
	private String windDirection;
	private String windPower;
	private String pic;
	private String aqi;
	private String quality; // 空气质量

	public WeatherInfo(String weatherInfo, boolean isCurrent)
			throws JSONException {
		JSONObject json = new JSONObject(weatherInfo);
		this.isCurrent = isCurrent;

		if (this.isCurrent) {
			temperature = json.getString("temperature");
			// Keeps only digits and '-', so an input like "23℃" becomes "23" that getTemperature
			// can parse. If nothing is left after stripping, that later parse throws.
			temperature = temperature.replaceAll("[^\\d-]", "");
			sd = json.getString("sd");
			temperatureTime = json.getString("temperature_time");
			weather = json.getString("weather");
			windDirection = json.getString("wind_direction");
			windPower = json.getString("wind_power");
			// A weather_pic value with no '/' makes getRelativePath throw, which aborts the whole
			// constructor.
			pic = getRelativePath(json.getString("weather_pic"));

			// aqiDetail must be a nested object. If it is absent or not an object, JSONException
			// is thrown.
			JSONObject aqiDetail = json.getJSONObject("aqiDetail");
			aqi = aqiDetail.getString("aqi");
			quality = aqiDetail.getString("quality");
		} else {
			day = json.getString("day");
			dayTemperature = json.getString("day_air_temperature");
			dayTemperature = dayTemperature.replaceAll("[^\\d-]", "");
			dayWeather = json.getString("day_weather");
			dayPic = getRelativePath(json.getString("day_weather_pic"));
			dayWindDirection = json.getString("day_wind_direction");
			dayWindPower = json.getString("day_wind_power");

			nightTemperature = json.getString("night_air_temperature");
			nightTemperature = nightTemperature.replaceAll("[^\\d-]", "");
			nightWeather = json.getString("night_weather");
			nightPic = getRelativePath(json.getString("night_weather_pic"));
			nightWindDirection = json.getString("night_wind_direction");
			nightWindPower = json.getString("night_wind_power");

			sunBeginEnd = json.getString("sun_begin_end");
		}
	}

	public String getDay() {
		return day;
	}

	/**
	 * The string is parsed again on every call rather than being cached as an int.
	 */
	public int getDayTemperature() {
		return Integer.parseInt(dayTemperature);
	}

	public String getDayWeather() {
		return dayWeather;
	}

	public String getDayPic() {
		return dayPic;
	}

	public String getDayWindDirection() {
		return dayWindDirection;
	}

	public String getDayWindPower() {
		return dayWindPower;
	}

	public int getNightTemperature() {
		return Integer.parseInt(nightTemperature);
	}

	public String getNightWeather() {
		return nightWeather;
	}

	public String getNightPic() {
		return nightPic;
	}

	public String getNightWindDirection() {
		return nightWindDirection;
	}

	public String getNightWindPower() {
		return nightWindPower;
	}

	public String getSunBeginEnd() {
		return sunBeginEnd;
	}

	public int getTemperature() {
		return Integer.parseInt(temperature);
	}

	public String getSd() {
		return sd;
	}

	public String getTemperatureTime() {
		return temperatureTime;
	}

	public String getWeather() {
		return weather;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public String getWindPower() {
		return windPower;
	}

	/**
	 * Forecast entries prefer the day icon. They fall back to the night icon when the day path is
	 * null or only one character long.
	 */
	public String getPic() {
		if (isCurrent)
			return pic;
		else if (dayPic != null && dayPic.length() > 1)
			return dayPic;
		else
			return nightPic;
	}

	public String getAqi() {
		return aqi;
	}

	public String getQuality() {
		return quality;
	}

	private String getRelativePath(String fullPath) {
		String[] parts = fullPath.split("\\/");
		int len = parts.length;
		String fileName = parts[len - 1];
		String path = parts[len - 2];
		return path + "/" + fileName;
	}

	/**
	 * Lists only the fields that were filled for this entry's mode. It prints the stripped
	 * temperature strings as they are, not parsed ints.
	 */
	public String toString() {
		String s = "";

		if (isCurrent) {
			s += "湿度:" + sd;
			s += "  气温:" + temperature;
			s += "  天气:" + weather;
			s += "  风向:" + windDirection;
			s += "  风力:" + windPower;
			s += "  图标地址:" + pic;
			s += "空气质量数值:" + aqi;
			s += "空气质量:" + quality;
		} else {
			s += "日期:" + day;
			s += "  白天温度:" + dayTemperature;
			s += "  晚间气温:" + nightTemperature;
			s += "  白天天气:" + dayWeather;
			s += "  晚间天气:" + nightWeather;
			s += "  白天风向:" + dayWindDirection;
			s += "  晚间风向:" + nightWindDirection;
			s += "  白天风力:" + dayWindPower;
			s += "  晚间风力:" + nightWindPower;
			s += "  白天天气图标地址:" + dayPic;
			s += "  晚间天气图标地址:" + nightPic;
			s += "  日出和日落时间:" + sunBeginEnd;
		}

		return s;
	}
}
