/*
 * Room table of key and value pairs. The key is the primary key and can never be null, so the
 * table holds at most one value per key. The value itself may be null.
 */
package com.lannevex.reklamoid.models.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One stored setting: the key is the text of a string resource, see DbPreferenceHelper.
 */
@Entity
public class ConfigurationEntity {
    @PrimaryKey
    @NonNull
    private String deviceKey;
    private String deviceValue;

    public ConfigurationEntity(@NonNull String deviceKey, String deviceValue) {
        this.deviceKey = deviceKey;
        this.deviceValue = deviceValue;
    }

    @NonNull
    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDeviceValue() {
        return deviceValue;
    }
}
