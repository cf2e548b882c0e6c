package com.talviria.thread;

/**
 * The worker that runs database reads and writes, in the order they were queued.
 */
public class SQLiteThread extends WorkerThread {
    private static SQLiteThread m_Inst;

    private SQLiteThread() {
        super("WarriorSQLiteThread");
    }

    public static synchronized SQLiteThread getInstance() {
        if (m_Inst == null) {
            m_Inst = new SQLiteThread();
        }
        return m_Inst;
    }
}
