/*
 * Keeps the list it is given as it is, without a copy, so later changes to that list show through
 * the getter.
 */
package com.lannevex.reklamoid.models.dto;

import java.util.List;

/**
 * The ids of the download log rows read for one upload.
 */
public class DownloadLogDto {
    private List<Long> downloadIds;

    public DownloadLogDto(List<Long> downloadIds) {
        this.downloadIds = downloadIds;
    }

    public List<Long> getDownloadIds() {
        return downloadIds;
    }
}
