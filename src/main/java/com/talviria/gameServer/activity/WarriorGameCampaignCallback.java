/*
 * The result of a campaign list request: the campaigns, or an error code.
 */
package com.talviria.gameServer.activity;

import java.util.List;

public interface WarriorGameCampaignCallback {
    void onSuccess(List<WarriorCampaignData> result);

    void onFailed(String code);
}
