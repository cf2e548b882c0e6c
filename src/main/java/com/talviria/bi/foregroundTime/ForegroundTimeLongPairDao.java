/*
 * Room access to the pending foreground spans. insert adds a span with a generated id, getAll
 * reads every pending row, and delete removes a row by its primary key.
 */
package com.talviria.bi.foregroundTime;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ForegroundTimeLongPairDao {
    @Insert
    void insert(ForegroundTimeLongPair longPair);

    @Query("SELECT * FROM ForegroundTimeLongPair")
    List<ForegroundTimeLongPair> getAll();

    @Delete
    void delete(ForegroundTimeLongPair longPair);
}
