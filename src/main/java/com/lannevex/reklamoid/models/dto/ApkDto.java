/*
 * Plain holder filled from JSON by field name. Only the version has a setter, so the checksum and
 * the download URL come only from what the server sends.
 */
package com.lannevex.reklamoid.models.dto;

/**
 * An APK offered by the server, or the version this device reports.
 */
public class ApkDto {
    private String apkVersion;
    private String apkFileChecksum;
    private String apkDownloadUrl;

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public String getApkFileChecksum() {
        return apkFileChecksum;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }
}
