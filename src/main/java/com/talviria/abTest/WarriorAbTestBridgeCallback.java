/*
 * Invoked on both success and failure; config is null on failure.
 */
package com.talviria.abTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface WarriorAbTestBridgeCallback {
    /**
     * The first experiment's fields (none when the request had no type) and the config, as one
     * object.
     */
    void onSuccess(JSONObject data);

    default void onSuccess(List<WarriorABTestBridgeRequestInfo> infos, String config) {
        JSONObject data = infos.isEmpty() ? new JSONObject() : (JSONObject) JSON.toJSON(infos.get(0));
        data.put("config", config);
        onSuccess(data);
    }
}
