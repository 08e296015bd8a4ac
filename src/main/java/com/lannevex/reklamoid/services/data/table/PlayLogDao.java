/*
 * Room DAO for play-log rows, with the SQL held in annotations. getIdsOfLogsAndPlaylists runs both
 * distinct-id queries in one transaction so that the two lists reflect the same table state.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import com.lannevex.reklamoid.models.dto.PlayLogTransformDto;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;

import java.util.Date;
import java.util.List;

@Dao
public abstract class PlayLogDao {

    @Transaction
    public PlayLogTransformDto getIdsOfLogsAndPlaylists() {

        return new PlayLogTransformDto(getPlaylistIds(), getPlaylogIds());
    }


    @Query("SELECT DISTINCT playLogID FROM PlayLogEntity")
    public abstract List<Long> getPlaylogIds();

    @Query("SELECT DISTINCT playlistItemID FROM PlayLogEntity")
    public abstract List<Long> getPlaylistIds();

    @Query("SELECT mediaItemPlayDate FROM PlayLogEntity WHERE playlistItemID=:playlistItemId")
    public abstract List<Date> getPlaydatesOfPlaylistItem(Long playlistItemId);

    /**
     * REPLACE makes a row with a conflicting key overwrite the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void create(PlayLogEntity... playLog);

    @Query("SELECT * FROM PlayLogEntity")
    public abstract List<PlayLogEntity> getPlayLogsForApi();


    /**
     * Deletes by playLogID only; a null id binds NULL and removes nothing.
     */
    @Query("DELETE FROM PlayLogEntity WHERE playLogID=:id")
    public abstract void delete(Long id);
}
