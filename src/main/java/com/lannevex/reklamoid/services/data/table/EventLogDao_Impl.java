/*
 * Implements the event log table on a RoomDatabase. The constructor builds an insertion adapter
 * and a shared DELETE statement once. Each write runs in its own transaction, and reads map cursor
 * rows into EventLogDto, closing the cursor and releasing the pooled query in finally blocks. The
 * event date is stored as the string from Converter.fromDate and read back with
 * Converter.fromDateString.
 */
package com.lannevex.reklamoid.services.data.table;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lannevex.reklamoid.models.dto.EventLogDto;
import com.lannevex.reklamoid.models.entity.EventLogEntity;
import com.lannevex.reklamoid.services.data.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLogDao_Impl extends EventLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEventLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public EventLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventLogEntity = new EntityInsertionAdapter<EventLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Slots follow this column list: eventLogid 1, eventDate 2, tag 3, description 4,
        // eventLevel 5, exceptionText 6. REPLACE removes any row that conflicts on a unique key
        // before inserting.
        return "INSERT OR REPLACE INTO `EventLogEntity`(`eventLogid`,`eventDate`,`tag`,`description`,`eventLevel`,`exceptionText`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLogEntity value) {
        // eventLogid is a boxed Long, so a null value is bound as NULL instead of being unboxed
        // for bindLong.
        if (value.getEventLogid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getEventLogid());
        }
        final String _tmp;
        // A null result from Converter.fromDate is stored as SQL NULL.
        _tmp = Converter.fromDate(value.getEventDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getTag() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTag());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getEventLevel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEventLevel());
        }
        if (value.getExceptionText() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getExceptionText());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EventLogEntity WHERE eventLogid=?";
        return _query;
      }
    };
  }

  @Override
  public void create(EventLogEntity... entity) {
    // One transaction covers all entities passed in. A failure on any of them rolls back the whole
    // call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventLogEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Long id) {
    // Acquired before the transaction and released after it, so the cached DELETE is never shared
    // mid-use. A null id binds NULL, which matches no row.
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
  public List<EventLogDto> getEventLogsForApi() {
    // This SQL must keep the same aliases as the annotation on the DAO, because the cursor below
    // is read by those alias names.
    final String _sql = "SELECT eventLogid as eventId, description as 'desc', tag, eventDate as date, eventLevel as level, exceptionText as exText FROM EventLogEntity ORDER BY eventDate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by alias (eventId, desc, date, level, exText), not by table column
      // name. tag keeps its own name.
      final int _cursorIndexOfEventLogid = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("desc");
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfEventDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfEventLevel = _cursor.getColumnIndexOrThrow("level");
      final int _cursorIndexOfExceptionText = _cursor.getColumnIndexOrThrow("exText");
      final List<EventLogDto> _result = new ArrayList<EventLogDto>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventLogDto _item;
        final Long _tmpEventLogid;
        if (_cursor.isNull(_cursorIndexOfEventLogid)) {
          _tmpEventLogid = null;
        } else {
          _tmpEventLogid = _cursor.getLong(_cursorIndexOfEventLogid);
        }
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        // ORDER BY compares the stored date strings, so rows arrive in the order of those strings
        // before each one is parsed back here.
        final Date _tmpEventDate = Converter.fromDateString(_cursor.getString(_cursorIndexOfEventDate));
        final String _tmpEventLevel;
        _tmpEventLevel = _cursor.getString(_cursorIndexOfEventLevel);
        final String _tmpExceptionText;
        _tmpExceptionText = _cursor.getString(_cursorIndexOfExceptionText);
        // The sixth constructor argument is null because the query selects no column for it. The
        // other arguments all come from this row.
        _item = new EventLogDto(_tmpEventLogid,_tmpEventDate,_tmpTag,_tmpDescription,_tmpEventLevel,null,_tmpExceptionText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
