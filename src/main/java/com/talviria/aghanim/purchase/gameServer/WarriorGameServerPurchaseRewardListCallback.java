/*
 * Callback contract for a reward list: a JSON array of items on success, or an error code string.
 */
package com.talviria.aghanim.purchase.gameServer;

import com.alibaba.fastjson.JSONArray;

/**
 * 获取商品列表
 */
public interface WarriorGameServerPurchaseRewardListCallback {
    void onSuccess(JSONArray itemList);
    void onFailed(String errorCode);
}
