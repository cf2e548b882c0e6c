package com.talviria.thread;

/**
 * The worker that runs network requests, off the main thread; replies arrive on it.
 */
public class HttpThread extends WorkerThread {
    private static HttpThread m_Inst;

    private HttpThread() {
        super("WarriorHttpThread");
    }

    public static synchronized HttpThread getInstance() {
        if (m_Inst == null) {
            m_Inst = new HttpThread();
        }
        return m_Inst;
    }
}
