/*
 * Declares a key-value store over the ConfigurationEntity table: create upserts entries, replacing
 * any conflicting row, and get returns the value of the first key matching a LIKE pattern.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.lannevex.reklamoid.models.entity.ConfigurationEntity;

@Dao
public abstract class ConfigurationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void create(ConfigurationEntity... entity);

    @Query("SELECT deviceValue FROM ConfigurationEntity WHERE deviceKey LIKE :key LIMIT 1")
    public abstract String get(String key);
}
