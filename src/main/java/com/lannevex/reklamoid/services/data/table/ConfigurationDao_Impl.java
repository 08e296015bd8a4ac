/*
 * Implements the configuration store on a RoomDatabase. Writes go through one insertion adapter,
 * built once in the constructor, inside a transaction. Reads borrow a pooled query and return at
 * most one value.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.lannevex.reklamoid.models.entity.ConfigurationEntity;

public class ConfigurationDao_Impl extends ConfigurationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfConfigurationEntity;

  public ConfigurationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds the key to slot 1 and the value to slot 2, in the column order of
    // createQuery, and stores null fields as SQL NULL.
    this.__insertionAdapterOfConfigurationEntity = new EntityInsertionAdapter<ConfigurationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ConfigurationEntity`(`deviceKey`,`deviceValue`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationEntity value) {
        if (value.getDeviceKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceKey());
        }
        if (value.getDeviceValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceValue());
        }
      }
    };
  }

  @Override
  public void create(ConfigurationEntity... entity) {
    // All entities of one call share a single transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigurationEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String get(String deviceKey) {
    final String _sql = "SELECT deviceValue FROM ConfigurationEntity WHERE deviceKey LIKE ? LIMIT 1";
    // Borrows a pooled statement with one argument slot. It goes back to the pool only in the
    // finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and deviceKey LIKE NULL matches no row, so the method then returns
    // null.
    if (deviceKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // No matching row and a stored NULL value both come back as null, so a caller cannot tell a
      // missing key from a null value.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
