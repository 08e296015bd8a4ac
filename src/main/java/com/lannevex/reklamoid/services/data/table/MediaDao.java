/*
 * Declares access to the media table. It offers lookups by checksum, the downloaded items whose
 * date window contains the current local time, the rows that still lack a file path, and updates.
 * It also offers a transactional replacement of the whole table.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;
import android.arch.persistence.room.Update;

import com.lannevex.reklamoid.models.entity.MediaEntity;

import java.util.List;

@Dao
public abstract class MediaDao {

    @Query("SELECT * FROM MediaEntity WHERE checksum=:checksum")
    public abstract List<MediaEntity> GetByChecksum(String checksum);

    /**
     * COUNT(1)>0 yields 1 or 0, which is read as true or false. LIKE makes the match ignore case
     * for ASCII letters.
     */
    @Query("SELECT COUNT(1)>0 FROM MediaEntity WHERE checksum LIKE :checksum")
    public abstract boolean IsMediaChecksumExists(String checksum);

    /**
     * BETWEEN includes both ends. A row whose startDate or endDate cannot be parsed by datetime()
     * gives NULL and is left out.
     */
    @Query("SELECT * FROM MediaEntity WHERE mediaItemPath IS NOT NULL AND datetime('now','localtime') " +
            "BETWEEN datetime(startDate) AND datetime(endDate)")
    public abstract List<MediaEntity> getMediasQualifiedForPlayingAsync();

    /**
     * Room runs both steps in one transaction, so if the insert fails, the delete is rolled back
     * and the old rows remain.
     */
    @Transaction
    public void deleteOldAndInsertAll(List<MediaEntity> newMedias) {
        deleteAllAsync();
        insertAllAsync(newMedias);
    }

    /**
     * No conflict strategy is set, so the default ABORT applies and a duplicate key makes the
     * insert throw.
     */
    @Insert
    public abstract void insertAllAsync(List<MediaEntity> mediaEntities);

    @Query("DELETE FROM MediaEntity")
    public abstract void deleteAllAsync();

    @Update
    public abstract void updateAsync(MediaEntity... mediaEntities);

    @Query("SELECT * FROM MediaEntity WHERE mediaItemPath IS NULL")
    public abstract List<MediaEntity> getNotDownloadedFiles();

    /**
     * GROUP BY keeps one row per checksum, and SQLite chooses which row's other columns are
     * returned.
     */
    @Query("SELECT * FROM MediaEntity WHERE mediaItemPath IS NULL GROUP BY checksum")
    public abstract List<MediaEntity> getNotDownloadedFilesWithDistinctChecksums();
}
