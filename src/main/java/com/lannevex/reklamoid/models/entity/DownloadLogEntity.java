/*
 * Room row for one download: the download id, when it started, its source URL, the title and
 * description given to the request, the expected checksum and when it finished. finishDate is the
 * only field that can change after construction, through setFinishDate.
 */
package com.lannevex.reklamoid.models.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * One download handed to Android's download service, posted to the log server as it is.
 */
@Entity
public class DownloadLogEntity {
    @PrimaryKey
    private Long Id;
    /**
     * This is separate from the primary key Id. The upload test fills it with 0, 1, 2 and so on
     * and leaves Id null.
     */
    private Long downloadId;
    private Date startDate;
    private String url;
    private String title;
    private String description;
    private String checksum;
    /**
     * The upload test gives every row a finishDate and counts these values in the posted JSON.
     */
    private Date finishDate;

    public DownloadLogEntity(Long Id, Long downloadId, Date startDate, String url, String title, String description, String checksum, Date finishDate) {
        this.Id = Id;
        this.downloadId = downloadId;
        this.startDate = startDate;
        this.url = url;
        this.title = title;
        this.description = description;
        this.checksum = checksum;
        this.finishDate = finishDate;
    }

    public Long getId() {
        return Id;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getChecksum() {
        return checksum;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }
}
