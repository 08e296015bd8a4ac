package com.lannevex.reklamoid.models.dto;

import java.util.List;

/**
 * The ids of the download log rows read for one upload.
 */
public class DownloadLogDto {
    private List<Long> playlistIds;

    public DownloadLogDto(List<Long> playlistIds) {
        this.playlistIds = playlistIds;
    }

    public List<Long> getPlaylistIds() {
        return playlistIds;
    }
}
