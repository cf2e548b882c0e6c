/*
 * Measures how long the app stays in the foreground and reports each span to a BI endpoint,
 * keeping spans in a Room database until the server accepts them. onResume stamps the start time,
 * and onPause computes the elapsed span and passes it to uploadEvent. On the SQLiteThread queue,
 * uploadEvent stores the span and then queues an HTTP task on HttpThread for every stored row, new
 * and older. A row is deleted, again through SQLiteThread, only after a 200 response, so failed or
 * skipped uploads are retried on a later pause. init must run before uploads take effect; a
 * zero-diff flush requested earlier is remembered and replayed at the end of init.
 */
package com.talviria.bi.foregroundTime;

import android.app.Activity;
import android.util.Log;

import androidx.room.Room;

import com.talviria.adjust.WarriorAdjust;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.thread.SQLiteThread;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

// 前台时长上传
public class WarriorTrackingForegroundTime {

    private AppRoomDatabase m_appDatabase;
    private ExecutorService m_DbExecutor;

    private static final String TAG = "WarriorForegroundTime";

    private static WarriorTrackingForegroundTime m_Inst;
    private Activity m_BindActivity;

    private ExecutorService m_executorService;

    private String m_DataTable = "warrior_foreground_time";

    private boolean m_isInit = false;
    /**
     * Records that a flush-only upload was requested before init, so init can run it once.
     */
    private boolean m_initUpload = false;

    /**
     * Start of the current foreground span in epoch milliseconds; set by init and onResume, read
     * by onPause.
     */
    private long m_EnterForegroundTime;

    public WarriorTrackingForegroundTime(){}

    public static WarriorTrackingForegroundTime getInstance() {
        if(m_Inst == null)
        {
            m_Inst = new WarriorTrackingForegroundTime();
        }

        return m_Inst;
    }

    public void init(Activity act)
    {
        m_BindActivity = act;

        m_EnterForegroundTime = System.currentTimeMillis();

        // Room's queries and transactions run on this single named thread. Its handler logs and
        // stops only CursorWindowAllocationException and forwards every other throwable to the
        // default handler, if one is set.
        m_DbExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "WarriorForegroundTimeRoom");
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if ("android.database.CursorWindowAllocationException".equals(e.getClass().getName())) {
                            Log.e(TAG, "CursorWindow分配失败,已兜底拦截(设备内存不足): " + e.getMessage());
                        } else {
                            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                            if (defaultHandler != null) {
                                defaultHandler.uncaughtException(t, e);
                            }
                        }
                    }
                });
                return thread;
            }
        });

        // The database file is named after m_DataTable's value.
        m_appDatabase = Room.databaseBuilder(act,
                        AppRoomDatabase.class, m_DataTable)
                .setQueryExecutor(m_DbExecutor)
                .setTransactionExecutor(m_DbExecutor)
                .build();

        m_isInit = true;
        // Replays the flush requested before init: uploadEvent(0L, 0L) inserts nothing and only
        // resends the stored rows.
        if(m_initUpload)
        {
            m_initUpload = false;

            uploadEvent(0L, 0L);
        }
    }

    public void onResume(){
        m_EnterForegroundTime = System.currentTimeMillis();
    }

    public void onPause(){
        if(m_executorService == null)
            m_executorService = Executors.newSingleThreadExecutor();

        long timeCur = System.currentTimeMillis();
        // Example: resumed at 1000 ms and paused at 61000 ms gives a diff of 60000 ms with an
        // eventTime of 61000.
        uploadEvent(timeCur - m_EnterForegroundTime, timeCur);
    }

    public void uploadEvent(final long diff, final long eventTime){
        if(!m_isInit)
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "未初始化！");
            }
            // Only a zero diff is remembered for later; a nonzero span passed before init is not
            // stored anywhere and is lost.
            if(diff == 0L)
            {
                m_initUpload = true;
            }
            return;
        }

        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // A diff that is zero or negative skips the insert, so the task only resends every
                // pending row.
                if(diff > 0L)
                {
                    ForegroundTimeLongPair longPair = new ForegroundTimeLongPair();
                    longPair.duration = diff;
                    longPair.eventTime = eventTime;
                    m_appDatabase.longPairDao().insert(longPair);
                }

                // Each row gets its own HTTP task; a row stays in the result of every later call
                // until a 200 response deletes it.
                for(final ForegroundTimeLongPair longPair : m_appDatabase.longPairDao().getAll())
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.d(TAG, "开始上传时长: " + Long.toString(longPair.duration) + "______" + Long.toString(longPair.eventTime));
                    }

                    HttpThread.getInstance().addHandler(new Handler() {
                        @Override
                        public void action() {
                            event2BIAnalytics(longPair);
                        }
                    });
                }
            }
        });
    }

    public void onDestroy()
    {
        if(m_executorService != null)
        {
            m_executorService.shutdown();

            m_executorService = null;
        }

        if(m_DbExecutor != null)
        {
            m_DbExecutor.shutdown();
            m_DbExecutor = null;
        }
    }

    /**
     * Runs on HttpThread and blocks on a GET that carries the package name, adid, duration, event
     * time and an index built from the Android ID and the event time.
     */
    private void event2BIAnalytics(final ForegroundTimeLongPair longPair) {
        if(m_BindActivity == null)
        {
            return;
        }

        String adid = WarriorAdjust.getInstance().getAdid();

        // With no adid the request is skipped and the row stays stored for a later retry.
        if("".equals(adid))
        {
            return;
        }

        String path = String.format(Locale.US, "https://warrior-bi.example/bi/receive/add/duration?appId=%s&eventId=%s&duration=%d&eventTime=%d&eventIndex=%s_%d", m_BindActivity.getPackageName(), adid, longPair.duration, longPair.eventTime, WarriorTouristLogin.getInstance().getAndroidId(m_BindActivity), longPair.eventTime);

        HttpsURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpsURLConnection) new URL(path).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.connect();

            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "event2BIAnalytics 上传状态: " + Integer.toString(httpURLConnection.getResponseCode()));
            }

            // Any status other than 200, and any exception caught below, leaves the row in the
            // database. The delete is posted back to the SQLiteThread queue instead of running on
            // this HTTP thread.
            int status = httpURLConnection.getResponseCode();
            if(status == HttpsURLConnection.HTTP_OK)
            {
                SQLiteThread.getInstance().addHandler(new Handler() {
                    @Override
                    public void action() {
                        m_appDatabase.longPairDao().delete(longPair);
                    }
                });
            }
        } catch (Exception e) {
        } finally {
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
    }
}
