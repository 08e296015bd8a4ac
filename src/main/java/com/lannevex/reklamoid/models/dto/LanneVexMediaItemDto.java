/*
 * Mutable bean: every field has a setter, and every field except the two dates has a getter.
 * mediaIndex is a single int, unlike the list that MediaEntity carries, so an item listed at
 * several indexes needs one object per index.
 */
package com.lannevex.reklamoid.models.dto;

import java.util.Date;

/**
 * One play of a media item at one index of the playlist.
 */
public class LanneVexMediaItemDto {
    private Long playlistItemID;
    /**
     * This is an int, so an unset index reads as 0 and never as null, while the Long
     * playlistItemID reads as null.
     */
    private int mediaIndex;
    private String contentType;
    private int duration;
    private Date startDate;
    private Date endDate;
    private String mediaItemPath;

    public Long getPlaylistItemID() {
        return playlistItemID;
    }

    public void setPlaylistItemID(Long playlistItemID) {
        this.playlistItemID = playlistItemID;
    }

    public int getMediaIndex() {
        return mediaIndex;
    }

    public void setMediaIndex(int mediaIndex) {
        this.mediaIndex = mediaIndex;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMediaItemPath() {
        return mediaItemPath;
    }

    public void setMediaItemPath(String mediaItemPath) {
        this.mediaItemPath = mediaItemPath;
    }
}
