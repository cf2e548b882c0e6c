/*
 * Receives the notice list as a JSON array, or an error code.
 */
package com.talviria.gameServer.notice;

import com.alibaba.fastjson.JSONArray;

public interface WarriorGameNewNoticeCallback {
    void onSuccess(JSONArray data);

    void onFailed(String errorCode);
}
