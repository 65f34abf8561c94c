/*
 * Parses one JSON object string into a holder of place fields. The constructor reads every key at
 * once, and the getters only return what it stored.
 */
package com.talrivel.android.fbreader.countrysidebookhouse.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述城市信息的类
 */
public class CityInfo {
	private String areaCode;
	private String county;
	private String countyPinyin;
	private String city;
	private String cityPinyin;
	private String province;
	private String provincePinyin;
	private String nation;
	private String nationEnglish;
	private int currentArea;
	private String quhao; // 区号
	private String youbian;
	private float altitude;
	private String c16;
	private String c17;
	private float latitude;
	private float longitude;

	/**
	 * Every key is required. A missing key, or a value that cannot be coerced (to an int for c10,
	 * to a number for c15, latitude and longitude), makes that get call throw JSONException, so no
	 * half-filled object is returned. Each name field comes from an odd key and its pinyin from
	 * the even key before it, e.g. county from c3 and countyPinyin from c2.
	 */
	public CityInfo(String cityInfo) throws JSONException {
		JSONObject json = new JSONObject(cityInfo);
		areaCode = json.getString("c1");
		county = json.getString("c3");
		countyPinyin = json.getString("c2");
		city = json.getString("c5");
		cityPinyin = json.getString("c4");
		province = json.getString("c7");
		provincePinyin = json.getString("c6");
		nation = json.getString("c9");
		nationEnglish = json.getString("c8");
		currentArea = json.getInt("c10");
		quhao = json.getString("c11");
		youbian = json.getString("c12");
		// The double is narrowed to float, which keeps only about seven significant digits;
		// latitude and longitude below are narrowed the same way.
		altitude = (float) (json.getDouble("c15"));
		c16 = json.getString("c16");
		c17 = json.getString("c17");
		latitude = (float) json.getDouble("latitude");
		longitude = (float) json.getDouble("longitude");
	}

	public String getAreaCode() {
		return areaCode;
	}

	public String getCounty() {
		return county;
	}

	public String getCountyPinyin() {
		return countyPinyin;
	}

	public String getCity() {
		return city;
	}

	public String getCityPinyin() {
		return cityPinyin;
	}

	public String getProvince() {
		return province;
	}

	public String getProvincePinyin() {
		return provincePinyin;
	}

	public String getNation() {
		return nation;
	}

	public String getNationEnglish() {
		return nationEnglish;
	}

	public int getCurrentArea() {
		return currentArea;
	}

	public String getQuhao() {
		return quhao;
	}

	public String getYoubian() {
		return youbian;
	}

	public float getAltitude() {
		return altitude;
	}

	public String getC16() {
		return c16;
	}

	public String getC17() {
		return c17;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
