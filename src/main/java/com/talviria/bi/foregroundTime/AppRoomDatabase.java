package com.talviria.bi.foregroundTime;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room store of the foreground spans not yet accepted by the BI server.
 */
@Database(entities = {ForegroundTimeLongPair.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {
    public abstract ForegroundTimeLongPairDao longPairDao();
}
