package com.talviria.thread;

/**
 * One queued task of a worker thread (HttpThread, SQLiteThread); action runs on that worker.
 */
public abstract class Handler {
    public abstract void action();
}
