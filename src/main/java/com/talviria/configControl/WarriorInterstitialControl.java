/*
 * Decides whether an interstitial ad may show at a placement, using rule entries keyed "1001" to
 * "1008" plus one entry per placement. init must run first. It loads a bundled JSON asset
 * synchronously, then starts a background chain that asks a lookup endpoint for a config URL,
 * fetches that URL and replaces the rule map. isCanShowInterstitial runs the checks in a fixed
 * order against the rule map and the last-show times. When all pass, it records the current second
 * for the shared key and the placement.
 */
package com.talviria.configControl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorInterstitialControl {
    /**
     * Created on the first getInstance call and reused afterward.
     */
    private static WarriorInterstitialControl m_Inst = null;
    private final static String TAG = "WarriorInterstitialCtrl";

    public static WarriorInterstitialControl getInstance()
    {
        if(null == m_Inst)
            m_Inst = new WarriorInterstitialControl();
        return m_Inst;
    }

    /**
     * Context kept from init and used only to open the assets.
     */
    private Context m_BindContext;


    /**
     * Last show time per key, in seconds since the epoch. "1001" holds the most recent show at any
     * placement, and each placement key holds its own.
     */
    private Map<String, Long> m_InterstitialShowTime;
    /**
     * Rule entries by ID or placement, each a map with fields such as "switch", "cd" and "value".
     * The whole map is replaced when a config is parsed, including from a background thread.
     */
    private Map<String, Map<String, Object>>  m_InterstitialConfig;

    /**
     * Lookup endpoint built from the game code in init. Its response names the URL of the config
     * to fetch.
     */
    private String m_ConfigLookupUrl;


    /**
     * Set before any loading, so a second init returns at once even if the first call's asset read
     * or network fetch failed.
     */
    private boolean m_IsInited = false;
    public void init( Context context, String gameCode )
    {
        if(m_IsInited)
            return;
        m_IsInited = true;
        m_BindContext = context;

        m_ConfigLookupUrl = "https://config.example/ServerLink/server/getUrl4codeAndType?code=" + gameCode + "&type=all";

        // 初始化本地配置
        readDefaultConfig();

        // 请求服务器上的广告配置
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network calls run off the calling thread. Until they finish, the checks use the
                // asset config.
                requestConfigUrl();
            }
        }).start();
    }


    /**
     * 读取默认配置
     */
    private void readDefaultConfig() {
        // Both maps start empty, so if the asset is missing or unparseable every rule lookup
        // misses and each check passes.
        m_InterstitialShowTime = new HashMap<>();
        m_InterstitialConfig = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // 获取assets文件夹下的文件
            AssetManager assetManager = m_BindContext.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open("interstitial_config.json")));
            String line;
            // Lines are joined without newlines. JSON stays valid because raw line breaks can only
            // sit between tokens.
            while ((line = bf.readLine()) != null) {
                // 读取文件内容放到stringBuilder中
                stringBuilder.append(line);
            }
            // 转成字符串
            String defaultConfig = stringBuilder.toString();
            parseConfigWithString( defaultConfig );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage().toString());
        }
    }

    /**
     * 解析配置数据
     * @param jsonStr
     */
    private void parseConfigWithString( String jsonStr )
    {
        // The map is assigned only if the whole text parses. If parsing throws, the previous rule
        // map stays in use and the raw text is logged.
        try
        {
            // 再解析端
            m_InterstitialConfig = JSON.parseObject(jsonStr, Map.class);
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"interstitial Config -> " + m_InterstitialConfig.toString() );
            }
        }
        catch ( Exception ex )
        {
            Log.e(TAG, "无法解析json数据(" + ex.getMessage() + ") -> " + jsonStr);
        }
    }

    /**
     * 请求信息
     */
    private void requestConfigUrl()
    {
        HttpsURLConnection httpUrlConn = null;

        try {
            //创建一个URL对象
            URL url = new URL(m_ConfigLookupUrl);
            httpUrlConn = (HttpsURLConnection) url.openConnection();//此处需要捕获异常，要么就在throws那加上
            httpUrlConn.setRequestMethod("GET");
            httpUrlConn.setRequestProperty("accept", "*/*");
            httpUrlConn.setRequestProperty("connection", "Keep-Alive");
            httpUrlConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpUrlConn.setConnectTimeout(10000);
            httpUrlConn.setReadTimeout(10000);
            httpUrlConn.connect();

            // Only an HTTP 200 body is read. It must be a JSON object whose "code" is 200 and
            // whose "data" string is the config URL.
            if (httpUrlConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream in = httpUrlConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer strBuf = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuf.append(line);
                }

                JSONObject result = JSON.parseObject(strBuf.toString());
                // The cast needs "code" to come back as an Integer. A missing or differently typed
                // code throws inside the try, which only logs.
                if ((int) result.get("code") == 200) {
                    // The second fetch runs on its own new thread, so this method returns as soon
                    // as the URL is known.
                    final String configUrl = (String) result.get("data");

                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "config url -> " + configUrl);
                    }

                    // 开子线程 获取新的数据
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestServerConfig( configUrl );
                        }
                    }).start();

                } else {
                    Log.d(TAG, "访问url报错 -> " + strBuf.toString() );
                }

            } else {
                Log.d(TAG, "访问url报错 : " + httpUrlConn.getResponseCode());
            }

        } catch (Exception e) {
            // Any failure is logged and leaves the current rule map untouched. This includes
            // hitting the 10-second connect or read limit.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 获取具体的服务器配置
     */
    private void requestServerConfig( String urlString )
    {
        HttpsURLConnection httpUrlConn = null;
        try {
            //创建一个URL对象
            URL url = new URL( urlString );
            httpUrlConn = (HttpsURLConnection) url.openConnection();//此处需要捕获异常，要么就在throws那加上
            httpUrlConn.setRequestMethod("GET");
            httpUrlConn.setRequestProperty("accept", "*/*");
            httpUrlConn.setRequestProperty("connection", "Keep-Alive");
            httpUrlConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpUrlConn.setConnectTimeout(10000);
            httpUrlConn.setReadTimeout(10000);
            httpUrlConn.connect();

            // A successful body goes to parseConfigWithString, which swaps in the new rule map. A
            // non-200 response only logs the code.
            if (httpUrlConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream in = httpUrlConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer strBuf = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuf.append(line);
                }

                // 再解析端
                parseConfigWithString(strBuf.toString());

            } else {
                Log.d(TAG, "访问url报错 : " + httpUrlConn.getResponseCode());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * 检查是否达到公共的次数限制
     * @return
     */
    private boolean checkCommonCD()
    {
        //1001:	公共	公共广告 case  大于N秒 可用
        if(m_InterstitialConfig.containsKey("1001")) {
            // Shared cooldown across placements. With switch 1 and a recorded show, the call is
            // blocked while the seconds since that show are at most cd. With cd 60 and the last
            // show at second 1000, second 1060 is blocked and 1061 passes. No record, or a switch
            // other than 1, passes.
            Map<String, Object> data = m_InterstitialConfig.get("1001");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                if (m_InterstitialShowTime.containsKey("1001")) {
                    long showTime = m_InterstitialShowTime.get("1001");
                    int cd = Integer.parseInt(String.valueOf(data.get("cd")));

                    long currentDura = System.currentTimeMillis() / 1000;
                    if( (currentDura - showTime) <= cd )
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * 当前登录时长 检查
     * @return
     */
    private boolean checkLoginDuration(){
        //1002:	当前登录时长	全部广告 case  不大于N秒 不可用
        if(m_InterstitialConfig.containsKey("1002")) {
            // Blocks while getLaunchDurationTime() is at most value. The two are compared as raw
            // numbers, with no unit conversion here. A switch other than 1, or no entry, passes.
            Map<String, Object> data = m_InterstitialConfig.get("1002");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                long loginDura = WarriorGameInfo.getInstance().getLaunchDurationTime();
                int value = Integer.parseInt(String.valueOf(data.get("value")));
                if( loginDura <= value )
                    return false;
            }
        }
        return true;
    }



    /**
     * 累计游戏时长检查
     * @return
     */
    private boolean checkLifetimeDuration()
    {
        //1003:	累计游戏时长	全部广告 case  不大于N秒 不可用
        if(m_InterstitialConfig.containsKey("1003")) {
            // Same rule for lifetime play seconds. Value 300 blocks until more than 300 seconds
            // have accumulated.
            Map<String, Object> data = m_InterstitialConfig.get("1003");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                long lifeTimeDura = WarriorGameInfo.getInstance().getLifetimeDurationWithSec();
                int value = Integer.parseInt(String.valueOf(data.get("value")));
                if( lifeTimeDura <= value )
                    return false;
            }
        }
        return true;
    }


    /**
     * 日内累计付费检查
     * @return
     */
    private boolean checkDailyPurchase( double amount ){
        //1004:	日内累计付费U数	全部广告 case  大于N U 不可用
        if(m_InterstitialConfig.containsKey("1004")) {
            // Blocks once the day's purchase amount reaches value, and the limit is inclusive.
            // Value 5 blocks an amount of 5.0.
            Map<String, Object> data = m_InterstitialConfig.get("1004");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                double value = Double.parseDouble(String.valueOf(data.get("value")));
                if( amount >= value )
                    return false;
            }
        }
        return true;
    }

    /**
     * 累计付费检查
     * @return
     */
    private boolean checkLifetimePurchase( double amount ) {
        //1005:	累计付费U数	全部广告 case  大于N U 不可用
        if(m_InterstitialConfig.containsKey("1005")) {
            // Same inclusive threshold as the daily check, applied to the lifetime amount.
            Map<String, Object> data = m_InterstitialConfig.get("1005");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                double value = Double.parseDouble(String.valueOf(data.get("value")));
                if( amount >= value )
                    return false;
            }
        }
        return true;
    }

    /**
     * 日内累计视频数
     * @return
     */
    private boolean checkDailyVideo( int num ){
        //1006:	日内累计视频数	全部广告 case  大于N次 不可用
        if(m_InterstitialConfig.containsKey("1006")) {
            // Blocks once num reaches value. With value 3, counts 0 to 2 pass and 3 blocks.
            Map<String, Object> data = m_InterstitialConfig.get("1006");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                int value = Integer.parseInt(String.valueOf(data.get("value")));
                if( num >= value )
                    return false;
            }
        }
        return true;
    }

    /**
     * 累计视频数
     * @return
     */
    private boolean checkLifetimeVideo( int num ){
        //1007:	累计视频数	全部广告 case  大于N次 不可用
        if(m_InterstitialConfig.containsKey("1007")) {
            // Same inclusive count threshold, applied to lifetime videos.
            Map<String, Object> data = m_InterstitialConfig.get("1007");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                int value = Integer.parseInt(String.valueOf(data.get("value")));
                if( num >= value )
                    return false;
            }
        }
        return true;
    }

    /**
     * 日内累计播放插屏数
     * @return
     */
    private boolean checkDailyInterstitial( int num ){
        //1008:	日内累计播放插屏数	全部广告 case  大于N次 不可用
        if(m_InterstitialConfig.containsKey("1008")) {
            // Same inclusive count threshold, applied to interstitials shown today.
            Map<String, Object> data = m_InterstitialConfig.get("1008");
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                int value = Integer.parseInt(String.valueOf(data.get("value")));
                if( num >= value )
                    return false;
            }
        }
        return true;
    }

    /**
     * 按个广告次数
     * @return
     */
    private boolean checkInterstitialCD( String pos )
    {
        //其他广告 case  大于N秒 可用，开关关闭则不可用
        if(m_InterstitialConfig.containsKey(pos)) {
            // Unlike the numbered rules, a configured placement whose switch is not 1 blocks, so
            // only switch 1 can pass. A placement with no entry always passes.
            Map<String, Object> data = m_InterstitialConfig.get(pos);
            int switchVar = Integer.parseInt(String.valueOf(data.get("switch")));
            if(1 == switchVar) {
                // The first show at a placement passes. After that it needs strictly more than cd
                // seconds since the last one, so cd 30 blocks at exactly 30 and passes at 31.
                if (!m_InterstitialShowTime.containsKey(pos))
                    return true;
                long showTime = m_InterstitialShowTime.get(pos);
                int cd = Integer.parseInt(String.valueOf(data.get("cd")));

                long currentDura = System.currentTimeMillis() / 1000;
                if( (currentDura - showTime) > cd )
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 判断是否能够展示插屏广告
     * @return
     */
    public boolean isCanShowInterstitial( String pos, Map<String, Object> gameData ){

        // Calls before init are refused, so the maps are never read while still null.
        if(!m_IsInited)
        {
            Log.e(TAG,"未初始化");
            return false;
        }


        //1003:	累计游戏时长	全部广告 case  不大于N秒 不可用
        if(!checkLifetimeDuration())
            return false;

        //1002:	当前登录时长	全部广告 case  不大于N秒 不可用
        if(!checkLoginDuration())
            return false;

        //1004:	日内累计付费U数	全部广告 case  大于N U 不可用
        if(gameData.containsKey("daily_purchase")) {
            // Each gameData key is optional, and a missing key skips its check. A present value
            // must parse as a number, or the exception leaves this method.
            double daily_purchase = Double.parseDouble(String.valueOf(gameData.get("daily_purchase")));
            if (!checkDailyPurchase(daily_purchase))
                return false;
        }

        //1005:	累计付费U数	全部广告 case  大于N U 不可用
        if(gameData.containsKey("lifetime_purchase"))
        {
            double lifetime_purchase = Double.parseDouble(String.valueOf(gameData.get("lifetime_purchase")));
            if (!checkLifetimePurchase(lifetime_purchase))
                return false;
        }

        //1006:	日内累计视频数	全部广告 case  大于N次 不可用
        if(gameData.containsKey("daily_video"))
        {
            // Count values must be whole numbers such as "3", since Integer.parseInt rejects
            // "3.0".
            int daily_video = Integer.parseInt(String.valueOf(gameData.get("daily_video")));
            if (!checkDailyVideo(daily_video))
                return false;
        }

        //1007:	累计视频数	全部广告 case  大于N次 不可用
        if(gameData.containsKey("lifetime_video") ) {
            int lifetime_video = Integer.parseInt(String.valueOf(gameData.get("lifetime_video")));
            if (!checkLifetimeVideo(lifetime_video))
                return false;
        }

        //1008:	日内累计播放插屏数	全部广告 case  大于N次 不可用
        if(gameData.containsKey("daily_interstitial") )
        {
            int daily_interstitial = Integer.parseInt(String.valueOf(gameData.get("daily_interstitial")));
            if (!checkDailyInterstitial(daily_interstitial))
                return false;
        }

        //1001:	公共	公共广告 case  大于N秒 可用
        if(!checkCommonCD())
            return false;


        //其他广告 case  大于N秒 可用
        if(!checkInterstitialCD(pos))
            return false;

        // Reached only when every check passes. The limit checks run before the cooldowns, and any
        // false returns before this point, so a refusal changes no state. Both cooldowns restart
        // at this second, so a true result counts as a show even if nothing is then displayed.
        m_InterstitialShowTime.put("1001", System.currentTimeMillis()/1000);
        m_InterstitialShowTime.put(pos, System.currentTimeMillis()/1000);
        return true;
    }
}
