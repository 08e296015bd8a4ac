/*
 * Room table row for one logged event: when it happened, a tag, a description, a level and
 * optional exception text. All fields are private, so Room maps the columns through the
 * all-arguments constructor and the getter and setter pairs, and renaming an accessor apart from
 * its field can break that mapping.
 */
package com.lannevex.reklamoid.models.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

@Entity
public class EventLogEntity {
    /**
     * No autoGenerate is set on the key, so each row's id comes from whoever builds the entity.
     */
    @PrimaryKey
    private Long eventLogid;
    /**
     * Date is not a type SQLite stores directly, so Room needs a TypeConverter registered on the
     * database to persist this column.
     */
    private Date eventDate;
    private String tag;
    private String description;
    /**
     * Free-form string; nothing in this class restricts which level values are stored.
     */
    private String eventLevel;
    private String exceptionText;

    public EventLogEntity(Long eventLogid, Date eventDate, String tag, String description, String eventLevel, String exceptionText) {
        this.eventLogid = eventLogid;
        this.eventDate = eventDate;
        this.tag = tag;
        this.description = description;
        this.eventLevel = eventLevel;
        this.exceptionText = exceptionText;
    }

    public Long getEventLogid() {
        return eventLogid;
    }

    public void setEventLogid(Long eventLogid) {
        this.eventLogid = eventLogid;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEventLevel() {
        return eventLevel;
    }

    public void setEventLevel(String eventLevel) {
        this.eventLevel = eventLevel;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionText = exceptionText;
    }
}
