/*
 * Receives the parsed gift packs, or an error code with message.
 */
package com.talviria.refinedOperation.giftPack;

import java.util.List;

public interface WarriorCampaignGiftPackCallback {
    void onSuccess(List<WarriorCampaignGiftPackData> result);

    void onFailed(int code, String msg);
}
