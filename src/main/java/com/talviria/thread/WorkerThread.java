package com.talviria.thread;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A single background thread that runs queued handlers one at a time, in the order they were
 * added. It starts with the first handler, and a handler that throws does not stop it.
 */
class WorkerThread {
    private final String m_Name;
    private final LinkedBlockingQueue<Handler> m_Queue = new LinkedBlockingQueue<>();
    private Thread m_Thread;

    WorkerThread(String name) {
        m_Name = name;
    }

    public void addHandler(Handler handler) {
        m_Queue.add(handler);
        synchronized (this) {
            if (m_Thread == null) {
                m_Thread = new Thread(this::loop, m_Name);
                m_Thread.setDaemon(true);
                m_Thread.start();
            }
        }
    }

    private void loop() {
        while (true) {
            try {
                m_Queue.take().action();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                Log.e(m_Name, "handler failed: " + e);
            }
        }
    }
}
