/*
 * Mutable pair of a playlist item id and every date it was played; LogApiRunnable builds one per
 * playlist item and posts the whole list as JSON.
 */
package com.lannevex.reklamoid.models.dto;

import java.util.Date;
import java.util.List;

public class PlayLogDto {
    private Long pId;
    private List<Date> pDates;

    public PlayLogDto(Long pId, List<Date> pDates) {
        this.pId = pId;
        this.pDates = pDates;
    }

    public Long getpId() {
        return pId;
    }

    public void setpId(Long pId) {
        this.pId = pId;
    }

    public List<Date> getpDates() {
        return pDates;
    }

    public void setpDates(List<Date> pDates) {
        this.pDates = pDates;
    }
}
