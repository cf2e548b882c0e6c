/*
 * Keeps per-install counters in memory: accumulated foreground time, a comma-joined list of event
 * names, ad and interstitial revenue and counts, and a first-purchase flag. Each counter is
 * mirrored into a two-column key/value table through WarriorSQLiteTools. init must run first,
 * because it starts the 10-second timer, creates the table and loads stored rows back into the
 * fields; every write needs the m_DbFields and m_DataKeyList arrays that init fills. onPause and
 * onResume bracket background time so that it is subtracted from the duration. Some writes are
 * queued on SQLiteThread, while others write directly on the calling thread.
 */
package com.talviria.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.SQLiteThread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WarriorGameInfo {

    private static final String TAG = "WarriorGameInfo";
    private static WarriorGameInfo m_Inst;
    private String m_Version = "3.5.6";

    private Activity m_BindActivity;
    private boolean m_IsInited;
    private String m_DataTable = "warrior_game_info";
    /**
     * Column names: index 0 is the key column and index 1 the value column.
     */
    private String[] m_DbFields = null;
    /**
     * Row keys, referenced by index everywhere else, so the order matters: 0 duration, 1 event
     * list, 2 ad revenue, 3 event revenue, 4 ad count, 5 first purchase, 6 interstitial revenue, 7
     * interstitial count.
     */
    private String[] m_DataKeyList = null;

    /**
     * Accumulated foreground time in milliseconds, including the total loaded from the table.
     */
    private long m_LifeCycleDuration = 0;
    private long m_LaunchTimeStamp = 0;
    /**
     * The instant up to which m_LifeCycleDuration has been counted; each calLifeCycleDuration adds
     * the span since this instant and then moves it forward.
     */
    private long m_LifeCycleLastRecordTimeStamp = 0;
    /**
     * Length of the most recent pause. It is set on resume and subtracted once by the next
     * calLifeCycleDuration.
     */
    private long m_LifeCyclePauseDuration = 0;
    private long m_LifeCyclePauseLastTimeStamp = 0;
    /**
     * Set by onPause and cleared by onResume; while it is true, the timer skips its ticks.
     */
    private boolean m_IsPauseLifeCycleTimer = false;
    private long m_CreateRoleTimeStamp = 0;
    private String m_LtvEventRecord = "";
    private double m_AdTotalRevenue = 0;
    private double m_AdTotalFirebaseEventRevenue = 0;
    private int m_AdTotalNum = 0;
    /**
     * "0" until setFirstPurchaseRecord stores "1".
     */
    private String m_FirstPurchaseRecord = "0";
    private String m_UserTag = "";
    private double m_InterstitialTotalRevenue = 0;
    private int m_InterstitialTotalNum = 0;

    public static WarriorGameInfo getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameInfo();
        }
        return m_Inst;
    }

    /**
     * A second call logs and returns, so the first Activity stays bound. Table creation must come
     * before the read, because reading uses the field and key arrays that creation fills.
     */
    public void init(Activity act) {
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }
        m_IsInited = true;
        m_BindActivity = act;
        registerLifeCycleTimeLooper();
        createDataTable();
        launchAndReadDataTable();
    }

    private void createDataTable() {
        createGameInfoDataTable();
    }

    private void createGameInfoDataTable() {
        m_DbFields = new String[]{
                "id",
                "value"
        };
        m_DataKeyList = new String[]{
                "lifetime_duration",
                "ltv_event",
                "ad_total_revenue",
                "fb_ad_revenue",
                "ad_total_num",
                "first_purchase",
                "interstitial_total_revenue",
                "interstitial_total_num"
        };
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(m_BindActivity, "warrior_sdk_db");
        Map<String, String> tempMap = new HashMap<>();
        // Values are stored as text and parsed back into numbers by launchAndReadDataTable.
        tempMap.put(m_DbFields[0], "varchar(30)");
        tempMap.put(m_DbFields[1], "varchar(20)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", m_DataTable, tempMap);
    }

    /**
     * Both stamps are set to now before reading, so time before init is never counted. A null list
     * leaves every field at its default. Keys that match no entry are ignored, and a non-numeric
     * value in a numeric row throws from its parse call.
     */
    private void launchAndReadDataTable() {
        m_LifeCycleLastRecordTimeStamp = System.currentTimeMillis();
        m_LaunchTimeStamp = System.currentTimeMillis();
        List<Map<String, String>> list = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", m_DataTable, m_DbFields, null, null, null, null, null, null);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> row = list.get(i);
            // Each row must carry a non-null id, because its value is dereferenced directly for
            // the comparison.
            if (row.get(m_DbFields[0]).equals(m_DataKeyList[0])) {
                m_LifeCycleDuration = Long.valueOf(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的时长:" + m_LifeCycleDuration);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[1])) {
                m_LtvEventRecord = row.get(m_DbFields[1]);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的ltv事件记录：" + m_LtvEventRecord);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[2])) {
                m_AdTotalRevenue = Double.parseDouble(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的广告累计收益：" + m_AdTotalRevenue);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[3])) {
                m_AdTotalFirebaseEventRevenue = Double.parseDouble(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的广告Total事件收益：" + m_AdTotalFirebaseEventRevenue);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[4])) {
                m_AdTotalNum = Integer.parseInt(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的广告累积次数：" + m_AdTotalNum);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[5])) {
                m_FirstPurchaseRecord = row.get(m_DbFields[1]).toString();
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的首次内购记录：" + m_FirstPurchaseRecord);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[6])) {
                m_InterstitialTotalRevenue = Double.parseDouble(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的首次内购记录：" + m_InterstitialTotalRevenue);
                }
            } else if (row.get(m_DbFields[0]).equals(m_DataKeyList[7])) {
                m_InterstitialTotalNum = Integer.parseInt(row.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "读取sql中的首次内购记录：" + m_InterstitialTotalNum);
                }
            }
        }
    }

    private void registerLifeCycleTimeLooper() {
        // Ticks are handled on the Looper of the thread that calls init, so that thread must have
        // one, as the main thread does. The Timer thread only posts a message; the duration update
        // and save run in handleMessage.
        Handler _lifeHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                calLifeCycleDuration();
                cacheLifeCycleDuration2Local();
            }
        };
        // First tick after 1 s, then one every 10 s.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, no message is sent, so background time is neither counted nor
                // saved by the timer.
                if (m_IsPauseLifeCycleTimer) {
                    return;
                }
                Message message = new Message();
                message.what = 1;
                _lifeHandler.sendMessage(message);
            }
        }, 1000, 1000 * 10);
    }

    /**
     * The queued action reads m_LifeCycleDuration when it runs, so it stores the total at that
     * moment, which may be newer than the value logged below.
     */
    private void cacheLifeCycleDuration2Local() {
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[0]);
                tempMap.put(m_DbFields[1], String.valueOf(m_LifeCycleDuration));
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储生命周期时长到本地:" + m_LifeCycleDuration);
        }
    }

    private void calLifeCyclePauseDuration() {
        // Time since onPause stamped m_LifeCyclePauseLastTimeStamp; for example, a pause at 1 000
        // 000 ms and a resume at 1 060 000 ms give 60 000.
        m_LifeCyclePauseDuration = System.currentTimeMillis() - m_LifeCyclePauseLastTimeStamp;
    }

    /**
     * Example: onPause at 1 000 000 moves the record stamp there, resume at 1 060 000 sets the
     * pause to 60 000, and a tick at 1 090 000 adds 90 000 − 60 000 = 30 000 ms. The pause is then
     * reset to 0 so that it is removed only once.
     */
    public void calLifeCycleDuration() {
        long curr = System.currentTimeMillis();
        long duration = curr - m_LifeCycleLastRecordTimeStamp;
        if (m_LifeCyclePauseDuration > 0) {
            duration -= m_LifeCyclePauseDuration;
            m_LifeCyclePauseDuration = 0;
        }
        m_LifeCycleDuration += duration;
        m_LifeCycleLastRecordTimeStamp = curr;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "当前时长:" + m_LifeCycleDuration);
        }
    }

    public void onResume() {
        if (!m_IsInited) {
            return;
        }
        // The pause length is measured only when returning from onPause, so a resume without a
        // prior pause subtracts nothing.
        if (m_IsPauseLifeCycleTimer) {
            calLifeCyclePauseDuration();
        }
        m_IsPauseLifeCycleTimer = false;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onResume");
        }
    }

    public void onPause() {
        if (!m_IsInited) {
            return;
        }
        // The flag is raised first so that no timer tick counts time while the pause is being
        // recorded.
        m_IsPauseLifeCycleTimer = true;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onPause");
        }
        // Counts and saves foreground time up to now before stamping the pause start, so the
        // elapsed part is kept and only the background span is subtracted on resume.
        calLifeCycleDuration();
        cacheLifeCycleDuration2Local();
        m_LifeCyclePauseLastTimeStamp = System.currentTimeMillis();
    }

    public void onDestroy() {
        if (!m_IsInited) {
            return;
        }
        try {
            // Exceptions are logged rather than propagated, so teardown continues.
            calLifeCycleDuration();
            cacheLifeCycleDuration2Local();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public long getLifetimeDurationWithMinute() {
        // Elapsed time is folded in first so that the result is current; integer division
        // truncates, so 119 999 ms gives 1 minute.
        calLifeCycleDuration();
        return m_LifeCycleDuration / 1000 / 60;
    }

    public long getLifetimeDurationWithSec() {
        calLifeCycleDuration();
        return m_LifeCycleDuration / 1000;
    }

    public long getLaunchDurationTime() {
        // Seconds since launchAndReadDataTable ran in this process; pauses are included and
        // nothing is persisted.
        return (System.currentTimeMillis() - m_LaunchTimeStamp) / 1000;
    }

    public String getVersion() {
        return m_Version;
    }

    public void setCreateRoleTimeStamp(long timeStamp) {
        m_CreateRoleTimeStamp = timeStamp;
    }

    public long getCreateRoleTimeStamp() {
        return m_CreateRoleTimeStamp;
    }

    public String getLtvEventRecord() {
        return m_LtvEventRecord;
    }

    /**
     * Appends to a comma-separated list without a leading comma on the first entry, so "" becomes
     * "a" and then "a,b"; duplicates are kept. The whole list is rewritten to its row each time.
     */
    public void insertLtvEvent(String name) {
        if (m_LtvEventRecord.equals("")) {
            m_LtvEventRecord += name;
        } else {
            m_LtvEventRecord = m_LtvEventRecord + "," + name;
        }
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[1]);
                tempMap.put(m_DbFields[1], String.valueOf(m_LtvEventRecord));
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储LTV事件到本地:" + m_LtvEventRecord);
        }
    }

    public double getAdTotalRevenue() {
        return m_AdTotalRevenue;
    }

    /**
     * Adds to the in-memory total at once; the queued write stores whatever total exists when it
     * runs.
     */
    public void addAdTotalRevenue(double value) {
        m_AdTotalRevenue = m_AdTotalRevenue + value;
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[2]);
                // BigDecimal(double) takes the exact binary value and DOWN truncates to 6 places,
                // so a total of 0.3 (stored in binary as 0.29999999999999998…) is saved as
                // 0.299999.
                String valueStr = new BigDecimal(m_AdTotalRevenue).setScale(6, RoundingMode.DOWN).toString();
                tempMap.put(m_DbFields[1], valueStr);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储广告累计收益到本地:" + m_AdTotalRevenue);
        }
    }

    public int getAdTotalNum() {
        return m_AdTotalNum;
    }

    /**
     * Unlike the revenue methods, this writes synchronously on the calling thread instead of
     * queuing on SQLiteThread.
     */
    public void addAdTotalNum(int value) {
        m_AdTotalNum = m_AdTotalNum + value;
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put(m_DbFields[0], m_DataKeyList[4]);
        String valueStr = String.valueOf(m_AdTotalNum);
        tempMap.put(m_DbFields[1], valueStr);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储广告累计次数到本地:" + m_AdTotalNum);
        }
    }

    public int getInterstitialTotalNum() {
        return m_InterstitialTotalNum;
    }

    /**
     * Same synchronous write as addAdTotalNum, under the interstitial count key.
     */
    public void addInterstitialTotalNum(int value) {
        m_InterstitialTotalNum = m_InterstitialTotalNum + value;
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put(m_DbFields[0], m_DataKeyList[7]);
        String valueStr = String.valueOf(m_InterstitialTotalNum);
        tempMap.put(m_DbFields[1], valueStr);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储插屏广告累计次数到本地:" + m_InterstitialTotalNum);
        }
    }

    public double getInterstitialTotalRevenue() {
        return m_InterstitialTotalRevenue;
    }

    /**
     * Same queued, 6-place truncated write as addAdTotalRevenue, under the interstitial revenue
     * key.
     */
    public void addInterstitialTotalRevenue(double value) {
        m_InterstitialTotalRevenue = m_InterstitialTotalRevenue + value;
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[6]);
                String valueStr = new BigDecimal(m_InterstitialTotalRevenue).setScale(6, RoundingMode.DOWN).toString();
                tempMap.put(m_DbFields[1], valueStr);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储插屏广告累计收益到本地:" + m_InterstitialTotalRevenue);
        }
    }

    public String getFirstPurchaseRecord() {
        return m_FirstPurchaseRecord;
    }

    /**
     * Sets the flag to "1" and writes it synchronously under the first-purchase key.
     */
    public void setFirstPurchaseRecord(String value) {
        m_FirstPurchaseRecord = "1";
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put(m_DbFields[0], m_DataKeyList[5]);
        String valueStr = m_FirstPurchaseRecord;
        tempMap.put(m_DbFields[1], valueStr);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储首次内购记录到本地:" + m_AdTotalNum);
        }
    }

    public double getAdTotalFirebaseEventRevenue() {
        return m_AdTotalFirebaseEventRevenue;
    }

    /**
     * Resets the event revenue to 0; the queued write stores "0.000000" unless an
     * addFirebaseTotalRevenue call changes the field before the action runs.
     */
    public void clearFirebaseTotalRevenue() {
        m_AdTotalFirebaseEventRevenue = 0;
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[3]);
                String valueStr = new BigDecimal(m_AdTotalFirebaseEventRevenue).setScale(6, RoundingMode.DOWN).toString();
                tempMap.put(m_DbFields[1], valueStr);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
    }

    /**
     * Accumulates into the event revenue row with the same queued, truncated write as
     * addAdTotalRevenue; clearFirebaseTotalRevenue resets it.
     */
    public void addFirebaseTotalRevenue(double value) {
        m_AdTotalFirebaseEventRevenue = m_AdTotalFirebaseEventRevenue + value;
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put(m_DbFields[0], m_DataKeyList[3]);
                String valueStr = new BigDecimal(m_AdTotalFirebaseEventRevenue).setScale(6, RoundingMode.DOWN).toString();
                tempMap.put(m_DbFields[1], valueStr);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_DataTable, tempMap);
            }
        });
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储total事件累计收益到本地:" + m_AdTotalFirebaseEventRevenue);
        }
    }

    public String getUserTag() {
        return m_UserTag;
    }

    /**
     * Held only in memory and never written to the table, so it is empty again after each restart.
     */
    public void setUserTag(String value) {
        m_UserTag = value;
    }

    private void isResetData() {
    }
}
