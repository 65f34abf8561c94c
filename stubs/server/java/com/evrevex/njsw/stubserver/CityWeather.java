package com.evrevex.njsw.stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the city weather host CPWeatherUtil calls (apis.baidu.com/apistore/weatherservice,
 * test scope): its city-name call (cityname), answered from the app server's weather
 * (Api.weather, from stubs/server/data/weather.json) when the name is that data's city, and with
 * the host's error reply (errNum -1) for any other city.
 */
final class CityWeather {
    private CityWeather() {
    }

    /** {content type, body} for cityname=name, the body {"errNum":..,"errMsg":..,"retData":..}. */
    static Object[] byName(JsonObject weather, String name) {
        JsonObject city = weather.getAsJsonObject("cityInfo");
        JsonObject reply = new JsonObject();
        if (name == null || !(name.equals(Api.str(city, "c3")) || name.equals(Api.str(city, "c5")))) {
            reply.addProperty("errNum", -1);
            reply.addProperty("errMsg", "fail");
            reply.add("retData", new JsonObject());
            return new Object[] {"application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8)};
        }
        JsonObject now = weather.getAsJsonObject("now");
        JsonObject today = weather.getAsJsonObject("f1");
        JsonObject d = new JsonObject();
        d.addProperty("city", name);
        d.addProperty("pinyin", Api.str(city, "c2"));
        d.addProperty("citycode", Api.str(city, "c1"));
        d.addProperty("date", LocalDate.now().format(DateTimeFormatter.ofPattern("yy-MM-dd")));
        d.addProperty("time", Api.str(now, "temperature_time"));
        d.addProperty("weather", Api.str(now, "weather"));
        d.addProperty("temp", Api.str(now, "temperature"));
        d.addProperty("l_tmp", Api.str(today, "night_air_temperature"));
        d.addProperty("h_tmp", Api.str(today, "day_air_temperature"));
        d.addProperty("WD", Api.str(now, "wind_direction"));
        d.addProperty("WS", Api.str(now, "wind_power"));
        reply.addProperty("errNum", 0);
        reply.addProperty("errMsg", "success");
        reply.add("retData", d);
        return new Object[] {"application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8)};
    }
}
