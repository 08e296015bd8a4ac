/*
 * String constants naming the APK version send states; the install step stores INSTALLING in
 * preferences.
 */
package com.lannevex.reklamoid.models.dto;

public class ApkVersionSendStateDto {
    public static final String SENT = "SENT";
    public static final String NOT_SEND = "NOT_SEND";
    public static final String INSTALLING = "INSTALLING";
}
