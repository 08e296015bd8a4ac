/*
 * Declares access to the event log table. create upserts events, getEventLogsForApi maps every row
 * into an EventLogDto ordered by event date, and delete removes one event by id.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.lannevex.reklamoid.models.dto.EventLogDto;
import com.lannevex.reklamoid.models.entity.EventLogEntity;

import java.util.List;

@Dao
public abstract class EventLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void create(EventLogEntity... entity);

    /**
     * The aliases rename columns to the names the DTO mapping reads, for example eventLogid
     * becomes eventId. desc is quoted because it is an SQL keyword.
     */
    @Query("SELECT eventLogid as eventId, description as 'desc', tag, " +
            "eventDate as date, eventLevel as level, exceptionText as exText " +
            "FROM EventLogEntity ORDER BY eventDate")
    public abstract List<EventLogDto> getEventLogsForApi();

    @Query("DELETE FROM EventLogEntity WHERE eventLogid=:id")
    public abstract void delete(Long id);
}
