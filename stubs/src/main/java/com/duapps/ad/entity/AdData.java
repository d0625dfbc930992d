/*
 * Stand-in for the ad SDK's ad entity (an outside ad service that can't be had here): keeps what
 * the click handler and the reports read.
 */
package com.duapps.ad.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AdData implements Parcelable {
    public final int id;
    public final int sid;
    public final String logId;
    public final String adUrl;

    public AdData(String license, int sid, String sType, String logId, JSONObject data) {
        this.id = data.optInt("id");
        this.sid = sid;
        this.logId = logId;
        this.adUrl = data.optString("adUrl");
    }

    private AdData(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        logId = in.readString();
        adUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sid);
        dest.writeString(logId);
        dest.writeString(adUrl);
    }

    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            return new AdData(in);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
