/*
 * Stores per-player statistics for events, ads, level progress, play time and login days in one
 * SQLite key/value table, and mirrors the cached values in maps, lists and fields. init must run
 * first: it creates the table and synchronously loads every row, routing each one to a field by
 * exact key or by a prefix followed by an event name. Reads are served from memory. Each mutator
 * of a cached value updates memory and then queues a text snapshot on SQLiteThread, so the table
 * lags the cache until that task runs. Lists are stored as comma-separated strings, and the remote
 * config row is read and written directly without caching.
 */
package com.talviria.OUVEvent;

import android.content.Context;
import android.util.Log;

import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.Handler;
import com.talviria.thread.SQLiteThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * OUV 玩家持久化数据管理器
 * <p>
 * 负责管理所有需要跨会话持久化的数据，包括：
 * - 事件触发最近时间（冷却判断）
 * - 事件累计触发次数
 * - 当前未发送的 AF 事件累计价值
 * - 游戏进度（最高关卡ID）
 * - 玩家行为数据（广告ECPM历史、广告展示次数、道具使用、操作时长、登录天数）
 * - 远程配置的本地缓存
 * <p>
 * 使用 SQLite 的 warrior_OUV_data_v2 表存储
 */
public class OUVPlayerData {

    private static final String TAG = "OUVPlayerData";
    /**
     * Every key shares this one table, and each row is an id/value text pair, so numbers and lists
     * are stored as text and parsed back in loadFromLocal.
     */
    private static final String DATA_TABLE = "warrior_OUV_data_v2";
    /**
     * Column names: index 0 is the row key and index 1 its text value. createDataTable, both
     * queries and every write address the columns through this array.
     */
    private static final String[] DB_FIELDS = new String[]{"id", "value"};

    // 存储 ID 前缀
    private static final String KEY_MAX_LEVEL_ID = "OUV_max_level_id";
    /**
     * A per-event key is its prefix followed by the raw event name, so an event named X is stored
     * under OUV_event_worth_X. loadFromLocal strips the prefix to rebuild the map key. None of the
     * exact keys below begins with any of these four prefixes, so the prefix checks in
     * loadFromLocal never capture them.
     */
    private static final String KEY_EVENT_UNSEND_WORTH_PREFIX = "OUV_event_worth_";
    private static final String KEY_EVENT_TOTAL_AQ_PREFIX = "OUV_event_total_aq_";
    private static final String KEY_LAST_TRIGGER_PREFIX = "OUV_last_trigger_";
    private static final String KEY_EVENT_COUNT_PREFIX = "OUV_event_count_";
    /**
     * Each ad type's ECPM list is saved as one comma-separated string, written by ecpmListToString
     * and read back by parseEcpmList.
     */
    private static final String KEY_REWARDED_ECPM_LIST = "OUV_rewarded_ecpm_list";
    private static final String KEY_INTERSTITIAL_ECPM_LIST = "OUV_interstitial_ecpm_list";
    private static final String KEY_REWARDED_ATTEMPTS = "OUV_rewarded_attempts";
    private static final String KEY_REWARDED_SUCCESSES = "OUV_rewarded_successes";
    private static final String KEY_INTERSTITIAL_ATTEMPTS = "OUV_interstitial_attempts";
    private static final String KEY_INTERSTITIAL_SUCCESSES = "OUV_interstitial_successes";
    private static final String KEY_TOTAL_PROP_USE_COUNT = "OUV_total_prop_use_count";
    private static final String KEY_DAILY_PLAY_TIME_MS = "OUV_daily_play_time_ms";
    private static final String KEY_TOTAL_PLAY_TIME_MS = "OUV_total_play_time_ms";
    private static final String KEY_LAST_ACTIVE_DATE = "OUV_last_active_date";
    private static final String KEY_CONSECUTIVE_LOGIN_DAYS = "OUV_consecutive_login_days";
    private static final String KEY_TOTAL_LOGIN_DAYS = "OUV_total_login_days";
    /**
     * The daily history is one comma-separated string of millisecond values, newest first, written
     * by longListToString and read by parseLongList.
     */
    private static final String KEY_DAILY_PLAY_TIME_HISTORY = "OUV_daily_play_time_history";
    /**
     * This row lives in the same table, but loadFromLocal has no branch for it, so it never enters
     * the cache. Only loadConfigJson and saveConfigJson touch it.
     */
    private static final String KEY_REMOTE_CONFIG = "OUV_remote_config";

    /** ECPM 列表最大保留数量 */
    private static final int MAX_ECPM_HISTORY = 10;

    // 日期格式化
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    static {
        // TimeZone.getDefault returns a copy of the zone current at class loading. Day boundaries
        // therefore follow that zone even if the device default changes later.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    // /////////////////////////////////////////////////////////////////////////
    // 内存缓存
    // /////////////////////////////////////////////////////////////////////////

    /** 事件最近触发时间 Key: 事件名, Value: 时间戳(ms) */
    private Map<String, Long> mLastTriggerTimeMap;

    /** 事件累计触发次数 Key: 事件名, Value: 次数 */
    private Map<String, Integer> mEventTriggerCountMap;

    /** 当前未发送的 AF 事件累计价值 Key: 事件名, Value: 累计价值 */
    private Map<String, Double> mEventUnsendWorthMap;

    /** 事件累计 AF 发送价值 Key: 事件名, Value: 累计 AQ */
    private Map<String, Double> mEventTotalAQMap;

    /** 最高关卡 ID */
    private int mMaxLevelId;

    // ===== 广告行为数据 =====

    /** 激励广告历史 ECPM 列表（最多保留 MAX_ECPM_HISTORY 个） */
    private List<Double> mRewardedAdEcpmHistory;

    /** 插屏广告历史 ECPM 列表（最多保留 MAX_ECPM_HISTORY 个） */
    private List<Double> mInterstitialAdEcpmHistory;

    /** 激励广告累计尝试展示次数 */
    private int mRewardedAdShowAttempts;

    /** 激励广告累计展示成功次数 */
    private int mRewardedAdShowSuccesses;

    /** 插屏广告累计尝试展示次数 */
    private int mInterstitialAdShowAttempts;

    /** 插屏广告累计展示成功次数 */
    private int mInterstitialAdShowSuccesses;

    // ===== 游戏行为数据 =====

    /** 累计使用道具总次数 */
    private int mTotalPropUseCount;

    // ===== 操作时长数据 =====
    
    /**
     * 每日游戏操作时长列表（从计数开始每天记录一个值）
     * 索引 0 = 最新一天，索引按日期递减
     */
    private List<Long> mDailyPlayTimeHistory;
    
    /**
     * 当日操作时长（毫秒）= 最新一天的操作时长
     */
    private long mDailyPlayTimeMs;
    
    /**
     * 总操作时长（毫秒）= 游戏启动至今的总操作时长
     */
    private long mTotalPlayTimeMs;

    // ===== 登录天数数据 =====

    /** 最后一次活跃日期（yyyyMMdd 格式） */
    private String mLastActiveDate;
    
    /** 连续登录天数 */
    private int mConsecutiveLoginDays;
    
    /** 累计登录天数 */
    private int mTotalLoginDays;

    // /////////////////////////////////////////////////////////////////////////
    // 初始化
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 初始化：创建表 + 读取本地数据到内存
     */
    public void init(Context context) {
        // The table must exist before loadFromLocal queries it. Until this call runs, the maps and
        // lists are null, so the map- and list-based methods would throw NullPointerException if
        // called earlier.
        createDataTable(context);
        loadFromLocal();
    }

    /**
     * 创建数据表
     */
    private void createDataTable(Context context) {
        // Opens the database under the name that every later call in this class repeats, and
        // createDataTable is then called on it.
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(context, "warrior_sdk_db");
        Map<String, String> tableMap = new HashMap<>();
        tableMap.put(DB_FIELDS[0], "varchar(50)"); // 键名
        tableMap.put(DB_FIELDS[1], "varchar(500)"); // 值
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", DATA_TABLE, tableMap);
    }

    /**
     * 从本地数据库读取所有数据到内存缓存
     */
    private void loadFromLocal() {
        // Runs synchronously on the caller's thread, while all writes are queued on SQLiteThread.
        // It passes no selection, unlike the id=? filter used by loadConfigJson.
        List<Map<String, String>> dataList = WarriorSQLiteTools.getInstance()
                .queryData("warrior_sdk_db", DATA_TABLE, DB_FIELDS, null, null, null, null, null, null);

        // 清空内存缓存
        mMaxLevelId = 0;
        // New containers replace any earlier ones. Calling init again therefore discards the
        // memory state and rebuilds it from the table, and a field with no stored row keeps the
        // default set here.
        mLastTriggerTimeMap = new HashMap<>();
        mEventTriggerCountMap = new HashMap<>();
        mEventUnsendWorthMap = new HashMap<>();
        mEventTotalAQMap = new HashMap<>();
        
        // 广告行为数据初始化
        mRewardedAdEcpmHistory = new ArrayList<>();
        mInterstitialAdEcpmHistory = new ArrayList<>();
        mRewardedAdShowAttempts = 0;
        mRewardedAdShowSuccesses = 0;
        mInterstitialAdShowAttempts = 0;
        mInterstitialAdShowSuccesses = 0;

        // 游戏行为数据初始化
        mTotalPropUseCount = 0;

        // 操作时长数据初始化
        mDailyPlayTimeHistory = new ArrayList<>();
        mDailyPlayTimeMs = 0;
        mTotalPlayTimeMs = 0;

        // 登录天数数据初始化
        mLastActiveDate = "";
        mConsecutiveLoginDays = 0;
        mTotalLoginDays = 0;

        // A null query result leaves every value at its default and also skips the debug log
        // below.
        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, String> dataMap = dataList.get(i);
                String key = dataMap.get(DB_FIELDS[0]);
                String value = dataMap.get(DB_FIELDS[1]);
                
                // A row with a missing id or value is skipped, and its field keeps the default.
                if (key == null || value == null) {
                    continue;
                }
                
                // Prefix keys are tested before exact keys. A row that matches no branch, such as
                // the remote config, is ignored. If two rows carry the same id, the later one
                // wins.
                try {
                    // 解析动态 Key
                    if (key.startsWith(KEY_LAST_TRIGGER_PREFIX)) {
                        String eventName = key.substring(KEY_LAST_TRIGGER_PREFIX.length());
                        mLastTriggerTimeMap.put(eventName, Long.parseLong(value));
                    } else if (key.startsWith(KEY_EVENT_COUNT_PREFIX)) {
                        String eventName = key.substring(KEY_EVENT_COUNT_PREFIX.length());
                        mEventTriggerCountMap.put(eventName, Integer.parseInt(value));
                    } else if (key.startsWith(KEY_EVENT_UNSEND_WORTH_PREFIX)) {
                        String eventName = key.substring(KEY_EVENT_UNSEND_WORTH_PREFIX.length());
                        mEventUnsendWorthMap.put(eventName, Double.parseDouble(value));
                    } else if (key.startsWith(KEY_EVENT_TOTAL_AQ_PREFIX)) {
                        String eventName = key.substring(KEY_EVENT_TOTAL_AQ_PREFIX.length());
                        mEventTotalAQMap.put(eventName, Double.parseDouble(value));
                    }
                    // 精确匹配 Key
                    else if (KEY_MAX_LEVEL_ID.equals(key)) {
                        mMaxLevelId = Integer.parseInt(value);
                    } else if (KEY_REWARDED_ECPM_LIST.equals(key)) {
                        // A list string is parsed item by item, so a bad item drops only itself
                        // and never reaches the NumberFormatException handler below.
                        mRewardedAdEcpmHistory = parseEcpmList(value);
                    } else if (KEY_INTERSTITIAL_ECPM_LIST.equals(key)) {
                        mInterstitialAdEcpmHistory = parseEcpmList(value);
                    } else if (KEY_REWARDED_ATTEMPTS.equals(key)) {
                        mRewardedAdShowAttempts = Integer.parseInt(value);
                    } else if (KEY_REWARDED_SUCCESSES.equals(key)) {
                        mRewardedAdShowSuccesses = Integer.parseInt(value);
                    } else if (KEY_INTERSTITIAL_ATTEMPTS.equals(key)) {
                        mInterstitialAdShowAttempts = Integer.parseInt(value);
                    } else if (KEY_INTERSTITIAL_SUCCESSES.equals(key)) {
                        mInterstitialAdShowSuccesses = Integer.parseInt(value);
                    } else if (KEY_TOTAL_PROP_USE_COUNT.equals(key)) {
                        mTotalPropUseCount = Integer.parseInt(value);
                    } else if (KEY_DAILY_PLAY_TIME_MS.equals(key)) {
                        mDailyPlayTimeMs = Long.parseLong(value);
                    } else if (KEY_DAILY_PLAY_TIME_HISTORY.equals(key)) {
                        mDailyPlayTimeHistory = parseLongList(value);
                    } else if (KEY_TOTAL_PLAY_TIME_MS.equals(key)) {
                        mTotalPlayTimeMs = Long.parseLong(value);
                    } else if (KEY_LAST_ACTIVE_DATE.equals(key)) {
                        // Kept as the raw yyyyMMdd text, which checkAndUpdateLoginDay compares by
                        // string equality.
                        mLastActiveDate = value;
                    } else if (KEY_CONSECUTIVE_LOGIN_DAYS.equals(key)) {
                        mConsecutiveLoginDays = Integer.parseInt(value);
                    } else if (KEY_TOTAL_LOGIN_DAYS.equals(key)) {
                        mTotalLoginDays = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    // A malformed number affects only this row. Its field keeps whatever it held
                    // before, and loading continues with the next row.
                    Log.e(TAG, "解析数据失败 key:" + key + " value:" + value);
                }
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "读取本地OUV数据 -> eventWorthMap:" + mEventUnsendWorthMap
                        + " dailyMs:" + mDailyPlayTimeMs
                        + " totalMs:" + mTotalPlayTimeMs
                        + " consecutive:" + mConsecutiveLoginDays
                        + " totalLogin:" + mTotalLoginDays);
            }
        }
    }

    /**
     * 保存键值到本地数据库
     */
    private void saveToLocal(final String key, final String value) {
        // The caller builds the value string before queuing, so the task writes that snapshot even
        // if the field changes again before it runs. Memory is already updated when this returns.
        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put(DB_FIELDS[0], key);
                dataMap.put(DB_FIELDS[1], value);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", DATA_TABLE, dataMap);
            }
        });
    }

    /**
     * 批量保存数据到本地数据库
     * <p>
     * 在单个异步任务中完成多个保存操作，避免多次提交异步任务。
     * 适用于登录天数更新等需要同时保存多个字段的场景。
     */
    private void saveMultiToLocal(final Map<String, String> keyValuePairs) {
        // Every caller passes a freshly built map and never touches it again, so the queued task
        // reads a fixed set of text snapshots.
        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // One queued task issues a separate replaceData call for each pair.
                for (Map.Entry<String, String> entry : keyValuePairs.entrySet()) {
                    Map<String, String> dataMap = new HashMap<>();
                    dataMap.put(DB_FIELDS[0], entry.getKey());
                    dataMap.put(DB_FIELDS[1], entry.getValue());
                    WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", DATA_TABLE, dataMap);
                }
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // 当前未发送 AF 事件累计价值
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取事件当前未发送的 AF 累计价值
     */
    public double getEventUnsendWorth(String eventName) {
        // An absent event name reads as 0.0 instead of null, so the result can be added to
        // directly.
        Double value = mEventUnsendWorthMap.get(eventName);
        return value != null ? value : 0.0;
    }

    /**
     * 获取所有事件未发送 AF 累计价值
     */
    public Map<String, Double> getEventUnsendWorthMap() {
        // Returns the cache map itself, not a copy. Writes made through it change memory only,
        // because persistence happens only in the add, reset and set methods.
        return mEventUnsendWorthMap;
    }

    /**
     * 累加 AF 事件未发送价值
     *
     * @param eventName  事件名
     * @param valueToAdd 每次新增的价值
     */
    public void addEventUnsendWorth(String eventName, double valueToAdd) {
        // Read, add, store: a stored 1.5 plus 0.25 gives 1.75, which is saved as the text "1.75"
        // under the prefixed key.
        double current = getEventUnsendWorth(eventName);
        double newValue = current + valueToAdd;
        mEventUnsendWorthMap.put(eventName, newValue);
        saveToLocal(KEY_EVENT_UNSEND_WORTH_PREFIX + eventName, String.valueOf(newValue));
    }

    /**
     * 重置事件未发送 AF 价值为 0
     */
    public void resetEventUnsendWorth(String eventName) {
        // The entry is set to 0.0 rather than removed, so the key stays in the map and its row is
        // overwritten with "0.0".
        mEventUnsendWorthMap.put(eventName, 0.0);
        saveToLocal(KEY_EVENT_UNSEND_WORTH_PREFIX + eventName, "0.0");
    }

    // /////////////////////////////////////////////////////////////////////////
    // 事件累计 AF 发送价值（AQ）
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取事件累计 AF 发送价值
     */
    public double getEventTotalAQ(String eventName) {
        // Uses the same 0.0 default for an unknown event as getEventUnsendWorth.
        Double value = mEventTotalAQMap.get(eventName);
        return value != null ? value : 0.0;
    }

    /**
     * 获取所有事件累计 AF 发送价值
     */
    public Map<String, Double> getEventTotalAQMap() {
        // Returns the live cache map, with the same memory-only behaviour as
        // getEventUnsendWorthMap.
        return mEventTotalAQMap;
    }

    /**
     * 增加事件累计 AF 发送价值
     */
    public void addEventTotalAQ(String eventName, double aqToAdd) {
        // Adds to the current total, whereas setEventTotalAQ overwrites it. Both save under the
        // same prefixed key.
        double newValue = getEventTotalAQ(eventName) + aqToAdd;
        mEventTotalAQMap.put(eventName, newValue);
        saveToLocal(KEY_EVENT_TOTAL_AQ_PREFIX + eventName, String.valueOf(newValue));
    }

    /**
     * 设置事件累计 AF 发送价值
     */
    public void setEventTotalAQ(String eventName, double totalAQ) {
        mEventTotalAQMap.put(eventName, totalAQ);
        saveToLocal(KEY_EVENT_TOTAL_AQ_PREFIX + eventName, String.valueOf(totalAQ));
    }

    // /////////////////////////////////////////////////////////////////////////
    // 游戏进度
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取最高关卡 ID
     */
    public int getMaxLevelId() {
        return mMaxLevelId;
    }

    /**
     * 更新最高关卡 ID
     */
    public void updateMaxLevelId(int levelId) {
        // Only raises the stored value. A level ID equal to or below the current maximum is
        // ignored and nothing is written. debugSetMaxLevelId, by contrast, sets the value with no
        // comparison.
        if (levelId > mMaxLevelId) {
            mMaxLevelId = levelId;
            saveToLocal(KEY_MAX_LEVEL_ID, String.valueOf(levelId));
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // 冷却 & 触发次数
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取事件上次触发时间
     *
     * @param eventName 事件名
     * @return 时间戳（ms），没有触发过返回 0
     */
    public long getLastEventTriggerTime(String eventName) {
        // A never-triggered event yields 0, the same value that debugResetAllEventCooldowns
        // writes.
        Long time = mLastTriggerTimeMap.get(eventName);
        return time != null ? time : 0;
    }

    /**
     * 设置事件上次触发时间
     *
     * @param eventName 事件名
     * @param timeMs    时间戳（ms）
     */
    public void setLastEventTriggerTime(String eventName, long timeMs) {
        // Overwrites without comparing, so passing an older timestamp replaces a newer one.
        mLastTriggerTimeMap.put(eventName, timeMs);
        saveToLocal(KEY_LAST_TRIGGER_PREFIX + eventName, String.valueOf(timeMs));
    }

    /**
     * 获取事件累计触发次数
     */
    public int getEventTriggerCount(String eventName) {
        Integer count = mEventTriggerCountMap.get(eventName);
        return count != null ? count : 0;
    }

    /**
     * 增加事件触发次数
     */
    public void incrementEventTriggerCount(String eventName) {
        // The new count is computed once and used for both memory and storage, so 3 becomes 4 in
        // the map and "4" in the table.
        int currentCount = getEventTriggerCount(eventName);
        mEventTriggerCountMap.put(eventName, currentCount + 1);
        saveToLocal(KEY_EVENT_COUNT_PREFIX + eventName, String.valueOf(currentCount + 1));
    }

    // /////////////////////////////////////////////////////////////////////////
    // 道具使用数据
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取累计使用道具总次数
     */
    public int getTotalPropUseCount() {
        return mTotalPropUseCount;
    }

    /**
     * 增加道具使用次数
     *
     * @param count 增加的次数
     */
    public void addPropUseCount(int count) {
        // Zero and negative counts are ignored, so the total only grows here.
        // debugSetTotalPropUseCount can set any value.
        if (count <= 0) {
            return;
        }
        mTotalPropUseCount += count;
        saveToLocal(KEY_TOTAL_PROP_USE_COUNT, String.valueOf(mTotalPropUseCount));
    }

    // /////////////////////////////////////////////////////////////////////////
    // 操作时长 & 登录天数数据
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取当日游戏操作时长（毫秒）
     */
    public long getDailyPlayTimeMs() {
        return mDailyPlayTimeMs;
    }

    /**
     * 获取当日游戏操作时长（分钟）
     */
    public int getDailyPlayTimeMinutes() {
        // Integer division truncates: 150000 ms gives 2 minutes, and 59999 ms gives 0.
        return (int)(mDailyPlayTimeMs / 60000);
    }

    /**
     * 获取总游戏操作时长（毫秒）
     * <p>
     * 总操作时长从游戏启动至今的总操作时长
     */
    public long getTotalPlayTimeMs() {
        return mTotalPlayTimeMs;
    }

    /**
     * 获取总游戏操作时长（分钟）
     */
    public int getTotalPlayTimeMinutes() {
        // Truncates the same way as the daily figure, after the long division and before the cast
        // to int.
        return (int)(mTotalPlayTimeMs / 60000);
    }

    /**
     * 获取连续登录天数
     */
    public int getConsecutiveLoginDays() {
        return mConsecutiveLoginDays;
    }

    /**
     * 获取累计登录天数
     */
    public int getTotalLoginDays() {
        return mTotalLoginDays;
    }

    /**
     * 获取最后一次活跃日期（yyyyMMdd 格式）
     */
    public String getLastActiveDate() {
        return mLastActiveDate;
    }

    // /////////////////////////////////////////////////////////////////////////
    // 操作时长方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 增加游戏操作时长
     * <p>
     * 同时累加到当日时长和总时长，两个 Key 合并到单个异步任务中保存。
     *
     * @param durationMs 新增加的操作时长（毫秒）
     */
    public void addPlayTime(long durationMs) {
        // The same duration goes to both counters. Only checkAndUpdateLoginDay resets the daily
        // one, and the total changes otherwise only through debugSetTotalPlayTimeMs.
        mDailyPlayTimeMs += durationMs;
        mTotalPlayTimeMs += durationMs;
        
        // 批量保存两个 Key
        Map<String, String> batchData = new HashMap<>();
        // Both values are turned into text now, so the queued task saves the totals as they stand
        // at this call.
        batchData.put(KEY_DAILY_PLAY_TIME_MS, String.valueOf(mDailyPlayTimeMs));
        batchData.put(KEY_TOTAL_PLAY_TIME_MS, String.valueOf(mTotalPlayTimeMs));
        saveMultiToLocal(batchData);
    }

    // /////////////////////////////////////////////////////////////////////////
    // 登录天数方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 檢測並更新登錄天數
     * <p>
     * 檢查當前日期和最後一次活躍日期是否相同：
     * - 若已經是當天，不做任何操作
     * - 若換了天：
     *   - 判斷是否是連續天數（相隔 1 天）
     *   - 連續：consecutive ++
     *   - 不連續：consecutive = 1
     *   - 無論連不連續：total ++
     * - 將上一天的單天操作時長加入每日時長記錄，並重置單天操作時長
     */
    public void checkAndUpdateLoginDay() {
        // Today is formatted with the shared yyyyMMdd formatter, so equality with mLastActiveDate
        // means the same calendar day in that formatter's zone.
        String todayStr = DATE_FORMAT.format(new Date());
        
        // Repeated calls on the same day return here, so the counters and the history change at
        // most once per date. mLastActiveDate is never null: loading starts it as an empty string,
        // and debugSetLastActiveDate maps null to an empty string.
        if (todayStr.equals(mLastActiveDate)) {
            // 已經是當天，不做任何操作
            return;
        }
        
        boolean isConsecutive = false;
        
        // An empty date means no day has been recorded yet, so both counters start at 1 with no
        // gap check. This branch still falls through to the history step, so any daily time
        // accumulated before this first call becomes history entry 0.
        if (mLastActiveDate.isEmpty()) {
            // 第一次登录
            mConsecutiveLoginDays = 1;
            mTotalLoginDays = 1;
        } else {
            // 計算兩天是否連續
            try {
                // Both strings are parsed by the same formatter, so each lands on midnight of its
                // day and the difference is a whole number of days, apart from a daylight-saving
                // shift.
                Date lastDate = DATE_FORMAT.parse(mLastActiveDate);
                Date today = DATE_FORMAT.parse(todayStr);
                // 四舍五入，避免夏令时切换导致相隔一天只有 23 小时
                long diffDays = Math.round((double) (today.getTime() - lastDate.getTime()) / (24 * 60 * 60 * 1000));
                isConsecutive = (diffDays == 1);
            } catch (Exception e) {
                // An unparsable stored date counts as a break, so the streak restarts at 1 while
                // the total still goes up by one.
                isConsecutive = false;
            }
            
            // For example, a streak of 4 whose last date was yesterday becomes 5, while the same
            // streak after a two-day gap becomes 1. The total rises by one in both cases.
            if (isConsecutive) {
                mConsecutiveLoginDays ++;
            } else {
                mConsecutiveLoginDays = 1;
            }
            mTotalLoginDays ++;
        }
        
        // 将上一天的单天操作时长加入每日时长记录
        mDailyPlayTimeHistory.add(0, mDailyPlayTimeMs); //最新的在前插入开头
        
        // 只保留最新 30 天的每日时长记录
        if (mDailyPlayTimeHistory.size() > 30) {
            // After the insertion at index 0, a list of 31 entries keeps indices 0 to 29, and the
            // oldest entry at index 30 is dropped. The subList view is copied into a new ArrayList
            // so the field does not hold a view of the old list.
            mDailyPlayTimeHistory = new ArrayList<>(mDailyPlayTimeHistory.subList(0, 30));
        }
        
        // 重置当日操作时长
        mDailyPlayTimeMs = 0;
        
        // 更新最後一次活跃日期
        mLastActiveDate = todayStr;
        
        // 批量保存所有更新
        Map<String, String> batchData = new HashMap<>();
        // All five keys go out in one queued task. The daily time is saved as 0, and the history
        // string now includes the day just closed.
        batchData.put(KEY_LAST_ACTIVE_DATE, mLastActiveDate);
        batchData.put(KEY_CONSECUTIVE_LOGIN_DAYS, String.valueOf(mConsecutiveLoginDays));
        batchData.put(KEY_TOTAL_LOGIN_DAYS, String.valueOf(mTotalLoginDays));
        batchData.put(KEY_DAILY_PLAY_TIME_MS, String.valueOf(mDailyPlayTimeMs));
        batchData.put(KEY_DAILY_PLAY_TIME_HISTORY, longListToString(mDailyPlayTimeHistory));
        saveMultiToLocal(batchData);
        
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "登录天数更新 -> date:" + mLastActiveDate
                    + " consecutive:" + mConsecutiveLoginDays
                    + " total:" + mTotalLoginDays);
        }
    }

    /**
     * 将 Long 列表转为逗号分隔字符串
     */
    private String longListToString(List<Long> list) {
        // Turns [120000, 0, 45000] into "120000,0,45000", with no separator before the first item.
        // An empty list gives an empty string, which parseLongList turns back into an empty list.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // 每日时长历史
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取每日游戏操作时长历史列表（毫秒）
     *
     * @return 每日操作时长列表，索引 0 为最近一天
     */
    public List<Long> getDailyPlayTimeHistory() {
        // Returns the live list, not a copy, unlike getAdEcpmHistory. The 30-entry trim and
        // debugSetDailyPlayTimeHistory replace the field with a new list, so a list reference held
        // earlier is no longer the one that gets updated.
        return mDailyPlayTimeHistory;
    }

    // /////////////////////////////////////////////////////////////////////////
    // 广告行为方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 获取 ECPM 历史列表
     *
     * @param adType 广告类型（REWARDED 或 INTERSTITIAL）
     * @return ECPM 列表的副本
     */
    public List<Double> getAdEcpmHistory(OUVAdType adType) {
        // Any adType other than REWARDED, null included, selects the interstitial data. Every
        // ad-type method in this class follows the same rule.
        List<Double> source;
        if (adType == OUVAdType.REWARDED) {
            source = mRewardedAdEcpmHistory;
        } else {
            source = mInterstitialAdEcpmHistory;
        }
        // 返回副本
        return new ArrayList<>(source);
    }

    /**
     * 添加广告 ECPM 历史记录
     * <p>
     * 如果列表已达 MAX_ECPM_HISTORY 个，不再添加新值
     *
     * @param adType   广告类型
     * @param ecpmValue 广告 ECPM 值
     */
    public void addAdEcpm(OUVAdType adType, double ecpmValue) {
        // The ad type selects both the list and its storage key, so each list is saved only under
        // its own key.
        List<Double> targetList;
        String targetKey;
        if (adType == OUVAdType.REWARDED) {
            targetList = mRewardedAdEcpmHistory;
            targetKey = KEY_REWARDED_ECPM_LIST;
        } else {
            targetList = mInterstitialAdEcpmHistory;
            targetKey = KEY_INTERSTITIAL_ECPM_LIST;
        }
        
        // 如果已达最大数量，不再添加
        if (targetList.size() >= MAX_ECPM_HISTORY) {
            // The list keeps the first MAX_ECPM_HISTORY values ever recorded. Later values are
            // dropped instead of pushing older ones out, and nothing is saved for them.
            return;
        }
        
        // 追加数据
        targetList.add(ecpmValue);
        
        // 将列表转为逗号分隔的字符串并保存
        saveToLocal(targetKey, ecpmListToString(targetList));
    }

    /**
     * 获取广告尝试展示次数
     *
     * @param adType 广告类型
     * @return 累计尝试展示次数
     */
    public int getAdShowAttempts(OUVAdType adType) {
        if (adType == OUVAdType.REWARDED) {
            return mRewardedAdShowAttempts;
        } else {
            return mInterstitialAdShowAttempts;
        }
    }

    /**
     * 增加尝试展示次数
     *
     * @param adType 广告类型
     */
    public void incrementAdShowAttempts(OUVAdType adType) {
        // Each increment saves the whole counter as text, so 7 becomes 8 in memory and "8" under
        // the rewarded or interstitial key.
        if (adType == OUVAdType.REWARDED) {
            mRewardedAdShowAttempts++;
            saveToLocal(KEY_REWARDED_ATTEMPTS, String.valueOf(mRewardedAdShowAttempts));
        } else {
            mInterstitialAdShowAttempts++;
            saveToLocal(KEY_INTERSTITIAL_ATTEMPTS, String.valueOf(mInterstitialAdShowAttempts));
        }
    }

    /**
     * 获取成功展示次数
     *
     * @param adType 广告类型
     * @return 累计成功展示次数
     */
    public int getAdShowSuccesses(OUVAdType adType) {
        if (adType == OUVAdType.REWARDED) {
            return mRewardedAdShowSuccesses;
        } else {
            return mInterstitialAdShowSuccesses;
        }
    }

    /**
     * 增加成功展示次数
     *
     * @param adType 广告类型
     */
    public void incrementAdShowSuccesses(OUVAdType adType) {
        // Successes are counted independently of attempts, and neither method reads the other
        // counter.
        if (adType == OUVAdType.REWARDED) {
            mRewardedAdShowSuccesses++;
            saveToLocal(KEY_REWARDED_SUCCESSES, String.valueOf(mRewardedAdShowSuccesses));
        } else {
            mInterstitialAdShowSuccesses++;
            saveToLocal(KEY_INTERSTITIAL_SUCCESSES, String.valueOf(mInterstitialAdShowSuccesses));
        }
    }

    /**
     * 获取远程配置 JSON 字符串
     */
    public String loadConfigJson() {
        // Filters by id=? on the single config key and runs on the caller's thread. A
        // saveConfigJson still waiting on SQLiteThread is not visible to this query yet.
        List<Map<String, String>> dataList = WarriorSQLiteTools.getInstance()
                .queryData("warrior_sdk_db", DATA_TABLE, DB_FIELDS,
                        DB_FIELDS[0] + "=?",
                        new String[]{KEY_REMOTE_CONFIG},
                        null, null, null, null);
        // Returns the value of the first matching row, or null when the query yields null or no
        // rows, meaning no config has been saved.
        if (dataList != null && !dataList.isEmpty()) {
            return dataList.get(0).get(DB_FIELDS[1]);
        }
        return null;
    }

    /**
     * 保存远程配置 JSON 字符串到本地
     */
    public void saveConfigJson(final String configJson) {
        // Nothing is cached in memory. The JSON string is written exactly as given by the queued
        // task.
        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put(DB_FIELDS[0], KEY_REMOTE_CONFIG);
                dataMap.put(DB_FIELDS[1], configJson);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", DATA_TABLE, dataMap);
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // 辅助方法 - ECPM 列表序列化
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 将逗号分隔的字符串解析回 Double 列表
     */
    private List<Double> parseEcpmList(String str) {
        // Never returns null. Null or empty input yields an empty list, items are trimmed, and
        // items that fail to parse are skipped, so "1.5, x,2" gives [1.5, 2.0].
        List<Double> result = new ArrayList<>();
        if (str == null || str.isEmpty()) {
            return result;
        }
        String[] items = str.split(",");
        for (String item : items) {
            try {
                result.add(Double.parseDouble(item.trim()));
            } catch (Exception e) {
                // 忽略解析失败的项
            }
        }
        return result;
    }

    /**
     * 将 Double 列表转为逗号分隔的字符串
     */
    private String ecpmListToString(List<Double> list) {
        // Uses Double's text form, so [1.5, 2.0] becomes "1.5,2.0", which parseEcpmList reads back
        // to the same values.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * 将逗号分隔的字符串解析回 Long 列表
     */
    private List<Long> parseLongList(String str) {
        // Parses the same way as parseEcpmList: " 120000,abc,0" gives [120000, 0], and null or
        // empty input gives an empty list.
        List<Long> result = new ArrayList<>();
        if (str == null || str.isEmpty()) {
            return result;
        }
        String[] items = str.split(",");
        for (String item : items) {
            try {
                result.add(Long.parseLong(item.trim()));
            } catch (Exception e) {
                // 忽略解析失败的项
            }
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////////////
    // 调试专用方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * [调试] 直接设置事件未发送 AF 累计价值
     *
     * @param eventName   事件名
     * @param unsendWorth 未发送的累计价值
     */
    public void debugSetEventUnsendWorth(String eventName, double unsendWorth) {
        // Sets the value directly and skips the addition done by addEventUnsendWorth.
        mEventUnsendWorthMap.put(eventName, unsendWorth);
        saveToLocal(KEY_EVENT_UNSEND_WORTH_PREFIX + eventName, String.valueOf(unsendWorth));
    }

    /**
     * [调试] 直接设置最高关卡 ID
     *
     * @param levelId 关卡 ID
     */
    public void debugSetMaxLevelId(int levelId) {
        // Has no comparison, unlike updateMaxLevelId, so it can lower the stored maximum.
        mMaxLevelId = levelId;
        saveToLocal(KEY_MAX_LEVEL_ID, String.valueOf(levelId));
    }

    /**
     * [调试] 直接设置当日游戏操作时长（毫秒）
     *
     * @param ms 新的当日游戏操作时长（毫秒）
     */
    public void debugSetDailyPlayTimeMs(long ms) {
        // Changes only the daily counter and leaves the total and the history as they are.
        mDailyPlayTimeMs = ms;
        saveToLocal(KEY_DAILY_PLAY_TIME_MS, String.valueOf(ms));
    }

    /**
     * [调试] 直接设置总游戏操作时长（毫秒）
     *
     * @param ms 新的总游戏操作时长（毫秒）
     */
    public void debugSetTotalPlayTimeMs(long ms) {
        // Changes only the total and leaves the daily counter untouched, so the two can diverge.
        mTotalPlayTimeMs = ms;
        saveToLocal(KEY_TOTAL_PLAY_TIME_MS, String.valueOf(ms));
    }

    /**
     * [调试] 直接设置连续登录数
     *
     * @param days 新的连续登录数
     */
    public void debugSetConsecutiveLoginDays(int days) {
        mConsecutiveLoginDays = days;
        saveToLocal(KEY_CONSECUTIVE_LOGIN_DAYS, String.valueOf(days));
    }

    /**
     * [调试] 直接设置每日游戏操作时长历史
     *
     * @param history 每日游戏操作时长列表（毫秒）
     */
    public void debugSetDailyPlayTimeHistory(List<Long> history) {
        // Copies the caller's list without applying the 30-entry cap. That cap is next applied
        // when checkAndUpdateLoginDay handles a new day.
        mDailyPlayTimeHistory = new ArrayList<>(history);
        saveToLocal(KEY_DAILY_PLAY_TIME_HISTORY, longListToString(mDailyPlayTimeHistory));
    }

    /**
     * [调试] 直接设置累计登录天数
     *
     * @param days 新的累计登录天数
     */
    public void debugSetTotalLoginDays(int days) {
        mTotalLoginDays = days;
        saveToLocal(KEY_TOTAL_LOGIN_DAYS, String.valueOf(days));
    }

    /**
     * [调试] 直接设置最后一次活跃日期
     *
     * @param dateStr yyyyMMdd 格式的日期字符串
     */
    public void debugSetLastActiveDate(String dateStr) {
        // A null argument becomes an empty string, which checkAndUpdateLoginDay treats as a first
        // login on its next call, resetting both day counters to 1.
        mLastActiveDate = dateStr != null ? dateStr : "";
        saveToLocal(KEY_LAST_ACTIVE_DATE, mLastActiveDate);
    }

    /**
     * [调试] 直接设置广告尝试展示次数
     *
     * @param adType  广告类型
     * @param count   新的次数
     */
    public void debugSetAdShowAttempts(OUVAdType adType, int count) {
        if (adType == OUVAdType.REWARDED) {
            mRewardedAdShowAttempts = count;
            saveToLocal(KEY_REWARDED_ATTEMPTS, String.valueOf(count));
        } else {
            mInterstitialAdShowAttempts = count;
            saveToLocal(KEY_INTERSTITIAL_ATTEMPTS, String.valueOf(count));
        }
    }

    /**
     * [调试] 直接设置广告成功展示次数
     *
     * @param adType  广告类型
     * @param count   新的次数
     */
    public void debugSetAdShowSuccesses(OUVAdType adType, int count) {
        if (adType == OUVAdType.REWARDED) {
            mRewardedAdShowSuccesses = count;
            saveToLocal(KEY_REWARDED_SUCCESSES, String.valueOf(count));
        } else {
            mInterstitialAdShowSuccesses = count;
            saveToLocal(KEY_INTERSTITIAL_SUCCESSES, String.valueOf(count));
        }
    }

    /**
     * [调试] 直接设置广告 ECPM 历史列表
     *
     * @param adType  广告类型
     * @param ecpmList ECPM 列表（0~10 个）
     */
    public void debugSetAdEcpmList(OUVAdType adType, List<Double> ecpmList) {
        // Copies at most the first MAX_ECPM_HISTORY items, so 12 given values keep the first 10. A
        // null argument gives an empty list, which is saved as an empty string.
        List<Double> targetList = new ArrayList<>();
        // 限制最多 MAX_ECPM_HISTORY 个
        if (ecpmList != null) {
            for (int i = 0; i < ecpmList.size() && targetList.size() < MAX_ECPM_HISTORY; i++) {
                targetList.add(ecpmList.get(i));
            }
        }

        String targetKey;
        if (adType == OUVAdType.REWARDED) {
            // The field is replaced with the new list. Lists returned earlier by getAdEcpmHistory
            // are copies, so they don't change.
            mRewardedAdEcpmHistory = targetList;
            targetKey = KEY_REWARDED_ECPM_LIST;
        } else {
            mInterstitialAdEcpmHistory = targetList;
            targetKey = KEY_INTERSTITIAL_ECPM_LIST;
        }
        saveToLocal(targetKey, ecpmListToString(targetList));
    }

    /**
     * [调试] 直接设置事件触发次数
     *
     * @param eventName 事件名
     * @param count     新的触发次数
     */
    public void debugSetEventTriggerCount(String eventName, int count) {
        mEventTriggerCountMap.put(eventName, count);
        saveToLocal(KEY_EVENT_COUNT_PREFIX + eventName, String.valueOf(count));
    }

    /**
     * [调试] 直接设置道具累计使用次数
     *
     * @param count 新的道具使用总次数
     */
    public void debugSetTotalPropUseCount(int count) {
        mTotalPropUseCount = count;
        saveToLocal(KEY_TOTAL_PROP_USE_COUNT, String.valueOf(count));
    }

    /**
     * [调试] 重置所有事件的 CD 时间（设为 0），方便立即触发检测
     */
    public void debugResetAllEventCooldowns() {
        // 遍历所有已记录触发时间的事件，全转 0
        List<String> eventNames = new ArrayList<>(mLastTriggerTimeMap.keySet());
        // Only events already in the map are reset, since an event with no entry already reads 0.
        // The keys are copied first, so the loop walks a fixed snapshot while the values are
        // replaced.
        for (String eventName : eventNames) {
            mLastTriggerTimeMap.put(eventName, 0L);
            saveToLocal(KEY_LAST_TRIGGER_PREFIX + eventName, "0");
        }
    }

    /**
     * [调试] 重置所有事件的触发次数（设为 0）
     */
    public void debugResetAllEventCounts() {
        List<String> eventNames = new ArrayList<>(mEventTriggerCountMap.keySet());
        // Follows the same pattern as the cooldown reset. Entries are set to 0 rather than
        // removed, so their rows stay in the table with "0".
        for (String eventName : eventNames) {
            mEventTriggerCountMap.put(eventName, 0);
            saveToLocal(KEY_EVENT_COUNT_PREFIX + eventName, "0");
        }
    }

    /**
     * [调试] 获取各事件的上次触发时间 Map
     */
    public Map<String, Long> getLastTriggerTimeMap() {
        // Returns the live map, like the other map getters, so edits made through it are not
        // saved.
        return mLastTriggerTimeMap;
    }

    /**
     * [调试] 获取各事件的累计触发次数 Map
     */
    public Map<String, Integer> getEventTriggerCountMap() {
        return mEventTriggerCountMap;
    }
}
