/*
 * Invoked on both success and failure; config is null on failure.
 */
package com.talviria.abTest;

import java.util.List;

public interface WarriorAbTestBridgeCallback {
    void onSuccess(List<WarriorABTestBridgeRequestInfo> infos, String config);
}
