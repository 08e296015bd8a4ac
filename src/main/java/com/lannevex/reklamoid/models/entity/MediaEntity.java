/*
 * Room row and JSON shape for one playlist item. It holds where to fetch the file, the checksum
 * that names and checks the file, the content type, the active date range, the display duration
 * and the playlist positions it fills. Only mediaItemPath can change after construction. Several
 * rows may share one checksum and so one file, and the receiver test expects each of them to get
 * that file's path.
 */
package com.lannevex.reklamoid.models.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;
import java.util.List;

/**
 * One playlist item as the server sends it. mediaItemPath stays null until its file is on the
 * device.
 */
@Entity
public class MediaEntity {
    @PrimaryKey
    private Long playlistItemID;
    private String name;
    private String downloadUrl;
    private String mediaItemPath;
    /**
     * Rows are looked up by this value once a download completes, and two rows with the same value
     * both receive the downloaded file's path.
     */
    private String checksum;
    private String contentType;
    private Date startDate;
    private Date endDate;
    private int duration;
    /**
     * This is a list because one item can fill several playlist positions. Room can store List and
     * Date fields only through a registered type converter. The tests pass null here.
     */
    private List<Integer> mediaIndex;

    public MediaEntity(Long playlistItemID, String name, String downloadUrl, String mediaItemPath, String checksum, String contentType, Date startDate, Date endDate, int duration, List<Integer> mediaIndex) {
        this.playlistItemID = playlistItemID;
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.mediaItemPath = mediaItemPath;
        this.checksum = checksum;
        this.contentType = contentType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.duration = duration;
        this.mediaIndex = mediaIndex;
    }

    public Long getPlaylistItemID() {
        return playlistItemID;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMediaItemPath() {
        return mediaItemPath;
    }

    public void setMediaItemPath(String mediaItemPath) {
        this.mediaItemPath = mediaItemPath;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getDuration() {
        return duration;
    }

    public List<Integer> getMediaIndex() {
        return mediaIndex;
    }
}
