/*
 * Copies one gift pack's fields out of a backend JSON object, taking the pack id from its "code"
 * key.
 */
package com.talviria.refinedOperation.giftPack;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * One gift pack offered to the player; Gson sends its fields to Unity under these names.
 */
public class WarriorCampaignGiftPackData {
    public String giftPackId;
    public String productId;
    public String title;
    public double price;
    public int limit;
    public long startTime;
    public long endTime;
    public JSONArray rewards;

    public WarriorCampaignGiftPackData(JSONObject jsonObject) {
        this.giftPackId = jsonObject.getString("code");
        this.productId = jsonObject.getString("productId");
        this.title = jsonObject.getString("title");
        // Missing numeric keys read as 0 through fastjson's get...Value calls, while missing
        // strings and rewards stay null.
        this.price = jsonObject.getDoubleValue("price");
        this.limit = jsonObject.getIntValue("limit");
        this.startTime = jsonObject.getLongValue("startTime");
        this.endTime = jsonObject.getLongValue("endTime");
        this.rewards = jsonObject.getJSONArray("rewards");
    }
}
