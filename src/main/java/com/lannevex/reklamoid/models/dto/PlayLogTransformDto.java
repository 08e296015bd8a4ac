/*
 * Holds two id lists returned together by the play-log DAO: the playlist item ids used to group
 * play dates, and the play-log row ids to delete once the upload succeeds. The constructor sets
 * playLogIds, whose field is declared at the bottom of the class.
 */
package com.lannevex.reklamoid.models.dto;

import java.util.List;

public class PlayLogTransformDto {
    private List<Long> playlistIds;

    public PlayLogTransformDto(List<Long> playlistIds, List<Long> playLogIds) {
        this.playlistIds = playlistIds;
        this.playLogIds = playLogIds;
    }

    public List<Long> getPlaylistIds() {
        return playlistIds;
    }

    public void setPlaylistIds(List<Long> playlistIds) {
        this.playlistIds = playlistIds;
    }

    public List<Long> getPlayLogIds() {
        return playLogIds;
    }

    public void setPlayLogIds(List<Long> playLogIds) {
        this.playLogIds = playLogIds;
    }

    private List<Long> playLogIds;
}
