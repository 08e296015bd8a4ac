/*
 * Declares access to the download log table. create upserts entries, reads return all rows, the
 * distinct ids wrapped in a DownloadLogDto, or the row for one url, and delete removes a row by
 * id.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import com.lannevex.reklamoid.models.dto.DownloadLogDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;

import java.util.List;

@Dao
public abstract class DownloadLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void create(DownloadLogEntity... downloadLog);

    @Query("SELECT * FROM DownloadLogEntity")
    public abstract List<DownloadLogEntity> getDownloadLogsForApi();

    /**
     * Room runs this body inside a transaction. The DTO carries only the ids from
     * getDownloadLogIds, with duplicates already removed by DISTINCT.
     */
    @Transaction
    public DownloadLogDto getDownloadIdsDto() {
        List<Long> ids = getDownloadLogIds();

        // Returns items for request
        return new DownloadLogDto(ids);
    }

    @Query("SELECT DISTINCT id FROM DownloadLogEntity")
    public abstract List<Long> getDownloadLogIds();

    @Query("SELECT * FROM DownloadLogEntity WHERE url=:url")
    public abstract DownloadLogEntity getDownloadDataByUrl(String url);

    @Query("DELETE FROM DownloadLogEntity WHERE id=:id")
    public abstract void delete(Long id);
}
