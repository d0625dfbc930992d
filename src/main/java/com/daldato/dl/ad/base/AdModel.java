package com.daldato.dl.ad.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer for one pid: every entry of "list" as an AdData with the pid as its sid.
 */
public class AdModel {
    private List<AdData> adList = new ArrayList<AdData>();

    /**
     * Throws JSONException when "list" is absent or an item is not an object. A missing license,
     * logId or sType becomes an empty string.
     */
    public AdModel(int pid, JSONObject data) throws JSONException {
        String license = data.optString("license");
        String logId = data.optString("logId");
        String sType = data.optString("sType");
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            adList.add(new AdData(license, logId, pid, sType, list.getJSONObject(i)));
        }
    }

    public List<AdData> getAdList() {
        return adList;
    }
}
