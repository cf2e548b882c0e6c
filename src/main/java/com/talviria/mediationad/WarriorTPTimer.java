/*
 * Runs one delayed callback at a time on the main thread. start ignores a null callback and
 * refuses while a task is pending, cancel removes the pending task, and isRunning reports whether
 * one is waiting. The pending Runnable field serves both as the handle for removeCallbacks and as
 * the running flag.
 */
package com.talviria.mediationad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talviria.core.WarriorGame;

public class WarriorTPTimer {

    private static final String TAG = "WarriorTPTimer";

    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private Runnable m_PendingRunnable;

    public interface TimerCallback {
        void onTimeUp();
    }

    public void start(long delayMs, TimerCallback callback) {
        if (callback == null) return;

        if (isRunning()) {
            Log.e(TAG, "start: 有延迟任务正在执行");
            return;
        }

        if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "start: delayMillis=" + delayMs);

        m_PendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback runs, so onTimeUp may call start again.
                m_PendingRunnable = null;
                if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "onTimeUp");
                callback.onTimeUp();
            }
        };
        m_MainHandler.postDelayed(m_PendingRunnable, delayMs);
    }

    public void cancel() {
        if (m_PendingRunnable != null) {
            m_MainHandler.removeCallbacks(m_PendingRunnable);
            m_PendingRunnable = null;
        }
    }

    public boolean isRunning() {
        return m_PendingRunnable != null;
    }
}
