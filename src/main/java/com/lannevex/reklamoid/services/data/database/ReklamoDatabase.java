/*
 * Defines the app's Room database over five entity tables, uses Converter for column types, and
 * hands out one shared instance through getInstance. Callers reach each table through the abstract
 * DAO accessors. clearAllTables empties every table inside a single transaction.
 */
package com.lannevex.reklamoid.services.data.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

import com.lannevex.reklamoid.models.entity.ConfigurationEntity;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.models.entity.EventLogEntity;
import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;
import com.lannevex.reklamoid.services.data.Converter;
import com.lannevex.reklamoid.services.data.table.ConfigurationDao;
import com.lannevex.reklamoid.services.data.table.DownloadLogDao;
import com.lannevex.reklamoid.services.data.table.EventLogDao;
import com.lannevex.reklamoid.services.data.table.MediaDao;
import com.lannevex.reklamoid.services.data.table.PlayLogDao;

/**
 * With the destructive fallback, raising this version without a migration drops and recreates
 * every table, and all stored rows are lost.
 */
@Database(entities = {EventLogEntity.class,
        MediaEntity.class,
        PlayLogEntity.class,
        ConfigurationEntity.class,
        DownloadLogEntity.class},
        version = 8,
        exportSchema = false)
@TypeConverters(Converter.class)
public abstract class ReklamoDatabase extends RoomDatabase {

    // Set on the first getInstance call and then reused for the rest of the process.
    private static ReklamoDatabase sInstance;

    // Synchronized so that concurrent first calls build only one database. The context passed on
    // any later call is ignored.
    public static synchronized ReklamoDatabase getInstance(Context context) {
        if (sInstance == null)
            sInstance = Room.databaseBuilder(context, ReklamoDatabase.class, "lannevex-database")
                    .fallbackToDestructiveMigration()
                    .build();
        return sInstance;
    }

    //Data Access Object
    public abstract EventLogDao eventLogDao();
    public abstract MediaDao mediaDao();
    public abstract PlayLogDao playLogDao();
    public abstract ConfigurationDao configurationDao();
    public abstract DownloadLogDao downloadLogDao();

    /**
     * Room 1.1 asks every database for this. Play logs go first, as they refer to media rows.
     */
    @Override
    public void clearAllTables() {
        // Room throws here when this is called on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // All the deletes share one transaction, so a failure partway through rolls back and
        // leaves no table half-cleared.
        beginTransaction();
        try {
            for (String table : new String[]{"PlayLogEntity", "MediaEntity", "EventLogEntity", "ConfigurationEntity", "DownloadLogEntity"}) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. An exception from
            // execSQL skips that call, so the deletes are rolled back.
            endTransaction();
        }
    }
}
