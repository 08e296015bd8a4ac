/*
 * Room table row recording one playback of a playlist item at a given date. The foreign key ties
 * playlistItemID to the playlistItemID column of MediaEntity with CASCADE, so deleting a media row
 * also removes its play history. The index on that column lets lookups and cascading deletes avoid
 * scanning the whole table.
 */
package com.lannevex.reklamoid.models.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Date;

@Entity(
        foreignKeys = @ForeignKey(
                entity = MediaEntity.class,
                parentColumns = "playlistItemID",
                childColumns = "playlistItemID",
                onDelete = ForeignKey.CASCADE
        ),
        indices = {
                @Index(value = {"playlistItemID"})
        }
)
public class PlayLogEntity {
    public PlayLogEntity(Long playLogID, Long playlistItemID, @NonNull Date mediaItemPlayDate) {
        this.playLogID = playLogID;
        this.playlistItemID = playlistItemID;
        this.mediaItemPlayDate = mediaItemPlayDate;
    }

    @PrimaryKey
    private Long playLogID;
    // A null playlistItemID skips the foreign key check in SQLite; a non-null value must match an
    // existing MediaEntity row or the insert fails.
    private Long playlistItemID;
    // Because of NonNull, Room creates this column as NOT NULL, so inserting a row with a null
    // play date fails.
    @NonNull
    private Date mediaItemPlayDate;

    public Long getPlayLogID() {
        return playLogID;
    }

    public void setPlayLogID(Long playLogID) {
        this.playLogID = playLogID;
    }

    public Long getPlaylistItemID() {
        return playlistItemID;
    }

    public void setPlaylistItemID(Long playlistItemID) {
        this.playlistItemID = playlistItemID;
    }

    @NonNull
    public Date getMediaItemPlayDate() {
        return mediaItemPlayDate;
    }

    public void setMediaItemPlayDate(@NonNull Date mediaItemPlayDate) {
        this.mediaItemPlayDate = mediaItemPlayDate;
    }
}
