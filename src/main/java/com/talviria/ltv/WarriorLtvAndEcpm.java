/*
 * Holds ad revenue tables: a default eCPM per country, LTV event thresholds for video and
 * fullscreen ads, per-event count limits and revenue values. It answers eCPM and LTV event queries
 * from them. init fills the tables on the calling thread from the bundled ecpm_config.json asset,
 * then starts a thread that asks a lookup endpoint for a config URL. On success, a second thread
 * downloads that config and merges it into the same tables. Success and each failure branch end in
 * requestEndLogic, which stores the downloaded body (or null) and runs queued callbacks; callbacks
 * added after that run at once. Queries read whatever the tables hold at the time, so their
 * results can change once the download lands.
 */
package com.talviria.ltv;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class WarriorLtvAndEcpm {
    private static final String TAG = "WarriorAdEcpm";

    private static WarriorLtvAndEcpm m_Inst;

    /**
     * Lookup endpoint; init appends the query string to it once.
     */
    private String                  m_OverseaConfigUrl;

    private boolean                 m_IsInited;
    /**
     * Set when the fetch ends, on success or failure; after that, addRequestCallback runs new
     * callbacks at once instead of queuing them.
     */
    private boolean                 m_RequestEnd;
    private Context                 m_Context;
    /**
     * Callbacks queued before the fetch ends, guarded by the instance lock that addRequestCallback
     * and requestEndLogic share.
     */
    private List<WarriorLtvAndEcpmRequestEndCallback> m_requestCallback;

    private Map<String, Double>                 m_EcpmConfig;   // 默认的ecpm
    private Map<String, Map<String, Object>>    m_LtvConfig;    // 视频广告ltv
    private Map<String, Map<String, Object>>    m_LtvFullscreenConfig;    // 全屏广告ltv
    /**
     * Count limits keyed by the same event names as m_LtvConfig; getLtvEvent compares them with
     * ecpm_num.
     */
    private Map<String, Integer>                m_LtvNumConfig;
    /**
     * Count limits for the m_LtvFullscreenConfig events, used by getFullscreenLtvEvent.
     */
    private Map<String, Integer>                m_LtvFullscreenNumConfig;
    /**
     * Per-key maps of decimal values from totalRevenueCfg, only handed out through
     * getRevenueConfig.
     */
    private Map<String, Map<String, Object>>    m_RevenueConfig;

    /**
     * Empty until the fetch ends, then the raw downloaded body, or null if any step failed.
     */
    private String                              m_EcpmStr;

    public WarriorLtvAndEcpm() {
        m_OverseaConfigUrl = "https://config.example/ServerLink/server/getUrl4codeAndType";

        m_IsInited = false;
        m_RequestEnd = false;
    }

    public static WarriorLtvAndEcpm getInstance()
    {
        if (null == m_Inst) {
            m_Inst = new WarriorLtvAndEcpm();
        }
        return m_Inst;
    }

    /**
     * Runs at most once, since the flag is set before any work. The asset is parsed before the
     * fetch starts, so defaults are in place when init returns, and downloaded values later
     * overwrite matching keys.
     */
    public void init(Context context)
    {
        if (m_IsInited) {
            return;
        }
        m_IsInited = true;

        m_Context = context;
        m_EcpmConfig = new HashMap<>();
        m_LtvConfig = new ConcurrentHashMap<>();
        m_LtvFullscreenConfig = new ConcurrentHashMap<>();
        m_LtvFullscreenNumConfig = new ConcurrentHashMap<>();
        m_LtvNumConfig = new ConcurrentHashMap<>();
        m_RevenueConfig = new ConcurrentHashMap<>();

        m_EcpmStr = "";
        m_requestCallback = new ArrayList<>();

        // The guard above keeps this suffix from being added twice; the whitelist code from game
        // config goes into the code parameter.
        m_OverseaConfigUrl += "?code=" +
                WarriorGame.getInstance().getGameConfig("bi_ecpm_whitelist_code") + "&type=all";

        // 读取本地的以及网络的ecpm参数, 加入到缓存列表
        readDefaultEcpmConfig();

        // Network work runs off the calling thread, and its result arrives later through
        // requestEndLogic.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestConfigUrl();
            }
        }).start();
    }

    /**
     * Returns the live map, not a copy, so callers see later merges; null before init.
     */
    public Map<String, Map<String, Object>> getLtvConfig()
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_LtvConfig;
    }

    public Map<String, Map<String, Object>> getLtvFullscreenConfig()
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_LtvFullscreenConfig;
    }

    public Map<String, Integer> getLtvNumConfig()
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_LtvNumConfig;
    }

    public Map<String, Integer> getLtvFullscreenNumConfig()
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_LtvFullscreenNumConfig;
    }

    public Map<String, Map<String, Object>> getRevenueConfig()
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_RevenueConfig;
    }

    public boolean isRequestEnd()
    {   return m_RequestEnd;    }

    /**
     * Empty until the fetch ends, then the downloaded body, or null if a fetch step failed; also
     * null before init.
     */
    public String getEcpmStr() {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return null;
        }
        return m_EcpmStr;
    }

    /**
     * Synchronized with requestEndLogic, so a callback is either queued before the end and run
     * there, or run here at once on the caller's thread. It can't be missed between the two.
     */
    public synchronized void addRequestCallback(WarriorLtvAndEcpmRequestEndCallback callback)
    {
        if (m_RequestEnd) {
            callback.execute(m_EcpmStr);
            return;
        }
        m_requestCallback.add(callback);
    }

    // 解析传进来的config的json数据, 生成对应的config参数
    private void parseConfigWithString(String value)
    {
        // Every section is optional and merges by put, so keys from an earlier parse stay unless
        // overwritten. Any exception, such as a non-integer count or time, ends the parse in the
        // catch, and entries already stored stay.
        try {
            JSONObject object = JSON.parseObject(value);

            // 1. ecpm
            if (object.containsKey("ecpmByCountryAndroidValue")) {
                JSONObject ecpm_json = object.getJSONObject("ecpmByCountryAndroidValue");
                Iterator<Map.Entry<String, Object>> entries = ecpm_json.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    String tmp = entry.getValue().toString();
                    // Accepts only 0 or a number written with a decimal point, optionally
                    // negative: 1.5, -0.25, 3., .0 and 0 pass. An integer such as 2, or a value in
                    // exponent form, fails, and the entry is skipped rather than stored.
                    String rex = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                    Pattern p = Pattern.compile(rex);
                    Matcher m = p.matcher(tmp);
                    if (!m.find()) {
                        continue;
                    }
                    m_EcpmConfig.put(entry.getKey(), Double.parseDouble(tmp));
                }
            }
            // 2. ltv.ltvEventCfg
            if (object.containsKey("ltvEventCfg")) {
                JSONObject item_json_array = object.getJSONObject("ltvEventCfg");
                Iterator<Map.Entry<String, Object>> entries = item_json_array.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();

                    Map<String, Object> item_map = new HashMap<>();
                    JSONObject item_json = item_json_array.getJSONObject(entry.getKey());
                    Iterator<Map.Entry<String, Object>> entries2 = item_json.entrySet().iterator();
                    while (entries2.hasNext()) {
                        Map.Entry<String, Object> entry2 = entries2.next();
                        String tmp = entry2.getValue().toString();
                        // time must be a whole number and is stored as Long; getLtvEvent reads it
                        // as hours.
                        if (entry2.getKey().equals("time")) {
                            item_map.put(entry2.getKey(), Long.parseLong(tmp));
                            continue;
                        }

                        String rex = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                        Pattern p = Pattern.compile(rex);
                        Matcher m = p.matcher(tmp);
                        if (!m.find()) {
                            continue;
                        }

                        item_map.put(entry2.getKey(), Double.parseDouble(tmp));
                    }
                    // Replaces any earlier map for this event whole, so all of an event's values
                    // come from one source.
                    m_LtvConfig.put(entry.getKey(), item_map);
                }
            }
            // 3. ltv.ltvNumEventCfg
            if (object.containsKey("ltvNumEventCfg")) {
                JSONObject ltv_config = object.getJSONObject("ltvNumEventCfg");
                Iterator<Map.Entry<String, Object>> entries = ltv_config.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    String tmp = entry.getValue().toString();
                    // Keys are the event names from ltvEventCfg, and getLtvEvent looks up each
                    // limit by that name.
                    m_LtvNumConfig.put(entry.getKey(), Integer.parseInt(tmp));
                }
            }
            // 4. ltv.newLtvEventCfg
            if (object.containsKey("newLtvEventCfg")) {
                // Same layout and rules as ltvEventCfg, stored for fullscreen ads.
                JSONObject item_json_array = object.getJSONObject("newLtvEventCfg");
                Iterator<Map.Entry<String, Object>> entries = item_json_array.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();

                    Map<String, Object> item_map = new HashMap<>();
                    JSONObject item_json = item_json_array.getJSONObject(entry.getKey());
                    Iterator<Map.Entry<String, Object>> entries2 = item_json.entrySet().iterator();
                    while (entries2.hasNext()) {
                        Map.Entry<String, Object> entry2 = entries2.next();
                        String tmp = entry2.getValue().toString();
                        if (entry2.getKey().equals("time")) {
                            item_map.put(entry2.getKey(), Long.parseLong(tmp));
                            continue;
                        }

                        String rex = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                        Pattern p = Pattern.compile(rex);
                        Matcher m = p.matcher(tmp);
                        if (!m.find()) {
                            continue;
                        }
                        item_map.put(entry2.getKey(), Double.parseDouble(tmp));
                    }
                    m_LtvFullscreenConfig.put(entry.getKey(), item_map);
                }
            }
            // 5. ltv.newLtvEventNumCfg
            if (object.containsKey("newLtvEventNumCfg")) {
                JSONObject ltv_config = object.getJSONObject("newLtvEventNumCfg");
                Iterator<Map.Entry<String, Object>> entries = ltv_config.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    String tmp = entry.getValue().toString();
                    m_LtvFullscreenNumConfig.put(entry.getKey(), Integer.parseInt(tmp));
                }
            }
            // 6. revenue
            if (object.containsKey("totalRevenueCfg")) {
                JSONObject item_json_array = object.getJSONObject("totalRevenueCfg");
                Iterator<Map.Entry<String, Object>> entries = item_json_array.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();

                    Map<String, Object> item_map = new HashMap<>();
                    JSONObject item_json = item_json_array.getJSONObject(entry.getKey());
                    Iterator<Map.Entry<String, Object>> entries2 = item_json.entrySet().iterator();
                    while (entries2.hasNext()) {
                        Map.Entry<String, Object> entry2 = entries2.next();
                        // Unlike the LTV sections, there is no time key here: every value must
                        // pass the decimal pattern.
                        String tmp = entry2.getValue().toString();

                        String rex = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                        Pattern p = Pattern.compile(rex);
                        Matcher m = p.matcher(tmp);
                        if (!m.find()) {
                            continue;
                        }

                        item_map.put(entry2.getKey(), Double.parseDouble(tmp));
                    }
                    m_RevenueConfig.put(entry.getKey(), item_map);
                }
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "ecpm -> " + m_EcpmConfig.toString());
                Log.e(TAG, "ltv -> " + m_LtvConfig.toString());
                Log.e(TAG, "newLtvEventCfg -> " + m_LtvFullscreenConfig.toString());
                Log.e(TAG, "newLtvEventNumCfg -> " + m_LtvFullscreenNumConfig.toString());
                Log.e(TAG, "totalRevenueCfg -> " + m_RevenueConfig.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "无法解析json数据(" + e.getMessage() + ") -> " + value);
        }
    }

    private void readDefaultEcpmConfig()
    {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assets = m_Context.getAssets();
            // Lines are joined without separators, which JSON tolerates because line breaks only
            // separate its tokens. A missing asset is logged and leaves the tables empty until the
            // download merges in.
            BufferedReader bf = new BufferedReader(new InputStreamReader(assets.open("ecpm_config.json")));
            String line = "";
            while (null != (line = bf.readLine())) {
                stringBuilder.append(line);
            }
            bf.close();

            parseConfigWithString(stringBuilder.toString());
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage().toString());
        }
    }

    private void requestConfigUrl()
    {
        // Progress codes go to recordInitState: 1 at the start, 2 on HTTP 200 and 3 when the
        // body's own code is 200. -1, -2 and -3 mark the body code, HTTP status and exception
        // failures.
        WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 1);

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(m_OverseaConfigUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // Six-second connect and read limits, set separately for each of the two requests.
            connection.setConnectTimeout(6 * 1000);
            connection.setReadTimeout(6 * 1000);
            connection.connect();
            if (connection.getResponseCode() == 200) {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 2);

                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";

                StringBuffer stringBuilder = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // Expects a JSON object whose integer code is 200 and whose data is the config URL
                // string.
                JSONObject result = JSON.parseObject(stringBuilder.toString());
                int code = (int) result.get("code");
                if (code == 200) {
                    WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 3);

                    String configUrl = (String) result.get("data");
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "config url -> " + configUrl);
                    }
                    // The second request runs on its own thread, and requestEndLogic is left to
                    // it; this thread then disconnects and ends.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestServerConfig(configUrl);
                        }
                    }).start();
                } else {
                    // Failure branches still end the request, so queued callbacks receive null.
                    requestEndLogic(null);
                    WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", -1);
                    Log.d(TAG, "访问url报错 -> " + stringBuilder.toString());
                }
            } else {
                requestEndLogic(null);
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", -2);
                Log.d(TAG, "访问url报错 : " + connection.getResponseCode());
            }
        } catch (Exception e)
        {
            requestEndLogic(null);
            Log.e(TAG, e.getMessage().toString());
            WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", -3);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void requestServerConfig(String configUrl)
    {
        // Progress codes 11, 12 and 13 mark the start, HTTP 200 and the finished parse; -11 and
        // -12 mark HTTP and exception failures.
        WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 11);

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(configUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.setConnectTimeout(6 * 1000);
            connection.setReadTimeout(6 * 1000);
            connection.connect();
            if (connection.getResponseCode() == 200) {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 12);

                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";

                StringBuffer stringBuilder = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // Parsing comes before requestEndLogic, so callbacks already see the merged
                // tables. They get the raw body even if it failed to parse.
                parseConfigWithString(stringBuilder.toString());
                requestEndLogic(stringBuilder.toString());

                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", 13);
            } else {
                requestEndLogic(null);
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", -11);
                Log.d(TAG, "访问url报错 : " + connection.getResponseCode());
            }
        } catch (Exception e)
        {
            requestEndLogic(null);
            WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm", -12);
            Log.e(TAG, e.getMessage().toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Callbacks run on the fetch thread while the instance lock is held, so a callback that blocks
     * also holds up addRequestCallback.
     */
    private synchronized void requestEndLogic(String ecpmStr)
    {
        m_RequestEnd = true;
        m_EcpmStr = ecpmStr;

        for (WarriorLtvAndEcpmRequestEndCallback callback : m_requestCallback)
        {
            callback.execute(m_EcpmStr);
        }
    }

    /**
     * Truncates revenue to six decimals toward zero, so 0.0123456789 becomes 0.012345. A value
     * that is zero or negative after truncation, such as 0.0000004, falls back to the country
     * default, then the Other default, then 0.0. A NaN or infinite revenue makes BigDecimal throw,
     * and the catch returns 0.0.
     */
    public Double getEcpmToDouble(double revenue, String countryCode)
    {
        try
        {
            BigDecimal currentPrice = new BigDecimal(revenue).setScale(6, RoundingMode.DOWN);
            if (currentPrice.doubleValue() <= 0)
            {
                if (m_EcpmConfig.containsKey(countryCode)) {
                    return m_EcpmConfig.get(countryCode);
                } else if (m_EcpmConfig.containsKey("Other")) {
                    return m_EcpmConfig.get("Other");
                } else {
                    return 0.0;
                }
            }
            else
            {
                return currentPrice.doubleValue();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getEcpmToDouble error : " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Formats getEcpmToDouble's result to six decimals, truncating again, so revenue 0.5 gives
     * "0.500000"; returns "0" before init.
     */
    public String getEcpm(double revenue, String countryCode)
    {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet");
            return "0";
        }

        Double price = getEcpmToDouble(revenue, countryCode);
        if (null == price) {
            Log.e(TAG, "price is null");
            return "0";
        }
        BigDecimal priceValue = new BigDecimal(price.doubleValue()).setScale(6, RoundingMode.DOWN);
        return priceValue.toString();
    }

    /**
     * time is in seconds, while each event's time is in hours. An event is listed when time is
     * within its window and either its threshold for the country is at most cpm or its count limit
     * is at most ecpm_num. An empty countryCode is replaced by the device's.
     */
    public List<String> getLtvEvent(Long time, Double cpm, int ecpm_num, String countryCode)
    {
        if (countryCode.isEmpty()) {
            countryCode = WarriorUtil.GetCountryCode();
        }

        List<String> events = new ArrayList<>();
        Map<String, Map<String, Object>> ltv_config = getLtvConfig();
        Map<String, Integer> ltv_num = getLtvNumConfig();
        for (Map.Entry<String, Map<String, Object>> entry : ltv_config.entrySet()) {
            // An event with time 24 allows up to 24 * 3600 = 86400 seconds, so a time of 90000
            // skips it while 86400 still counts.
            if (time > (long) entry.getValue().get("time") * 3600)
                continue;

            Integer ecpm_limit = ltv_num.get(entry.getKey());
            // A country-specific threshold wins and Other isn't consulted. With US 0.5, Other 0.2
            // and limit 10, a US call with cpm 0.3 and ecpm_num 4 lists nothing, though 0.2 ≤ 0.3.
            if (entry.getValue().containsKey(countryCode)) {
                if (((Double) entry.getValue().get(countryCode)) <= cpm || ecpm_limit <= ecpm_num) {
                    events.add(entry.getKey());
                }
                continue;
            }
            // An event with neither the country nor Other is never listed, whatever ecpm_num is.
            if (entry.getValue().containsKey("Other")) {
                if (((Double) entry.getValue().get("Other")) <= cpm || ecpm_limit <= ecpm_num) {
                    events.add(entry.getKey());
                }
            }
        }

        return events;
    }

    /**
     * Same rules as getLtvEvent, applied to the fullscreen tables from newLtvEventCfg and
     * newLtvEventNumCfg.
     */
    public List<String> getFullscreenLtvEvent(Long time, Double cpm, int ecpm_num, String countryCode)
    {
        if (countryCode.isEmpty()) {
            countryCode = WarriorUtil.GetCountryCode();
        }

        List<String> events = new ArrayList<>();
        Map<String, Map<String, Object>> ltv_config = getLtvFullscreenConfig();
        Map<String, Integer> ltv_num = getLtvFullscreenNumConfig();
        for (Map.Entry<String, Map<String, Object>> entry : ltv_config.entrySet()) {
            if (time > (long) entry.getValue().get("time") * 3600)
                continue;

            Integer ecpm_limit = ltv_num.get(entry.getKey());
            if (entry.getValue().containsKey(countryCode)) {
                if (((Double) entry.getValue().get(countryCode)) <= cpm || ecpm_limit <= ecpm_num) {
                    events.add(entry.getKey());
                }
                continue;
            }
            if (entry.getValue().containsKey("Other")) {
                if (((Double) entry.getValue().get("Other")) <= cpm || ecpm_limit <= ecpm_num) {
                    events.add(entry.getKey());
                }
            }
        }

        return events;
    }
}
