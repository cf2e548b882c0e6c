package com.vellalia.sdk;

/**
 * Build-wide keys and switches of the SDK layer.
 */
public class Contants {
    // Release build; true switches to the MAX test ad unit, the payment sandbox and debug logs.
    public static boolean isDebug = false;

    // Adjust app token.
    public static final String WARRIOR_ADJUST_ATTRIBUTE_TOKEN = "q8w2fk7c1zrx";

    // Preference key of the game-server user id; WarriorLoginBridge saves it at each login.
    public static final String WARRIOR_LOGIN_USER_ID = "warrior_server_user_id";

    // AppLovin MAX.
    public static final String APPLOVIN_SDK_KEY = "PtYgjmUhBel31iEl2hpChYgCfrL1spNxnyVmihA_2O76UMFxFkM_R5Kjp1vRt-1fjORS_6ilI8ihN5KXSc7Tvo";
    public static final String APPLOVIN_REWARD_ID = "a3f1c2d4e5b60718";
    public static final String APPLOVIN_TEST_REWARD_ID = "7c9e0b2a4d6f8135";

    // ironSource Ad Quality.
    public static final String WARRIOR_IRONSOURCE_AD_QUALITY_APP_KEY = "1f9a6c2d5";
}
