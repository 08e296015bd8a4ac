/*
 * Implements the database. createOpenHelper wires table creation, dropping, opening and a schema
 * check into SQLite's open helper. createInvalidationTracker lists the tables to watch for writes,
 * and five accessors each build their DAO on first use. The CREATE statements, the expected
 * TableInfo in validateMigration and the tracker's table list all describe the same five tables,
 * so a change to one entity has to be mirrored in each of them. The open hook turns on foreign
 * keys for each connection, and the cascade from media rows to play logs depends on that.
 */
package com.lannevex.reklamoid.services.data.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.lannevex.reklamoid.services.data.table.ConfigurationDao;
import com.lannevex.reklamoid.services.data.table.ConfigurationDao_Impl;
import com.lannevex.reklamoid.services.data.table.DownloadLogDao;
import com.lannevex.reklamoid.services.data.table.DownloadLogDao_Impl;
import com.lannevex.reklamoid.services.data.table.EventLogDao;
import com.lannevex.reklamoid.services.data.table.EventLogDao_Impl;
import com.lannevex.reklamoid.services.data.table.MediaDao;
import com.lannevex.reklamoid.services.data.table.MediaDao_Impl;
import com.lannevex.reklamoid.services.data.table.PlayLogDao;
import com.lannevex.reklamoid.services.data.table.PlayLogDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class ReklamoDatabase_Impl extends ReklamoDatabase {
  /**
   * Each DAO field starts null and is filled at most once by its accessor. volatile lets the
   * unlocked fast-path read see a fully built object published by another thread.
   */
  private volatile EventLogDao _eventLogDao;

  private volatile MediaDao _mediaDao;

  private volatile PlayLogDao _playLogDao;

  private volatile ConfigurationDao _configurationDao;

  private volatile DownloadLogDao _downloadLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 8 here must equal the version in the database annotation. The hash string passed
    // at the end is written into room_master_table on creation and compared on later opens, which
    // catches a file whose schema no longer matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // A nullable INTEGER primary key lets SQLite assign the id when a row is inserted without
        // one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EventLogEntity` (`eventLogid` INTEGER, `eventDate` TEXT, `tag` TEXT, `description` TEXT, `eventLevel` TEXT, `exceptionText` TEXT, PRIMARY KEY(`eventLogid`))");
        // duration is the only NOT NULL column in this table, matching the true flag given for it
        // in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaEntity` (`playlistItemID` INTEGER, `name` TEXT, `downloadUrl` TEXT, `mediaItemPath` TEXT, `checksum` TEXT, `contentType` TEXT, `startDate` TEXT, `endDate` TEXT, `duration` INTEGER NOT NULL, `mediaIndex` TEXT, PRIMARY KEY(`playlistItemID`))");
        // ON DELETE CASCADE removes a media row's play logs when that row is deleted. SQLite
        // enforces this only while foreign_keys is on, which onOpen sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PlayLogEntity` (`playLogID` INTEGER, `playlistItemID` INTEGER, `mediaItemPlayDate` TEXT NOT NULL, PRIMARY KEY(`playLogID`), FOREIGN KEY(`playlistItemID`) REFERENCES `MediaEntity`(`playlistItemID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A non-unique index on the foreign-key column, so cascading deletes and lookups by
        // playlistItemID avoid a full scan of the play log table.
        _db.execSQL("CREATE  INDEX `index_PlayLogEntity_playlistItemID` ON `PlayLogEntity` (`playlistItemID`)");
        // deviceKey is a NOT NULL text primary key, so each configuration key has exactly one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfigurationEntity` (`deviceKey` TEXT NOT NULL, `deviceValue` TEXT, PRIMARY KEY(`deviceKey`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadLogEntity` (`Id` INTEGER, `downloadId` INTEGER, `startDate` TEXT, `url` TEXT, `title` TEXT, `description` TEXT, `checksum` TEXT, `finishDate` TEXT, PRIMARY KEY(`Id`))");
        // The master table holds one row under a fixed id. INSERT OR REPLACE overwrites that row
        // instead of adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"81206087bfb0640e86cd10770038f949\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when the destructive fallback rebuilds the schema. IF EXISTS keeps it working on a
        // file that lacks some of the tables.
        _db.execSQL("DROP TABLE IF EXISTS `EventLogEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `PlayLogEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ConfigurationEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `DownloadLogEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to any callbacks registered on the builder.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the connection before the callbacks run, so database calls made from them already
        // have it.
        mDatabase = _db;
        // SQLite leaves foreign keys off on each new connection by default, so this runs on every
        // open, not only at creation.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking that lets observed queries react to writes on the listed
        // tables.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file, one table at a time. The Column arguments are the name, the type affinity,
        // the NOT NULL flag and the primary-key position, where 1 marks the key column and 0 marks
        // any other column.
        final HashMap<String, TableInfo.Column> _columnsEventLogEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsEventLogEntity.put("eventLogid", new TableInfo.Column("eventLogid", "INTEGER", false, 1));
        _columnsEventLogEntity.put("eventDate", new TableInfo.Column("eventDate", "TEXT", false, 0));
        _columnsEventLogEntity.put("tag", new TableInfo.Column("tag", "TEXT", false, 0));
        _columnsEventLogEntity.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsEventLogEntity.put("eventLevel", new TableInfo.Column("eventLevel", "TEXT", false, 0));
        _columnsEventLogEntity.put("exceptionText", new TableInfo.Column("exceptionText", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventLogEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventLogEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventLogEntity = new TableInfo("EventLogEntity", _columnsEventLogEntity, _foreignKeysEventLogEntity, _indicesEventLogEntity);
        final TableInfo _existingEventLogEntity = TableInfo.read(_db, "EventLogEntity");
        // The first table that differs stops the check with an IllegalStateException that prints
        // both the expected and the found layout. Tables after it are not checked.
        if (! _infoEventLogEntity.equals(_existingEventLogEntity)) {
          throw new IllegalStateException("Migration didn't properly handle EventLogEntity(com.lannevex.reklamoid.models.entity.EventLogEntity).\n"
                  + " Expected:\n" + _infoEventLogEntity + "\n"
                  + " Found:\n" + _existingEventLogEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaEntity = new HashMap<String, TableInfo.Column>(10);
        _columnsMediaEntity.put("playlistItemID", new TableInfo.Column("playlistItemID", "INTEGER", false, 1));
        _columnsMediaEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMediaEntity.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0));
        _columnsMediaEntity.put("mediaItemPath", new TableInfo.Column("mediaItemPath", "TEXT", false, 0));
        _columnsMediaEntity.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0));
        _columnsMediaEntity.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsMediaEntity.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0));
        _columnsMediaEntity.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0));
        // duration is flagged NOT NULL to match its CREATE TABLE definition. With the flag false,
        // validation would fail against a table built by createAllTables.
        _columnsMediaEntity.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsMediaEntity.put("mediaIndex", new TableInfo.Column("mediaIndex", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaEntity = new TableInfo("MediaEntity", _columnsMediaEntity, _foreignKeysMediaEntity, _indicesMediaEntity);
        final TableInfo _existingMediaEntity = TableInfo.read(_db, "MediaEntity");
        if (! _infoMediaEntity.equals(_existingMediaEntity)) {
          throw new IllegalStateException("Migration didn't properly handle MediaEntity(com.lannevex.reklamoid.models.entity.MediaEntity).\n"
                  + " Expected:\n" + _infoMediaEntity + "\n"
                  + " Found:\n" + _existingMediaEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsPlayLogEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsPlayLogEntity.put("playLogID", new TableInfo.Column("playLogID", "INTEGER", false, 1));
        _columnsPlayLogEntity.put("playlistItemID", new TableInfo.Column("playlistItemID", "INTEGER", false, 0));
        _columnsPlayLogEntity.put("mediaItemPlayDate", new TableInfo.Column("mediaItemPlayDate", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlayLogEntity = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the delete action, the update action, then the
        // local and referenced columns, matching the clause in the CREATE statement.
        _foreignKeysPlayLogEntity.add(new TableInfo.ForeignKey("MediaEntity", "CASCADE", "NO ACTION",Arrays.asList("playlistItemID"),Arrays.asList("playlistItemID")));
        final HashSet<TableInfo.Index> _indicesPlayLogEntity = new HashSet<TableInfo.Index>(1);
        // false marks the index as non-unique, so many play logs may point at the same media item.
        _indicesPlayLogEntity.add(new TableInfo.Index("index_PlayLogEntity_playlistItemID", false, Arrays.asList("playlistItemID")));
        final TableInfo _infoPlayLogEntity = new TableInfo("PlayLogEntity", _columnsPlayLogEntity, _foreignKeysPlayLogEntity, _indicesPlayLogEntity);
        final TableInfo _existingPlayLogEntity = TableInfo.read(_db, "PlayLogEntity");
        if (! _infoPlayLogEntity.equals(_existingPlayLogEntity)) {
          throw new IllegalStateException("Migration didn't properly handle PlayLogEntity(com.lannevex.reklamoid.models.entity.PlayLogEntity).\n"
                  + " Expected:\n" + _infoPlayLogEntity + "\n"
                  + " Found:\n" + _existingPlayLogEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsConfigurationEntity = new HashMap<String, TableInfo.Column>(2);
        // The true flag and key position 1 mirror deviceKey being TEXT NOT NULL and the primary
        // key.
        _columnsConfigurationEntity.put("deviceKey", new TableInfo.Column("deviceKey", "TEXT", true, 1));
        _columnsConfigurationEntity.put("deviceValue", new TableInfo.Column("deviceValue", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigurationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfigurationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfigurationEntity = new TableInfo("ConfigurationEntity", _columnsConfigurationEntity, _foreignKeysConfigurationEntity, _indicesConfigurationEntity);
        final TableInfo _existingConfigurationEntity = TableInfo.read(_db, "ConfigurationEntity");
        if (! _infoConfigurationEntity.equals(_existingConfigurationEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ConfigurationEntity(com.lannevex.reklamoid.models.entity.ConfigurationEntity).\n"
                  + " Expected:\n" + _infoConfigurationEntity + "\n"
                  + " Found:\n" + _existingConfigurationEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsDownloadLogEntity = new HashMap<String, TableInfo.Column>(8);
        // Column names are compared as map keys, so "Id" must keep this exact capitalization here
        // and in the CREATE statement.
        _columnsDownloadLogEntity.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsDownloadLogEntity.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", false, 0));
        _columnsDownloadLogEntity.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0));
        _columnsDownloadLogEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownloadLogEntity.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDownloadLogEntity.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsDownloadLogEntity.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0));
        _columnsDownloadLogEntity.put("finishDate", new TableInfo.Column("finishDate", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadLogEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadLogEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadLogEntity = new TableInfo("DownloadLogEntity", _columnsDownloadLogEntity, _foreignKeysDownloadLogEntity, _indicesDownloadLogEntity);
        final TableInfo _existingDownloadLogEntity = TableInfo.read(_db, "DownloadLogEntity");
        if (! _infoDownloadLogEntity.equals(_existingDownloadLogEntity)) {
          throw new IllegalStateException("Migration didn't properly handle DownloadLogEntity(com.lannevex.reklamoid.models.entity.DownloadLogEntity).\n"
                  + " Expected:\n" + _infoDownloadLogEntity + "\n"
                  + " Found:\n" + _existingDownloadLogEntity);
        }
      }
    }, "81206087bfb0640e86cd10770038f949");
    // The helper opens the file named in the configuration and routes create, upgrade and open
    // events to the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory comes from the builder's configuration, so the SQLite implementation in use is
    // chosen there.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables exactly. A table left out here would not notify
    // observers when it changes.
    return new InvalidationTracker(this, "EventLogEntity","MediaEntity","PlayLogEntity","ConfigurationEntity","DownloadLogEntity");
  }

  /**
   * Double-checked locking. The unlocked read serves every call after creation, and the second
   * null check under the lock stops two racing threads from each building a DAO. All five
   * accessors lock on this same database object.
   */
  @Override
  public EventLogDao eventLogDao() {
    if (_eventLogDao != null) {
      return _eventLogDao;
    } else {
      synchronized(this) {
        if(_eventLogDao == null) {
          _eventLogDao = new EventLogDao_Impl(this);
        }
        return _eventLogDao;
      }
    }
  }

  /**
   * Same pattern as eventLogDao, for the media table.
   */
  @Override
  public MediaDao mediaDao() {
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }

  /**
   * Same pattern, for play logs.
   */
  @Override
  public PlayLogDao playLogDao() {
    if (_playLogDao != null) {
      return _playLogDao;
    } else {
      synchronized(this) {
        if(_playLogDao == null) {
          _playLogDao = new PlayLogDao_Impl(this);
        }
        return _playLogDao;
      }
    }
  }

  /**
   * Same pattern, for configuration rows.
   */
  @Override
  public ConfigurationDao configurationDao() {
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new ConfigurationDao_Impl(this);
        }
        return _configurationDao;
      }
    }
  }

  /**
   * Same pattern. Because the lock is shared with the other accessors, first calls to different
   * DAOs briefly wait on each other.
   */
  @Override
  public DownloadLogDao downloadLogDao() {
    if (_downloadLogDao != null) {
      return _downloadLogDao;
    } else {
      synchronized(this) {
        if(_downloadLogDao == null) {
          _downloadLogDao = new DownloadLogDao_Impl(this);
        }
        return _downloadLogDao;
      }
    }
  }
}
