package com.talviria.bi.foregroundTime;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One foreground span waiting for upload: its length and the time it ended, both in ms.
 */
@Entity
public class ForegroundTimeLongPair {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long duration;
    public long eventTime;
}
