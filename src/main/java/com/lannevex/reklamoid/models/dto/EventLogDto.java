/*
 * Immutable apart from the MAC, which setMac can fill in after construction. When serialized with
 * Gson, the field names become the JSON keys, so the description is posted under "desc", the key
 * the log upload test counts.
 */
package com.lannevex.reklamoid.models.dto;

import java.util.Date;

/**
 * An event log row as posted to the log server, with the device's MAC address added.
 */
public class EventLogDto {
    private Long eventId;
    private Date date;
    private String tag;
    private String desc;
    private String level;
    private String mac;
    private String exText;

    public EventLogDto(Long eventId, Date date, String tag, String desc, String level, String mac, String exText) {
        this.eventId = eventId;
        this.date = date;
        this.tag = tag;
        this.desc = desc;
        this.level = level;
        this.mac = mac;
        this.exText = exText;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
