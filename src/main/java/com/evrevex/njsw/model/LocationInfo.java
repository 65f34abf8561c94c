/*
 * Holds one location result as four strings: latitude, longitude, the provider that produced it
 * and a city name.
 */
package com.evrevex.njsw.model;

/**
 * 定位结果
 */
public class LocationInfo {
    /**
     * The coordinates are text, so a caller that needs numbers must parse them and handle null.
     */
    private String latitude;
    private String longitude;
    private String provider;
    private String city;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
