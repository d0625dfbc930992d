/*
 * Holds one ad entry parsed from a server JSON object, together with a library ad entity built
 * from the same data, and carries it between components as a Parcelable. The JSON constructor
 * copies the top-level fields, then reads the image and video URLs from a nested description list,
 * and sets video when a video URL is found. valid starts true and videoLoaded starts false, and
 * only their setters change them. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.daldato.dl.ad.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdData implements Parcelable {
    private String license;
    private String logId;
    private int sId;
    private String sType;
    private int id;
    private String shortDesc;
    private String title;
    /**
     * The no-argument constructor keeps this text, and the JSON constructor falls back to the same
     * text when buttonDes is absent.
     */
    private String buttonDes = "PLAY";
    private String pkg;
    private String adUrl;
    private int openType;

    private String pPriority;

    private String bkgImg;
    private String buttonImg;
    private String iconUrl;
    private String videoUrl;
    private boolean video = false;
    private boolean videoLoaded = false;
    private boolean valid = true; // 数据是否有效

    /**
     * Built first in the JSON constructor from the same arguments and written last to the Parcel,
     * so it travels with this object. The interstitial activity wraps it to report and handle
     * clicks.
     */
    public com.duapps.ad.entity.AdData duAdData;

    public AdData() {
    }

    public int getId() {
        return id;
    }

    public String getLicense() {
        return license;
    }

    public String getLogId() {
        return logId;
    }

    public int getsId() {
        return sId;
    }

    public String getsType() {
        return sType;
    }

    /**
     * Scalar fields use the opt getters, so a missing id or openType becomes 0 and a missing
     * string becomes empty. Throws JSONException when description is absent or is not JSON text,
     * because optString then returns an empty string and new JSONObject rejects it.
     */
    public AdData(String license, String logId, int sid, String sType, JSONObject data)
            throws JSONException {
        duAdData = new com.duapps.ad.entity.AdData(license, sid, sType, logId, data);
        this.license = license;
        this.logId = logId;
        this.sId = sid;
        this.sType = sType;
        id = data.optInt("id");
        shortDesc = data.optString("shortDesc");
        title = data.optString("title");
        buttonDes = data.optString("buttonDes", "PLAY");
        pkg = data.optString("pkg");
        adUrl = data.optString("adUrl");
        openType = data.optInt("openType");

        pPriority = data.optString("p_priority");

        // The description field holds a JSON document as a string, so it is parsed a second time;
        // its own description array lists name/value pairs.
        String desciption = data.optString("description");
        JSONObject descJsonObject = new JSONObject(desciption);
        // A missing "description" array throws JSONException as well.
        JSONArray descriptionArray = descJsonObject.getJSONArray("description");
        // Each entry sets at most one of the four URLs, chosen by name, and unknown names are
        // skipped. A repeated name keeps the last value: [{name: bkg_img, value: a}, {name:
        // bkg_img, value: b}] leaves bkgImg as b.
        for (int i = 0; i < descriptionArray.length(); i++) {
            JSONObject object = descriptionArray.optJSONObject(i);
            String name = object.optString("name");
            if (TextUtils.equals(name, "bkg_img")) {
                bkgImg = object.optString("value");
            }
            if (TextUtils.equals(name, "button_img")) {
                buttonImg = object.optString("value");
            }
            if (TextUtils.equals(name, "video_url")) {
                videoUrl = object.optString("value");
            }
            if (TextUtils.equals(name, "icon_url")) {
                iconUrl = object.optString("value");
            }

        }

        // An empty or absent video_url leaves video false; setIsVideo can still change it later.
        if (!TextUtils.isEmpty(videoUrl)) {
            video = true;
        }

    }

    public int getOpenType() {
        return openType;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonDes() {
        return buttonDes;
    }

    public String getPkg() {
        return pkg;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getBkgImg() {
        return bkgImg;
    }

    public String getButtonImg() {
        return buttonImg;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getP_priority() {
        return pPriority;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setVideoLoaded(boolean videoLoaded) {
        this.videoLoaded = videoLoaded;
    }

    /**
     * Replaces the URL read from JSON; the activity and the cache manager both load whatever this
     * field holds.
     */
    public void setBkgImg(String bkgImgPath) {
        this.bkgImg = bkgImgPath;
    }

    public void setIsVideo(boolean isVideo) {
        this.video = isVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(license);
        dest.writeString(logId);
        dest.writeInt(sId);
        dest.writeString(sType);
        dest.writeInt(id);
        dest.writeString(shortDesc);
        dest.writeString(title);
        dest.writeString(buttonDes);
        dest.writeString(pkg);
        dest.writeString(adUrl);
        dest.writeInt(openType);
        dest.writeString(pPriority);
        dest.writeString(bkgImg);
        dest.writeString(buttonImg);
        dest.writeString(iconUrl);
        dest.writeString(videoUrl);
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeByte((byte) (videoLoaded ? 1 : 0));
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeParcelable(duAdData, flags);
    }

    /**
     * getParcelableExtra in the interstitial activity rebuilds the object through this creator.
     */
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

    /**
     * Reads the fields in the order writeToParcel wrote them, and any byte other than 0 counts as
     * true. duAdData uses its own class's loader so its type can be resolved.
     */
    protected AdData(Parcel in) {
        license = in.readString();
        logId = in.readString();
        sId = in.readInt();
        sType = in.readString();
        id = in.readInt();
        shortDesc = in.readString();
        title = in.readString();
        buttonDes = in.readString();
        pkg = in.readString();
        adUrl = in.readString();
        openType = in.readInt();
        pPriority = in.readString();
        bkgImg = in.readString();
        buttonImg = in.readString();
        iconUrl = in.readString();
        videoUrl = in.readString();
        video = in.readByte() != 0;
        videoLoaded = in.readByte() != 0;
        valid = in.readByte() != 0;
        duAdData = in.readParcelable(com.duapps.ad.entity.AdData.class.getClassLoader());
    }

}
