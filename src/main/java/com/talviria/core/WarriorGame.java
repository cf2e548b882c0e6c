/*
 * Bootstraps a game SDK from one Activity: a singleton binds the Activity, parses a
 * string-resource XML file into a key/value config map, then starts each tracking, ad, server and
 * deep-link module in a fixed order, gating some of them on config flags. getGameConfig serves
 * that map to this class and to the modules, so the map must be filled before any module reads it.
 * The host Activity forwards its lifecycle callbacks and results here, and they are fanned out to
 * the modules that need them.
 */
package com.talviria.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.talviria.OUVEvent.WarriorOUVTracker;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.bi.foregroundTime.WarriorTrackingForegroundTime;
import com.talviria.collect.WarriorMailInfoCollect;
import com.talviria.common.WarriorGameInfo;
import com.talviria.configControl.WarriorInterstitialControl;
import com.talviria.dailyEvent.WarriorDailyEventTracker;
import com.talviria.deepLink.WarriorDeepLink;
import com.talviria.fcm.WarriorFirebaseMessage;
import com.talviria.firebaseABTest.WarriorABTest;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueTracker;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorGame {
    // 静态实例
    private static WarriorGame m_Inst = null;

    // 日志标签
    private static final String TAG = "WarriorGame";

    // 是否初始化状态
    private boolean m_IsInited = false;

    // 游戏配置参数
    private Map<String, String> m_GameConfigParams;

    // 调试模式
    private boolean m_DebugMode = false;

    // 绑定的Android Activity
    private Activity m_BindAct = null;

    // 单例
    public static WarriorGame getInstance() {
        // Lazily creates the single instance on first call; every later call returns the same
        // object, so config and init state are shared across the app.
        if (m_Inst == null) {
            m_Inst = new WarriorGame();
        }

        return m_Inst;
    }

    public void init(Activity act, int configFileResourceId) {
        // A second init only logs and returns, so the Activity and config from the first call stay
        // in effect.
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }

        // Stored before loading the config because loadGameConfigParams reads the XML through this
        // Activity's resources.
        m_BindAct = act;

        // 第0步 前后台时间追踪初始化
        WarriorTrackingForegroundTime.getInstance().init(act);

        // 第一步 加载游戏配置参数
        loadGameConfigParams(configFileResourceId);

        // 第二步 初始化Warrior的统计
        WarriorAnalytics.getInstance().init(act);
        // The steps report increasing progress values 1 to 6 to recordInitState, whose body does
        // nothing, so these calls have no effect.
        recordInitState("WarriorGame", 1);
        // Runs after the config load because getGameConfig reads the map built there.
        WarriorAdjust.getInstance().parseEventParams(getGameConfig("warrior_adjust_event"));

        // 第三步 初始化游戏信息
        WarriorGameInfo.getInstance().init(act);
        recordInitState("WarriorGame", 2);

        // 第四步 初始化Ltv和ecpm
        WarriorLtvAndEcpm.getInstance().init(act);
        recordInitState("WarriorGame", 3);

        // 第五步 上报Adjust登录事件
        WarriorAdjust.getInstance().trackLoginEvent();
        recordInitState("WarriorGame", 4);

        // 第六步 初始化Firebase相关配置统计 具体包括FCM、Analytics
        if (getGameConfig("firebase_cloud_message_enable").equals("1")) {
            WarriorFirebaseMessage.getInstance().init(act);
        }
        if (getGameConfig("firebase_analytics_enable").equals("1")) {
            WarriorFirebaseAnalytics.getInstance().init(act);
        }
        recordInitState("WarriorGame", 5);

        // 第七步 初始化插页广告配置
        if (!getGameConfig("warrior_interstitial_config_key").equals("")) {
            WarriorInterstitialControl.getInstance().init(act, getGameConfig("warrior_interstitial_config_key"));
        }

        // 第八步 初始化游戏服务器
        WarriorGameServer.getInstance().init();
        recordInitState("WarriorGame", 6);

        // 第九步 初始化深度链接
        WarriorDeepLink.getInstance().init(act);

        // 初始化OUV事件
        WarriorOUVTracker.getInstance().init(act);

        // 初始化累计营收事件
        WarriorTotalRevenueTracker.getInstance().init(act, getGameConfig("warrior_adjust_event_total_revenue"));

        // 初始化AB测试
        if (getGameConfig("warrior_firebase_abtest").equals("1")) {
            WarriorABTest.getInstance().initSDK(act);
        }

        // 初始化每日事件
        WarriorDailyEventTracker.getInstance().init(act);

        Log.d(TAG, "warriorSDK version : " + WarriorGameInfo.getInstance().getVersion());

        // 记录初始化完成标志
        m_IsInited = true;
    }

    public boolean isInit() {
        return m_IsInited;
    }

    private void loadGameConfigParams(int configFileResourceId) {
        //将游戏参数解析到map中
        if (m_GameConfigParams == null) {
            // The map is built once; later calls keep the first parse.
            m_GameConfigParams = new HashMap<String, String>();
            try {
                String key = "";
                String text = "";
                boolean beResStart = false;			//是否已进入过string节点，之后不再复位
                // A bad resource id throws here; the catch below logs it and leaves the map empty,
                // so every getGameConfig then returns "".
                XmlResourceParser parser = m_BindAct.getResources().getXml(configFileResourceId);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String nodeName = "";

                    switch (eventType) {
                        //这个节点出现在解析开始标签的时候(<>)
                        case XmlPullParser.START_TAG:
                            //获取标签的名字
                            nodeName = parser.getName();
                            if (nodeName.equals("string")){
                                // The first attribute is taken as the key whatever its name, so
                                // for <string name="a">1</string> the key is "a" only while name
                                // is the first attribute.
                                key = parser.getAttributeValue(0);
                                beResStart = true;
                            }
                            break;
                        //这个节点出现在解析文本之后，和End_tag之间
                        case XmlPullParser.TEXT:
                            text = parser.getText();			//获取文本
                            // Because beResStart never resets, every text event after the first
                            // string tag is stored under the latest key, so later text replaces
                            // earlier text for that key and a key seen twice keeps its last value.
                            if (beResStart){
                                //将文本添加到map中，作为一个value，map中的key的值为name
                                m_GameConfigParams.put(key, text);
                            }
                            break;
                    }
                    eventType = parser.next();

                }

                // Debug output appears only if setDebugMode(true) was called before init, since
                // the map is parsed only once, during init.
                if (m_DebugMode) {
                    Log.e(TAG, "游戏参数 -> " + m_GameConfigParams.toString());
                }
            } catch (Exception e) {
                // Parsing stops at the first error, but entries already put stay in the map.
                Log.e(TAG, "解析游戏参数报错" + e.getMessage());
            }
        }
    }

    // 获取游戏配置参数
    public String getGameConfig(String key) {
        // Requires the config to be loaded; before init the map is null and this call throws.
        if (m_GameConfigParams.containsKey(key)) {
            return m_GameConfigParams.get(key);
        }
        Log.e(TAG, "key值不存在" + key);
        // Missing keys yield the empty string instead of null, which the equals checks in init
        // rely on.
        return "";
    }

    // 记录初始化步骤（空实现）
    public void recordInitState(String data, int state) {

    }

    // 设置DebugMode
    public void setDebugMode(boolean debug) {
        m_DebugMode = debug;
    }

    public boolean getDebugMode() {
        return m_DebugMode;
    }

    private void setAdjustId(String adjustId) {
        WarriorMailInfoCollect.getInstance().setAdjustId(adjustId);
    }

    // 获取ltv事件
    public List<String> getLtvEvent(Long ltvCrush, Double ltvRevenue, int clickNumber, String conuntryOfIp) {
        // Delegates to WarriorLtvAndEcpm, which is initialized in step four of init.
        return WarriorLtvAndEcpm.getInstance().getLtvEvent(ltvCrush, ltvRevenue, clickNumber, conuntryOfIp);
    }

    // ---------------------------------- 游戏回调 -----------------------------------

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook and VK sign-in screens answer through activity results.
        WarriorFacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        WarriorVKLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host Activity must call these forwards itself; they don't check m_IsInited.
     */
    public void onResume() {
        WarriorGameInfo.getInstance().onResume();
        WarriorTrackingForegroundTime.getInstance().onResume();
        WarriorOUVTracker.getInstance().onResume();
    }
    public void onPause() {
        WarriorGameInfo.getInstance().onPause();
        WarriorTrackingForegroundTime.getInstance().onPause();
        WarriorOUVTracker.getInstance().onPause();
    }

    /**
     * Leaves m_IsInited and the config unchanged, so the singleton keeps its state after destroy.
     */
    public void onDestroy() {
        WarriorGameInfo.getInstance().onDestroy();
        WarriorTrackingForegroundTime.getInstance().onDestroy();
        WarriorVKLogin.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
        WarriorDeepLink.getInstance().onNewIntent(intent);
    }

    public Activity GetBindActivity() {
        // null until init has run.
        return m_BindAct;
    }
}
