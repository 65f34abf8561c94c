package com.talrivel.android.fbreader.countrysidebookhouse;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Today's date in the solar and the Chinese lunar calendar (through ICU's ChineseCalendar).
 */
public class MyCalendar {
	private static final String[] GAN = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
	private static final String[] ZHI = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	private static final String[] ANIMALS = { "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪" };
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAY_UNITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	public int solarYear;
	public int solarMonth;
	public int solarDay;

	private final ChineseCalendar lunar;

	public MyCalendar() {
		this(new Date());
	}

	public MyCalendar(Date date) {
		Calendar solar = Calendar.getInstance();
		solar.setTime(date);
		solarYear = solar.get(Calendar.YEAR);
		solarMonth = solar.get(Calendar.MONTH) + 1;
		solarDay = solar.get(Calendar.DAY_OF_MONTH);
		lunar = new ChineseCalendar(date);
	}

	/** The lunar year as a Gregorian number (the year its first month starts in), e.g. 2024 for 甲辰. */
	public int getNumberYear() {
		int month = lunar.get(ChineseCalendar.MONTH);
		// the lunar year starts in the Gregorian year of its first day, at most two months late
		return solarMonth <= 2 && month >= 10 ? solarYear - 1 : solarYear;
	}

	/** e.g. 甲辰(龙)年 */
	public String getLunarYear() {
		int year = getNumberYear();
		int cycle = ((year - 4) % 60 + 60) % 60;
		return GAN[cycle % 10] + ZHI[cycle % 12] + "(" + ANIMALS[cycle % 12] + ")年";
	}

	/** e.g. 正月, 闰四月 */
	public String getLunarMonth() {
		String month = MONTHS[lunar.get(ChineseCalendar.MONTH)] + "月";
		return lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" + month : month;
	}

	/** Days in the current lunar month, 29 or 30. */
	public int getDays() {
		return lunar.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
	}

	/** e.g. 初五, 十五, 廿三, 三十 */
	public String getLunarDay() {
		int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		switch (day) {
			case 10:
				return "初十";
			case 20:
				return "二十";
			case 30:
				return "三十";
			default:
				String[] tens = { "初", "十", "廿", "卅" };
				return tens[day / 10] + DAY_UNITS[day % 10 - 1];
		}
	}
}
