package com.vellalia.sdk;

/**
 * 如果调用了SDK的login方法，结果会实时反馈给这个回调方法
 */
public interface LeyoLoginCallback {

    /**
     *
     * @param token           login token
     * @param userId          game-server user id, empty on failure
     * @param uuid            game-server uuid
     * @param loginTime       login time
     * @param historyPurchase the player's total payments
     * @param points          Aghanim points balance
     * @param errorCode       failure reason, empty on success
     */
    void onLoginResult(String token, String userId, String uuid, String loginTime,String historyPurchase, long points,String errorCode);
}
