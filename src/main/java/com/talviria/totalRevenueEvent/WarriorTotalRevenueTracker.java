/*
 * Keeps a running revenue total per event and reports each event once its total reaches a
 * country-specific threshold. init sets up the state. It records which revenue types count towards
 * which event, maps the comma-separated Adjust tokens to events, opens the SQLite table and
 * reloads the saved totals. After that, each addRevenue call walks the revenue config from
 * WarriorLtvAndEcpm. For every matching event it adds the amount, persists it and compares the
 * total with the threshold. Reaching the threshold resets the total and sends Firebase and Adjust
 * events. init must run before addRevenue, which otherwise only logs an error.
 */
package com.talviria.totalRevenueEvent;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.thread.Handler;
import com.talviria.thread.SQLiteThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorTotalRevenueTracker {
    private static final String TAG = "TotalRevenueTracker";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WarriorTotalRevenueTracker mInst;

    private static final String DATA_TABLE = "warrior_revenue_data";
    private static final String KEY_PREFIX = "revenue_event_";
    private static final String[] DB_FIELDS = {"id", "value"};

    private Context mContext;
    /**
     * Running total per event name, mirrored in DATA_TABLE under KEY_PREFIX plus the event name.
     */
    private Map<String, Double> mEventRevenueMap;
    // 事件解锁条件
    // Total_Ads_Revenue_1   adRevenue: interstitial=1, reward=1, purchase=0
    // Total_Ads_Revenue_2   adRevenue: interstitial=1, reward=1, purchase=0
    // Total_Ads_Revenue_3   adRevenue: interstitial=1, reward=1, purchase=0
    // Total_Revenue         adRevenue: interstitial=1, reward=1, purchase=1
    private Map<String, Map<String, Object>> m_UnlockCondition;
    /**
     * Event name to Adjust token, filled from the comma-separated string passed to init.
     */
    private Map<String, String> mAdjustToken;
    private boolean mIsInited = false;

    public static WarriorTotalRevenueTracker getInstance() {
        if (mInst == null) {
            mInst = new WarriorTotalRevenueTracker();
        }

        return mInst;
    }

    public void init(Context context, String adjustToken) {
        // Repeat calls keep the first context and tokens.
        if (mIsInited) {
            return;
        }

        mIsInited = true;

        mContext = context;
        mEventRevenueMap = new HashMap<>();
        m_UnlockCondition = new HashMap<>();
        mAdjustToken = new HashMap<>();

        // A 1 means revenue of that type counts towards the event, so purchases only feed
        // Total_Revenue.
        AddUnlockCondition("Total_Ads_Revenue_1", 1, 1, 0);
        AddUnlockCondition("Total_Ads_Revenue_2", 1, 1, 0);
        AddUnlockCondition("Total_Ads_Revenue_3", 1, 1, 0);
        AddUnlockCondition("Total_Revenue", 1, 1, 1);

        initAdjustTokenConfig(adjustToken);
        // The table must exist before loadFromLocal queries it.
        createDataTable(context);
        loadFromLocal();
    }

    private void AddUnlockCondition(String event, int inters, int reward, int purchase) {
        Map<String, Object> adType = new HashMap<>();
        adType.put("interstitial", inters);
        adType.put("reward", reward);
        adType.put("purchase", purchase);

        m_UnlockCondition.put(event, adType);
    }

    private void initAdjustTokenConfig(String adjustToken) {
        // For example, "a,b" maps Total_Ads_Revenue_1 to a and Total_Ads_Revenue_2 to b. The other
        // two events then get no token, and triggerEvent skips Adjust for them.
        String[] tokenArray = adjustToken.split(",");
        if (tokenArray.length > 0) {
            mAdjustToken.put("Total_Ads_Revenue_1", tokenArray[0]);
        }
        if (tokenArray.length > 1) {
            mAdjustToken.put("Total_Ads_Revenue_2", tokenArray[1]);
        }
        if (tokenArray.length > 2) {
            mAdjustToken.put("Total_Ads_Revenue_3", tokenArray[2]);
        }
        if (tokenArray.length > 3) {
            mAdjustToken.put("Total_Revenue", tokenArray[3]);
        }
    }

    /**
     * 添加收入，并在满足条件时上报事件
     *
     * @param type    收入类型
     * @param revenue 收入（美元）
     */
    public void addRevenue(WarriorTotalRevenueType type, double revenue) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        // Zero or negative amounts are dropped, so a total only grows until it is reset.
        if (revenue <= 0) {
            return;
        }

        Map<String, Map<String, Object>> revenueConfig = WarriorLtvAndEcpm.getInstance().getRevenueConfig();
        // Without a remote revenue config nothing is accumulated, not even the totals.
        if (revenueConfig == null || revenueConfig.isEmpty()) {
            return;
        }

        String adRevenueKey = revenueTypeToKey(type);
        String countryCode = WarriorUtil.GetCountryCode();
        for (Map.Entry<String, Map<String, Object>> entry : revenueConfig.entrySet()) {
            String eventName = entry.getKey();
            Map<String, Object> eventConfig = entry.getValue();

            // Only events present both in the config and in the unlock conditions are tracked.
            if (!m_UnlockCondition.containsKey(eventName)) {
                continue;
            }

            Object typeFlag = m_UnlockCondition.get(eventName).get(adRevenueKey);
            if (!isTypeEnabled(typeFlag)) {
                continue;
            }

            // The total is updated and saved before the threshold check, so it keeps growing even
            // when no threshold applies.
            double current = getEventRevenue(eventName);
            current += revenue;
            mEventRevenueMap.put(eventName, current);
            saveToLocal(KEY_PREFIX + eventName, String.valueOf(current));

            Double target = getThreshold(eventConfig, countryCode);
            // A missing or non-positive threshold means the event is never reported.
            if (target == null || target <= 0) {
                continue;
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "累计价值更新 event=" + eventName + " type=" + type + " accumulated=" + current + " threshold=" + target + " country=" + countryCode);
            }

            // For example, with a threshold of 0.5 and a total of 0.3, adding 0.25 gives 0.55.
            // That reports 0.55 and resets the total to 0, so the excess is not carried over.
            if (current >= target) {
                triggerEvent(eventName, current);
            }
        }
    }

    private void triggerEvent(String eventName, double value) {
        // 重置后异步持久化
        mEventRevenueMap.put(eventName, 0d);
        // Persisting zero under the same key means a reload after reporting starts from zero
        // rather than the reported total.
        saveToLocal(KEY_PREFIX + eventName, "0.0");

        // 上报事件
        Bundle parameters = new Bundle();
        // The reported value is the whole accumulated total, which can exceed the threshold.
        parameters.putDouble("value", value);
        parameters.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event(eventName, parameters);

        String adjustToken = "";
        // Adjust is only called for events that received a token in init.
        if (mAdjustToken.containsKey(eventName)) {
            adjustToken = mAdjustToken.get(eventName);
            WarriorAdjust.getInstance().trackCustomEvent(adjustToken, value);
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "事件上报 event=" + eventName + " value=" + value + " adjustToken:" + adjustToken);
        }
    }

    private double getEventRevenue(String eventName) {
        Double current = mEventRevenueMap.get(eventName);
        // Events never seen or loaded count as zero.
        return current == null ? 0d : current;
    }

    private String revenueTypeToKey(WarriorTotalRevenueType type) {
        switch (type) {
            case INTERSTITIAL:
                return "interstitial";
            case REWARD:
                return "reward";
            case PURCHASE:
                return "purchase";
        }

        // A key that matches no condition entry makes isTypeEnabled return false for every event.
        return "";
    }

    /**
     * Accepts Long as well as Integer so that config numbers of either width work. Only exactly 1
     * enables the type, and null or any other type disables it.
     */
    private boolean isTypeEnabled(Object value) {
        if (value instanceof Long) {
            return (Long) value == 1;
        }
        if (value instanceof Integer) {
            return (Integer) value == 1;
        }

        return false;
    }

    private Double getThreshold(Map<String, Object> eventConfig, String countryCode) {
        // The entry for the device's country wins, with "Other" as the fallback. Values must be
        // Double, so an integer-typed threshold is treated as missing.
        Object countryValue = eventConfig.get(countryCode);
        if (countryValue instanceof Double) {
            return (Double) countryValue;
        }
        Object otherValue = eventConfig.get("Other");
        if (otherValue instanceof Double) {
            return (Double) otherValue;
        }
        return null;
    }

    private void createDataTable(Context context) {
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(context, "warrior_sdk_db");

        Map<String, String> fields = new HashMap<>();
        // Both columns store text, so totals are written with String.valueOf and parsed back on
        // load.
        fields.put(DB_FIELDS[0], "varchar(100)");
        fields.put(DB_FIELDS[1], "varchar(200)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", DATA_TABLE, fields);
    }

    private void loadFromLocal() {
        List<Map<String, String>> rows = WarriorSQLiteTools.getInstance().queryData(
                "warrior_sdk_db", DATA_TABLE, DB_FIELDS, null,
                null, null, null, null, null);
        if (rows != null) {
            for (Map<String, String> row : rows) {
                String key = row.get(DB_FIELDS[0]);
                String value = row.get(DB_FIELDS[1]);
                // Rows from other users of the table, whose ids lack the prefix, are skipped.
                if (key == null || value == null || !key.startsWith(KEY_PREFIX)) {
                    continue;
                }
                String eventName = key.substring(KEY_PREFIX.length());
                try {
                    // A value that cannot be parsed is ignored, leaving that event at zero.
                    mEventRevenueMap.put(eventName, Double.parseDouble(value));
                } catch (NumberFormatException ignored) {
                }
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "读取本地价值数据 -> " + mEventRevenueMap);
            }
        }
    }

    private void saveToLocal(final String key, final String value) {
        // The write is queued as a Handler on SQLiteThread, so the caller does not wait on the
        // database.
        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                Map<String, String> values = new HashMap<>();
                values.put(WarriorTotalRevenueTracker.DB_FIELDS[0], key);
                values.put(WarriorTotalRevenueTracker.DB_FIELDS[1], value);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", WarriorTotalRevenueTracker.DATA_TABLE, values);
            }
        });
    }
}
