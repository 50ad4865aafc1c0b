/*
 * Builds the SQLite open helper Room uses for the tunnels database, and hands out one shared
 * TunnelDao. createOpenHelper wraps a RoomOpenHelper delegate whose callbacks do several jobs:
 * they create the schema on a fresh file, drop it on destructive migration, and check the live
 * table after opening. The configured sqliteOpenHelperFactory then builds the helper around that
 * callback. The identity hash written into room_master_table must match the one given to
 * RoomOpenHelper, or Room refuses to open the file as this schema.
 */
package com.zenvifen.vpn.models;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of TunnelDatabase, kept by hand in the form room-compiler 2.6 generates
 * (Room loads it by the name TunnelDatabase_Impl). Schema version 4: the tunnels table of
 * TunnelConfig, the same table TunnelDatabase's migrations 1 to 4 leave behind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TunnelDatabase_Impl extends TunnelDatabase {
  // volatile so the double-checked locking in tunnelDao publishes a fully built TunnelDao_Impl to
  // other threads.
  private volatile TunnelDao _tunnelDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 4 is the schema version Room compares against the file. A file at a lower version
    // goes through the database's migrations before validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column order, types and NOT NULL follow TunnelConfig. Booleans and Int or Long fields
        // become INTEGER, and only the Kotlin nullable fields drop NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tunnels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `privateKey` TEXT NOT NULL, `address` TEXT NOT NULL, `dns` TEXT, `mtu` INTEGER, `publicKey` TEXT NOT NULL, `presharedKey` TEXT, `endpoint` TEXT NOT NULL, `allowedIps` TEXT NOT NULL, `persistentKeepalive` INTEGER, `splitTunnelAppsInclude` TEXT NOT NULL, `splitTunnelAppsExclude` TEXT NOT NULL, `splitTunnelAppsMode` TEXT NOT NULL, `splitTunnelSites` TEXT NOT NULL, `splitTunnelSitesMode` TEXT NOT NULL, `killSwitchEnabled` INTEGER NOT NULL, `jc` INTEGER, `jmin` INTEGER, `jmax` INTEGER, `s1` INTEGER, `s2` INTEGER, `s3` INTEGER, `s4` INTEGER, `h1` INTEGER, `h2` INTEGER, `h3` INTEGER, `h4` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single row holding the identity hash, and the
        // same string is passed to RoomOpenHelper below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e8df7b8dc3380c895d981daa6ab6f66')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only tunnels is dropped, and callbacks are told after the drop so they can rebuild from
        // an empty file.
        db.execSQL("DROP TABLE IF EXISTS `tunnels`");
        // mCallbacks is null when no callback was added to the builder, hence the null check in
        // each hook.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file was just created, after createAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker starts and before user onOpen callbacks
        // run, so both see an open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes the triggers Room keeps for FTS content sync before migrating. This schema has
        // no FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Runs after the migrations and on a fresh open without room_master_table. Column names,
      // types, nullability and the primary key must match what MIGRATION_3_4 builds.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Capacity 29 is one entry per column. The Column arguments are name, affinity, notNull,
        // primary key position, default value and origin.
        final HashMap<String, TableInfo.Column> _columnsTunnels = new HashMap<String, TableInfo.Column>(29);
        // id is the only column with primary key position 1, and every other column has 0.
        _columnsTunnels.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("privateKey", new TableInfo.Column("privateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullable entity fields are declared notNull false, which must match the missing NOT NULL
        // in the DDL above.
        _columnsTunnels.put("dns", new TableInfo.Column("dns", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("mtu", new TableInfo.Column("mtu", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("publicKey", new TableInfo.Column("publicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("presharedKey", new TableInfo.Column("presharedKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("endpoint", new TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("allowedIps", new TableInfo.Column("allowedIps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("persistentKeepalive", new TableInfo.Column("persistentKeepalive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("splitTunnelAppsInclude", new TableInfo.Column("splitTunnelAppsInclude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("splitTunnelAppsExclude", new TableInfo.Column("splitTunnelAppsExclude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("splitTunnelAppsMode", new TableInfo.Column("splitTunnelAppsMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("splitTunnelSites", new TableInfo.Column("splitTunnelSites", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("splitTunnelSitesMode", new TableInfo.Column("splitTunnelSitesMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("killSwitchEnabled", new TableInfo.Column("killSwitchEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("jc", new TableInfo.Column("jc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("jmin", new TableInfo.Column("jmin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("jmax", new TableInfo.Column("jmax", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("s1", new TableInfo.Column("s1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("s2", new TableInfo.Column("s2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("s3", new TableInfo.Column("s3", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("s4", new TableInfo.Column("s4", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("h1", new TableInfo.Column("h1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("h2", new TableInfo.Column("h2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("h3", new TableInfo.Column("h3", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("h4", new TableInfo.Column("h4", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets, so the expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTunnels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTunnels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTunnels = new TableInfo("tunnels", _columnsTunnels, _foreignKeysTunnels, _indicesTunnels);
        // Reads the real table's structure from the open file, so a migration that built it
        // differently shows up here.
        final TableInfo _existingTunnels = TableInfo.read(db, "tunnels");
        // An invalid result makes RoomOpenHelper throw with this message, which shows the expected
        // and found layouts side by side.
        if (!_infoTunnels.equals(_existingTunnels)) {
          return new RoomOpenHelper.ValidationResult(false, "tunnels(com.zenvifen.vpn.models.TunnelConfig).\n"
                  + " Expected:\n" + _infoTunnels + "\n"
                  + " Found:\n" + _existingTunnels);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4e8df7b8dc3380c895d981daa6ab6f66", "8b1eb0fae11e285002d4bb06a8ffb07c");
    // config.name selects the database file. Room passes a null name for an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so the tracker watches only the tunnels table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tunnels");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread because it blocks on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Deletes inside a RoomDatabase transaction so the invalidation tracker reports the change
      // to observers.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tunnels`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves WAL contents into the main file first. VACUUM is then skipped while
      // an outer transaction is open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The list comes from TunnelDao_Impl, and Room checks that the builder was given each
    // converter class named there.
    _typeConvertersMap.put(TunnelDao.class, TunnelDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration specs are declared.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty because no auto-migrations are declared.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TunnelDao tunnelDao() {
    // The fast path reads without a lock. The second null check, inside the lock, makes sure two
    // racing first callers still build only one TunnelDao_Impl.
    if (_tunnelDao != null) {
      return _tunnelDao;
    } else {
      synchronized(this) {
        if(_tunnelDao == null) {
          _tunnelDao = new TunnelDao_Impl(this);
        }
        return _tunnelDao;
      }
    }
  }
}
