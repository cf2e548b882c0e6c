package com.vellalia.sdk;

/**
 * 如果调用了SDK的login方法，结果会实时反馈给这个回调方法
 */
public interface LeyoLoginCallback {

    /**
     *
     * @param uid       SDK生成的用户ID(每个游戏APP唯一)
     * @param token     SDK生成的版号（跟每个账号一一对应）
     * @param nickname  用户昵称
     * @param avatar    用户头像
     * @param senData   接入商游戏传入的值，一般用来透传跟游戏业务相关的信息
     */
    void onLoginResult(String uid, String token, String nickname, String avatar,String senData, long sdkVersion,String networkType);
}
