/*
 * Implements the download log table on a RoomDatabase. The constructor builds two reusable
 * objects: an insertion adapter that binds all eight columns, turning both dates into strings
 * through Converter, and a shared DELETE statement. Each write, and getDownloadIdsDto, runs in its
 * own transaction, which commits only when setTransactionSuccessful is reached. Reads borrow a
 * pooled RoomSQLiteQuery and map cursor rows back into DownloadLogEntity. They close the cursor
 * and release the query in finally blocks.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lannevex.reklamoid.models.dto.DownloadLogDto;
import com.lannevex.reklamoid.models.entity.DownloadLogEntity;
import com.lannevex.reklamoid.services.data.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadLogDao_Impl extends DownloadLogDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE for DownloadLogEntity. Its bind order must match the column list
   * in createQuery.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDownloadLogEntity;

  /**
   * Cached DELETE statement. acquire and release must be paired around each use so the statement
   * can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DownloadLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadLogEntity = new EntityInsertionAdapter<DownloadLogEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the slot numbers used in bind: Id 1, downloadId 2, startDate
        // 3, url 4, title 5, description 6, checksum 7, finishDate 8. With REPLACE, any existing
        // row that conflicts on a unique key is removed before the new row goes in.
        return "INSERT OR REPLACE INTO `DownloadLogEntity`(`Id`,`downloadId`,`startDate`,`url`,`title`,`description`,`checksum`,`finishDate`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadLogEntity value) {
        // Boxed Long fields are checked for null first. bindLong takes a primitive, and unboxing
        // null would throw.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDownloadId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getDownloadId());
        }
        final String _tmp;
        // Dates are stored as whatever string Converter.fromDate returns, and a null return is
        // stored as SQL NULL. Reads reverse this with Converter.fromDateString.
        _tmp = Converter.fromDate(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getChecksum());
        }
        final String _tmp_1;
        _tmp_1 = Converter.fromDate(value.getFinishDate());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DownloadLogEntity WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public void create(DownloadLogEntity... downloadLog) {
    // Every entity in the varargs call is inserted in one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadLogEntity.insert(downloadLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DownloadLogDto getDownloadIdsDto() {
    // Wraps the DAO's own getDownloadIdsDto in a transaction. The result is returned only after
    // the transaction is marked successful, and endTransaction in the finally block commits it or
    // rolls it back.
    __db.beginTransaction();
    try {
      DownloadLogDto _result = super.getDownloadIdsDto();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Long id) {
    // The statement is acquired before the transaction starts and released only after it ends.
    // This keeps the same DELETE from being handed out again while it is in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, and id=NULL matches nothing in SQL, so no row is deleted. The WHERE
      // clause says id while the insert names Id; SQLite column names ignore case, so both refer
      // to the same column.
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
  public List<DownloadLogEntity> getDownloadLogsForApi() {
    final String _sql = "SELECT * FROM DownloadLogEntity";
    // Zero argument slots, because this query takes no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if the result lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfFinishDate = _cursor.getColumnIndexOrThrow("finishDate");
      // getCount only presizes the list; rows are still added one by one as moveToNext walks the
      // cursor. An empty table yields an empty list, never null.
      final List<DownloadLogEntity> _result = new ArrayList<DownloadLogEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadLogEntity _item;
        final Long _tmpId;
        // Nullable integer columns are tested with isNull first, because getLong returns a
        // primitive and cannot report NULL.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDownloadId;
        if (_cursor.isNull(_cursorIndexOfDownloadId)) {
          _tmpDownloadId = null;
        } else {
          _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
        }
        // String columns come back as null for SQL NULL. Dates are parsed back from their stored
        // strings by Converter.fromDateString.
        final Date _tmpStartDate = Converter.fromDateString(_cursor.getString(_cursorIndexOfStartDate));
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final Date _tmpFinishDate = Converter.fromDateString(_cursor.getString(_cursorIndexOfFinishDate));
        // The constructor arguments follow the same order as the insert columns, from Id to
        // finishDate.
        _item = new DownloadLogEntity(_tmpId,_tmpDownloadId,_tmpStartDate,_tmpUrl,_tmpTitle,_tmpDescription,_tmpChecksum,_tmpFinishDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getDownloadLogIds() {
    final String _sql = "SELECT DISTINCT id FROM DownloadLogEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each distinct id becomes one element. DISTINCT treats NULLs as equal, so a NULL id would
      // appear at most once, as a null element.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // Reads by position 0, since the query selects a single column.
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
  public DownloadLogEntity getDownloadDataByUrl(String url) {
    final String _sql = "SELECT * FROM DownloadLogEntity WHERE url=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null url binds NULL, and url=NULL matches no row, so the method returns null in that case.
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfChecksum = _cursor.getColumnIndexOrThrow("checksum");
      final int _cursorIndexOfFinishDate = _cursor.getColumnIndexOrThrow("finishDate");
      final DownloadLogEntity _result;
      // Only the first matching row is mapped. If several rows share the url, the query does not
      // fix which one comes first, and no match gives null.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDownloadId;
        if (_cursor.isNull(_cursorIndexOfDownloadId)) {
          _tmpDownloadId = null;
        } else {
          _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
        }
        final Date _tmpStartDate = Converter.fromDateString(_cursor.getString(_cursorIndexOfStartDate));
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final Date _tmpFinishDate = Converter.fromDateString(_cursor.getString(_cursorIndexOfFinishDate));
        _result = new DownloadLogEntity(_tmpId,_tmpDownloadId,_tmpStartDate,_tmpUrl,_tmpTitle,_tmpDescription,_tmpChecksum,_tmpFinishDate);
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
