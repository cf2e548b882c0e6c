package com.talviria.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's key/value tables in app-private SQLite databases. Databases are kept open by name, so
 * a second open of the same name reuses the first, and a call on a name not opened yet opens it
 * with the context of the first open. Every table has an "id" column, its primary key, so
 * replaceData overwrites the row with the same id. All methods are synchronized: callers use it
 * from the main thread and from SQLiteThread.
 */
public class WarriorSQLiteTools {
    private static final String TAG = "WarriorSQLiteTools";
    private static WarriorSQLiteTools m_Inst;

    private Context m_Context;
    private final Map<String, SQLiteDatabase> m_Databases = new HashMap<>();

    public static synchronized WarriorSQLiteTools getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorSQLiteTools();
        }
        return m_Inst;
    }

    public synchronized void openOrCreateDatabase(Context context, String dbName) {
        if (m_Context == null) {
            m_Context = context.getApplicationContext();
        }
        getDatabase(dbName);
    }

    private SQLiteDatabase getDatabase(String dbName) {
        SQLiteDatabase db = m_Databases.get(dbName);
        if (db == null) {
            db = m_Context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            m_Databases.put(dbName, db);
        }
        return db;
    }

    public synchronized void createDataTable(String dbName, String table, Map<String, String> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(field.getKey()).append(' ').append(field.getValue());
            if ("id".equals(field.getKey())) {
                sql.append(" PRIMARY KEY");
            }
        }
        getDatabase(dbName).execSQL(sql.append(')').toString());
    }

    /**
     * Arguments as SQLiteDatabase.query; each row comes back as column name to text. Returns null
     * when the query fails.
     */
    public synchronized List<Map<String, String>> queryData(String dbName, String table, String[] columns, String selection,
                                                            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try (Cursor cursor = getDatabase(dbName).query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            List<Map<String, String>> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            Log.e(TAG, "query " + table + " failed: " + e.getMessage());
            return null;
        }
    }

    public synchronized void replaceData(String dbName, String table, Map<String, String> row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> column : row.entrySet()) {
            values.put(column.getKey(), column.getValue());
        }
        getDatabase(dbName).replace(table, null, values);
    }

    public synchronized void deleteData(String dbName, String table, String whereClause, String[] whereArgs) {
        getDatabase(dbName).delete(table, whereClause, whereArgs);
    }
}
