/*
 * A news item made of six strings that can travel in an Intent or Bundle through Parcelable;
 * writeToParcel and the Parcel constructor move the fields in one fixed order.
 */
package com.evrevex.njsw.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条新闻，列表页通过 Intent 传给新闻详情页
 */
public class NewsInfo implements Parcelable {
    private String title;
    private String pic;
    private String content;
    private String desc;
    private String time;
    private String type;

    /**
     * Leaves every field null; values are filled in afterwards through the setters.
     */
    public NewsInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, from title to type; reordering either side
     * shifts every field.
     */
    protected NewsInfo(Parcel in) {
        title = in.readString();
        pic = in.readString();
        content = in.readString();
        desc = in.readString();
        time = in.readString();
        type = in.readString();
    }

    /**
     * The platform looks up this public static CREATOR field by name to rebuild instances from a
     * Parcel.
     */
    public static final Creator<NewsInfo> CREATOR = new Creator<NewsInfo>() {
        @Override
        public NewsInfo createFromParcel(Parcel in) {
            return new NewsInfo(in);
        }

        @Override
        public NewsInfo[] newArray(int size) {
            return new NewsInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives it back as null, so unset fields survive
        // the round trip.
        dest.writeString(title);
        dest.writeString(pic);
        dest.writeString(content);
        dest.writeString(desc);
        dest.writeString(time);
        dest.writeString(type);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
