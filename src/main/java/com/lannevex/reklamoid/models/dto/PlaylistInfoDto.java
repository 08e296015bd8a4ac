/*
 * Read-only holder filled by JSON parsing, with no setters. Its items are MediaEntity objects, the
 * same Room entity type the app stores, and its version is a plain int.
 */
package com.lannevex.reklamoid.models.dto;

import com.lannevex.reklamoid.models.entity.MediaEntity;

import java.util.List;

/**
 * A playlist as the server sends it: its version and its items.
 */
public class PlaylistInfoDto {
    private int version;
    private List<MediaEntity> playlistItems;

    public int getVersion() {
        return version;
    }

    public List<MediaEntity> getPlaylistItems() {
        return playlistItems;
    }
}
