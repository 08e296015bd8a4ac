/*
 * Contract for reading and writing the device's stored settings: server secret, screen id,
 * playlist URI, media database version, and the app-update download, checksum and version-report
 * states; each getter pairs with a setter for the same setting.
 */
package com.lannevex.reklamoid.utils;

public interface IPreferencesHelper {
    String getSecret();

    void setSecret(String secret);

    String getScreenId();

    void setScreenId(String screenId);

    void setPlaylistUri(String uri);

    String getPlaylistUri();

    void setMediaDbVersion(int dbVersion);

    Integer getMediaDbVersion();

    void setApkDownloadState(String apkDownloadState);

    String getApkDownloadState();

    void setApkChecksum(String apkChecksum);

    String getApkChecksum();

    void setApkVersionSendState(String apkVersionSendState);

    String getApkVersionSendState();
}
