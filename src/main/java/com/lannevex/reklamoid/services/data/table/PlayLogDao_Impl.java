/*
 * Stores and reads play-log rows in the PlayLogEntity table through Room: each row holds a log id,
 * a playlist item id and a play date kept in the string form that Converter produces. Writes go
 * through one insertion adapter and one shared delete statement, both built once in the
 * constructor against the same database, and each write runs in its own transaction. Reads build a
 * one-off query, copy the cursor rows into plain Java values, and release the cursor and query in
 * a finally block. The id-summary method runs the superclass's own logic inside a transaction
 * instead of running SQL here.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lannevex.reklamoid.models.dto.PlayLogTransformDto;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;
import com.lannevex.reklamoid.services.data.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class PlayLogDao_Impl extends PlayLogDao {
  /**
   * Database that every statement and transaction in this class runs against; the adapter and the
   * delete statement below are bound to it as well.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; it compiles the INSERT OR REPLACE statement and fills
   * it for each entity through bind.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPlayLogEntity;

  /**
   * Shared delete statement; it is acquired before each use and released afterwards so it can be
   * reused, as delete does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public PlayLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlayLogEntity = new EntityInsertionAdapter<PlayLogEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing row on a unique key replaces that
        // row instead of failing the insert.
        return "INSERT OR REPLACE INTO `PlayLogEntity`(`playLogID`,`playlistItemID`,`mediaItemPlayDate`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlayLogEntity value) {
        // Placeholders are 1-based and follow the column order in the query above; null ids are
        // bound as SQL NULL rather than unboxed, which would throw.
        if (value.getPlayLogID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getPlayLogID());
        }
        if (value.getPlaylistItemID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getPlaylistItemID());
        }
        final String _tmp;
        // The date is stored in Converter's string form; a null result is written as NULL.
        _tmp = Converter.fromDate(value.getMediaItemPlayDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Comparing with = against a NULL parameter matches no rows, so delete(null) removes
        // nothing.
        final String _query = "DELETE FROM PlayLogEntity WHERE playLogID=?";
        return _query;
      }
    };
  }

  @Override
  public void create(PlayLogEntity... entities) {
    // All entities in one call are inserted in a single transaction: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlayLogEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PlayLogTransformDto getIdsOfLogsAndPlaylists() {
    __db.beginTransaction();
    try {
      // Whatever queries the superclass runs here share one transaction, so they see one
      // consistent state of the table and an exception rolls all of it back.
      PlayLogTransformDto _result = super.getIdsOfLogsAndPlaylists();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Long id) {
    // The shared statement is acquired before the transaction starts, and the finally block hands
    // it back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindLong(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<PlayLogEntity> getPlayLogsForApi() {
    final String _sql = "SELECT * FROM PlayLogEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop; getColumnIndexOrThrow fails at
      // once if the result lacks one of these columns.
      final int _cursorIndexOfPlayLogID = _cursor.getColumnIndexOrThrow("playLogID");
      final int _cursorIndexOfPlaylistItemID = _cursor.getColumnIndexOrThrow("playlistItemID");
      final int _cursorIndexOfMediaItemPlayDate = _cursor.getColumnIndexOrThrow("mediaItemPlayDate");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<PlayLogEntity> _result = new ArrayList<PlayLogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PlayLogEntity _item;
        final Long _tmpPlayLogID;
        // getLong cannot return null, so a NULL column is detected first and kept as null in the
        // entity.
        if (_cursor.isNull(_cursorIndexOfPlayLogID)) {
          _tmpPlayLogID = null;
        } else {
          _tmpPlayLogID = _cursor.getLong(_cursorIndexOfPlayLogID);
        }
        final Long _tmpPlaylistItemID;
        if (_cursor.isNull(_cursorIndexOfPlaylistItemID)) {
          _tmpPlaylistItemID = null;
        } else {
          _tmpPlaylistItemID = _cursor.getLong(_cursorIndexOfPlaylistItemID);
        }
        final Date _tmpMediaItemPlayDate;
        final String _tmp;
        // The stored date string is turned back into a Date by Converter, the reverse of the
        // conversion done in bind.
        _tmp = _cursor.getString(_cursorIndexOfMediaItemPlayDate);
        _tmpMediaItemPlayDate = Converter.fromDateString(_tmp);
        _item = new PlayLogEntity(_tmpPlayLogID,_tmpPlaylistItemID,_tmpMediaItemPlayDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing returns the query object to Room's shared pool; it runs after the cursor closes,
      // even when reading throws.
      _statement.release();
    }
  }

  @Override
  public List<Long> getPlaylistIds() {
    // DISTINCT collapses repeats, so an item played five times appears once; rows whose
    // playlistItemID is NULL give a single null entry.
    final String _sql = "SELECT DISTINCT playlistItemID FROM PlayLogEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getPlaylogIds() {
    // Same shape as getPlaylistIds, but over playLogID.
    final String _sql = "SELECT DISTINCT playLogID FROM PlayLogEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Date> getPlaydatesOfPlaylistItem(Long playlistItemID) {
    // Returns one date per matching row; a null playlistItemID is bound as NULL and, since = never
    // matches NULL, yields an empty list.
    final String _sql = "SELECT mediaItemPlayDate FROM PlayLogEntity WHERE playlistItemID=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (playlistItemID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, playlistItemID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Date> _result = new ArrayList<Date>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Date _item;
        final String _tmp;
        _tmp = _cursor.getString(0);
        _item = Converter.fromDateString(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
