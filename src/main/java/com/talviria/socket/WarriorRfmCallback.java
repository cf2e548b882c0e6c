package com.talviria.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the studio backend's {"code": 200, "data": ...} reply: onData gets the whole reply; onError gets
 * the body's code, the HTTP status, or "-1" when the request failed.
 */
public abstract class WarriorRfmCallback implements WarriorHttpCallback {
    public abstract void onData(JSONObject reply);

    public abstract void onError(String code);

    @Override
    public void onSuccess(String data) {
        JSONObject reply;
        try {
            reply = JSON.parseObject(data);
        } catch (Exception e) {
            onError("-1");
            return;
        }
        if (reply == null || reply.getIntValue("code") != 200) {
            onError(reply == null ? "-1" : String.valueOf(reply.getIntValue("code")));
            return;
        }
        onData(reply);
    }

    @Override
    public void onFailed(int code, String data) {
        onError(String.valueOf(code));
    }

    @Override
    public void onThrow(String data) {
        onError("-1");
    }
}
