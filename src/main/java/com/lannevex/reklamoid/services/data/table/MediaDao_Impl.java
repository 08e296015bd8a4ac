/*
 * Stores and reads MediaEntity rows in a Room-backed SQLite table through one RoomDatabase handed
 * to the constructor. The constructor builds an insert adapter, an update adapter and a shared
 * delete statement once, and every call reuses them. Each write method wraps its work in a
 * transaction, so a thrown error rolls back everything that call changed. Each read method binds a
 * RoomSQLiteQuery, maps the cursor rows to MediaEntity objects and releases the cursor and query
 * in finally. Dates and the mediaIndex list are stored as strings made by Converter, so the write
 * and read conversions must match, and the SQL date filter depends on that string format.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lannevex.reklamoid.models.entity.MediaEntity;
import com.lannevex.reklamoid.services.data.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends MediaDao so that deleteOldAndInsertAll can run the superclass body inside a transaction
 * opened here, while the other abstract methods get their SQL bodies from this class.
 */
public class MediaDao_Impl extends MediaDao {
  /**
   * Database that every statement runs on; it also owns the transactions that the write methods
   * begin and end.
   */
  private final RoomDatabase __db;

  /**
   * One Converter serves both paths: fromDate and fromIntegerList on write, fromDateString and
   * fromIntegerListString on read. Each pair must invert the other or values will not round-trip.
   */
  private final Converter __converter = new Converter();

  /**
   * Built once in the constructor and reused by insertAllAsync for every element of the list it
   * receives.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMediaEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMediaEntity;

  /**
   * One DELETE statement shared across calls; deleteAllAsync has to acquire it and release it each
   * time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAsync;

  public MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a constraint conflict fail the statement instead of replacing the
    // existing row; insertAllAsync then rolls back the whole batch.
    this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `MediaEntity`(`playlistItemID`,`name`,`downloadUrl`,`mediaItemPath`,`checksum`,`contentType`,`startDate`,`endDate`,`duration`,`mediaIndex`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        // Bind indexes 1 to 10 follow the column order in the INSERT text, so the two must change
        // together; nullable fields bind NULL instead of throwing.
        if (value.getPlaylistItemID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getPlaylistItemID());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
        if (value.getMediaItemPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaItemPath());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChecksum());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getContentType());
        }
        final String _tmp;
        // When the converter returns null the column is stored as NULL;
        // getMediasQualifiedForPlayingAsync never selects such a row, because datetime(NULL) is
        // NULL and BETWEEN against NULL is not true.
        _tmp = __converter.fromDate(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromDate(value.getEndDate());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        // Duration is a primitive int, so it is bound with no null check.
        stmt.bindLong(9, value.getDuration());
        final String _tmp_2;
        // The integer list is flattened into one string column; reads rebuild it with
        // fromIntegerListString.
        _tmp_2 = __converter.fromIntegerList(value.getMediaIndex());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
      }
    };
    // Binds the same ten values as the insert, then binds playlistItemID again at index 11 for the
    // WHERE clause, so each entity updates the row that carries its own id.
    this.__updateAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `MediaEntity` SET `playlistItemID` = ?,`name` = ?,`downloadUrl` = ?,`mediaItemPath` = ?,`checksum` = ?,`contentType` = ?,`startDate` = ?,`endDate` = ?,`duration` = ?,`mediaIndex` = ? WHERE `playlistItemID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        if (value.getPlaylistItemID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getPlaylistItemID());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
        if (value.getMediaItemPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaItemPath());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChecksum());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getContentType());
        }
        final String _tmp;
        _tmp = __converter.fromDate(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromDate(value.getEndDate());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        stmt.bindLong(9, value.getDuration());
        final String _tmp_2;
        _tmp_2 = __converter.fromIntegerList(value.getMediaIndex());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        // A null id binds NULL here, and "playlistItemID = NULL" matches no row, so that entity is
        // skipped with no error.
        if (value.getPlaylistItemID() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getPlaylistItemID());
        }
      }
    };
    // No WHERE clause, so running this statement empties the whole table.
    this.__preparedStmtOfDeleteAllAsync = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaEntity";
        return _query;
      }
    };
  }

  @Override
  public void insertAllAsync(final List<MediaEntity> users) {
    // All inserts share one transaction. If one row aborts, the exception propagates and
    // endTransaction runs without setTransactionSuccessful, which undoes the rows already inserted
    // from this list. The method runs on the calling thread and blocks until the commit.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaEntity.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAsync(final MediaEntity... users) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once for each element; an entity whose id matches no row
      // changes nothing and raises no error.
      __updateAdapterOfMediaEntity.handleMultiple(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOldAndInsertAll(final List<MediaEntity> mediaList) {
    __db.beginTransaction();
    try {
      // The superclass body runs inside this transaction, so its delete and insert steps commit
      // together or not at all.
      super.deleteOldAndInsertAll(mediaList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllAsync() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAsync.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllAsync.release(_stmt);
    }
  }

  @Override
  public List<MediaEntity> GetByChecksum(final String checkSum) {
    // Exact equality match. A null checkSum binds NULL, and "checksum = NULL" is never true, so
    // the call then returns an empty list instead of the rows whose checksum is NULL.
    final String _sql = "SELECT * FROM MediaEntity WHERE checksum=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (checkSum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, checkSum);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once by name before the loop; getColumnIndexOrThrow throws
      // if the table lacks any of these columns.
      final int _cursorIndexOfPlaylistItemID = _cursor.getColumnIndexOrThrow("playlistItemID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDownloadUrl = _cursor.getColumnIndexOrThrow("downloadUrl");
      final int _cursorIndexOfMediaItemPath = _cursor.getColumnIndexOrThrow("mediaItemPath");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfMediaIndex = _cursor.getColumnIndexOrThrow("mediaIndex");
      // getCount sizes the list up front; with no matches the loop never runs and an empty list is
      // returned, never null.
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        final Long _tmpPlaylistItemID;
        // isNull is checked first so that a NULL id becomes a null Long instead of the 0 that
        // getLong would give.
        if (_cursor.isNull(_cursorIndexOfPlaylistItemID)) {
          _tmpPlaylistItemID = null;
        } else {
          _tmpPlaylistItemID = _cursor.getLong(_cursorIndexOfPlaylistItemID);
        }
        final String _tmpName;
        // String columns are read directly; a NULL column yields a null field.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        final String _tmpMediaItemPath;
        _tmpMediaItemPath = _cursor.getString(_cursorIndexOfMediaItemPath);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final Date _tmpStartDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfStartDate);
        // The stored date string is parsed back into a Date by the converter that formatted it on
        // write.
        _tmpStartDate = __converter.fromDateString(_tmp);
        final Date _tmpEndDate;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEndDate);
        _tmpEndDate = __converter.fromDateString(_tmp_1);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final List<Integer> _tmpMediaIndex;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMediaIndex);
        _tmpMediaIndex = __converter.fromIntegerListString(_tmp_2);
        // Constructor arguments must keep this order to match MediaEntity's parameters.
        _item = new MediaEntity(_tmpPlaylistItemID,_tmpName,_tmpDownloadUrl,_tmpMediaItemPath,_tmpChecksum,_tmpContentType,_tmpStartDate,_tmpEndDate,_tmpDuration,_tmpMediaIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally returns the pooled RoomSQLiteQuery
      // even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MediaEntity> getMediasQualifiedForPlayingAsync() {
    // Selects rows that have a local file path and whose window contains the current local time.
    // BETWEEN is inclusive, so a row whose endDate equals now still qualifies. datetime() gives
    // NULL for a string SQLite cannot parse, which excludes the row, and because 'localtime' is
    // used the stored dates are compared as local times.
    final String _sql = "SELECT * FROM MediaEntity WHERE mediaItemPath IS NOT NULL AND datetime('now','localtime') BETWEEN datetime(startDate) AND datetime(endDate)";
    // Zero arguments are bound because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPlaylistItemID = _cursor.getColumnIndexOrThrow("playlistItemID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDownloadUrl = _cursor.getColumnIndexOrThrow("downloadUrl");
      final int _cursorIndexOfMediaItemPath = _cursor.getColumnIndexOrThrow("mediaItemPath");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfMediaIndex = _cursor.getColumnIndexOrThrow("mediaIndex");
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        final Long _tmpPlaylistItemID;
        if (_cursor.isNull(_cursorIndexOfPlaylistItemID)) {
          _tmpPlaylistItemID = null;
        } else {
          _tmpPlaylistItemID = _cursor.getLong(_cursorIndexOfPlaylistItemID);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        final String _tmpMediaItemPath;
        _tmpMediaItemPath = _cursor.getString(_cursorIndexOfMediaItemPath);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final Date _tmpStartDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfStartDate);
        _tmpStartDate = __converter.fromDateString(_tmp);
        final Date _tmpEndDate;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEndDate);
        _tmpEndDate = __converter.fromDateString(_tmp_1);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final List<Integer> _tmpMediaIndex;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMediaIndex);
        _tmpMediaIndex = __converter.fromIntegerListString(_tmp_2);
        _item = new MediaEntity(_tmpPlaylistItemID,_tmpName,_tmpDownloadUrl,_tmpMediaItemPath,_tmpChecksum,_tmpContentType,_tmpStartDate,_tmpEndDate,_tmpDuration,_tmpMediaIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean IsMediaChecksumExists(final String checkSum) {
    // Uses LIKE, not =, so an ASCII case difference still matches, and a % or _ inside checkSum
    // acts as a wildcard. COUNT(1)>0 gives a single row holding 1 or 0; a null checkSum makes LIKE
    // NULL, the count 0 and the result false.
    final String _sql = "SELECT COUNT(1)>0 FROM MediaEntity WHERE checksum LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (checkSum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, checkSum);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      // An aggregate with no GROUP BY always yields exactly one row, so the else branch is only a
      // fallback.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MediaEntity> getNotDownloadedFiles() {
    // Rows whose mediaItemPath is still NULL, meaning no local file path has been recorded for
    // them.
    final String _sql = "SELECT * FROM MediaEntity WHERE mediaItemPath IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPlaylistItemID = _cursor.getColumnIndexOrThrow("playlistItemID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDownloadUrl = _cursor.getColumnIndexOrThrow("downloadUrl");
      final int _cursorIndexOfMediaItemPath = _cursor.getColumnIndexOrThrow("mediaItemPath");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfMediaIndex = _cursor.getColumnIndexOrThrow("mediaIndex");
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        final Long _tmpPlaylistItemID;
        if (_cursor.isNull(_cursorIndexOfPlaylistItemID)) {
          _tmpPlaylistItemID = null;
        } else {
          _tmpPlaylistItemID = _cursor.getLong(_cursorIndexOfPlaylistItemID);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        final String _tmpMediaItemPath;
        _tmpMediaItemPath = _cursor.getString(_cursorIndexOfMediaItemPath);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final Date _tmpStartDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfStartDate);
        _tmpStartDate = __converter.fromDateString(_tmp);
        final Date _tmpEndDate;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEndDate);
        _tmpEndDate = __converter.fromDateString(_tmp_1);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final List<Integer> _tmpMediaIndex;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMediaIndex);
        _tmpMediaIndex = __converter.fromIntegerListString(_tmp_2);
        _item = new MediaEntity(_tmpPlaylistItemID,_tmpName,_tmpDownloadUrl,_tmpMediaItemPath,_tmpChecksum,_tmpContentType,_tmpStartDate,_tmpEndDate,_tmpDuration,_tmpMediaIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MediaEntity> getNotDownloadedFilesWithDistinctChecksums() {
    // GROUP BY checksum returns one row per distinct checksum among the rows not yet downloaded.
    // For duplicates SQLite picks which row supplies the other columns. For example, three pending
    // rows that share one checksum come back as a single entity, and all NULL checksums fall into
    // one group.
    final String _sql = "SELECT * FROM MediaEntity WHERE mediaItemPath IS NULL GROUP BY checksum";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPlaylistItemID = _cursor.getColumnIndexOrThrow("playlistItemID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDownloadUrl = _cursor.getColumnIndexOrThrow("downloadUrl");
      final int _cursorIndexOfMediaItemPath = _cursor.getColumnIndexOrThrow("mediaItemPath");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfMediaIndex = _cursor.getColumnIndexOrThrow("mediaIndex");
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        final Long _tmpPlaylistItemID;
        if (_cursor.isNull(_cursorIndexOfPlaylistItemID)) {
          _tmpPlaylistItemID = null;
        } else {
          _tmpPlaylistItemID = _cursor.getLong(_cursorIndexOfPlaylistItemID);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        final String _tmpMediaItemPath;
        _tmpMediaItemPath = _cursor.getString(_cursorIndexOfMediaItemPath);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final Date _tmpStartDate;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfStartDate);
        _tmpStartDate = __converter.fromDateString(_tmp);
        final Date _tmpEndDate;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEndDate);
        _tmpEndDate = __converter.fromDateString(_tmp_1);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final List<Integer> _tmpMediaIndex;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfMediaIndex);
        _tmpMediaIndex = __converter.fromIntegerListString(_tmp_2);
        _item = new MediaEntity(_tmpPlaylistItemID,_tmpName,_tmpDownloadUrl,_tmpMediaItemPath,_tmpChecksum,_tmpContentType,_tmpStartDate,_tmpEndDate,_tmpDuration,_tmpMediaIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
