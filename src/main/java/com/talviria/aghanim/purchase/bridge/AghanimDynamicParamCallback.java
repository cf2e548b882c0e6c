/*
 * Returns the channel's dynamic parameters as JSON, or a failure message.
 */
package com.talviria.aghanim.purchase.bridge;

import com.alibaba.fastjson.JSONObject;

public interface AghanimDynamicParamCallback {
    void onSuccess(JSONObject param);
    void onFailed(String msg);
}
