/*
 * Keeps tunnel configurations in the SQLite table tunnels through Room, turning each TunnelConfig
 * into one row of 29 columns and turning rows back into TunnelConfig objects. Each write (insert,
 * update, delete, clearing every enabled flag, setting one flag) is a suspend call that runs in
 * its own transaction on Room's transaction dispatcher. The writes use adapters and shared
 * statements that the constructor builds once and every call then reuses. The reads map every row
 * with the same column rules. getAllTunnels returns a Flow that queries again whenever Room
 * reports a change to tunnels, and the other reads run once. Booleans are stored as 0 or 1, and
 * null fields are stored as SQL NULL.
 */
package com.zenvifen.vpn.models;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements TunnelDao on a Room database. Apart from the database and its reusable statements the
 * instance holds no data, so all tunnel state lives in the tunnels table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TunnelDao_Impl implements TunnelDao {
  // Every adapter, statement and query in this class runs against this database, and the writes
  // take their transaction calls from it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and the 29-column binding that insertTunnel uses.
  private final EntityInsertionAdapter<TunnelConfig> __insertionAdapterOfTunnelConfig;

  // Holds the DELETE statement, which binds only the id, for deleteTunnel.
  private final EntityDeletionOrUpdateAdapter<TunnelConfig> __deletionAdapterOfTunnelConfig;

  // Holds the UPDATE statement, which binds all 29 columns and then the id again for its WHERE
  // clause, for updateTunnel.
  private final EntityDeletionOrUpdateAdapter<TunnelConfig> __updateAdapterOfTunnelConfig;

  // Holds the argument-free statement that disableAllTunnels runs.
  private final SharedSQLiteStatement __preparedStmtOfDisableAllTunnels;

  // Holds the two-placeholder flag statement that setTunnelEnabled rebinds on each call.
  private final SharedSQLiteStatement __preparedStmtOfSetTunnelEnabled;

  // Builds every adapter and shared statement once against the given database. Each method call on
  // this instance reuses these objects instead of preparing new SQL.
  public TunnelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter: createQuery supplies the SQL, and bind fills its 29 placeholders for
    // each TunnelConfig passed in.
    this.__insertionAdapterOfTunnelConfig = new EntityInsertionAdapter<TunnelConfig>(__db) {
      @Override
      protected String createQuery() {
        // The column order here sets the bind indexes used below: index 1 is id and index 29 is
        // h4. nullif(?, 0) turns a bound id of 0 into NULL, so a TunnelConfig with id 0 is
        // inserted without an explicit key, while an id of 5 stays 5. Under OR REPLACE, a row that
        // conflicts on a unique key, such as an existing id 5, is deleted and replaced by the new
        // values, and the insert does not fail.
        return "INSERT OR REPLACE INTO `tunnels` (`id`,`name`,`isEnabled`,`privateKey`,`address`,`dns`,`mtu`,`publicKey`,`presharedKey`,`endpoint`,`allowedIps`,`persistentKeepalive`,`splitTunnelAppsInclude`,`splitTunnelAppsExclude`,`splitTunnelAppsMode`,`splitTunnelSites`,`splitTunnelSitesMode`,`killSwitchEnabled`,`jc`,`jmin`,`jmax`,`s1`,`s2`,`s3`,`s4`,`h1`,`h2`,`h3`,`h4`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 29 by position, in the exact column order of the INSERT. If an
      // index here drifts from that order, a value lands in the wrong column.
      @Override
      protected void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        // The id is bound as given, even when it is 0. The nullif in the SQL decides whether it
        // becomes NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        // isEnabled is stored as an integer: true binds 1 and false binds 0. The reads turn any
        // nonzero value back into true.
        final int _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // privateKey, address, publicKey, endpoint, allowedIps and the five split-tunnel strings
        // go through bindString with no null branch, so their getters are expected to return
        // non-null strings.
        stmt.bindString(4, value.getPrivateKey());
        stmt.bindString(5, value.getAddress());
        // A null dns is written as SQL NULL, and the reads map SQL NULL back to null, so a missing
        // dns survives a round trip as null.
        if (value.getDns() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDns());
        }
        // mtu is a boxed number. A null becomes SQL NULL; any other value is unboxed and widened
        // to long for bindLong, and the reads take it back with getInt.
        if (value.getMtu() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMtu());
        }
        stmt.bindString(8, value.getPublicKey());
        // presharedKey follows the same null rule as dns, so a tunnel without one stores NULL in
        // that column.
        if (value.getPresharedKey() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPresharedKey());
        }
        stmt.bindString(10, value.getEndpoint());
        stmt.bindString(11, value.getAllowedIps());
        // persistentKeepalive follows the same rule: for example, 25 binds as 25L and reads back
        // as the Integer 25, while null leaves the column NULL.
        if (value.getPersistentKeepalive() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getPersistentKeepalive());
        }
        stmt.bindString(13, value.getSplitTunnelAppsInclude());
        stmt.bindString(14, value.getSplitTunnelAppsExclude());
        stmt.bindString(15, value.getSplitTunnelAppsMode());
        stmt.bindString(16, value.getSplitTunnelSites());
        stmt.bindString(17, value.getSplitTunnelSitesMode());
        // killSwitchEnabled uses the same 0/1 encoding as isEnabled at index 3.
        final int _tmp_1 = value.getKillSwitchEnabled() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        // Indexes 19 to 29 hold jc, jmin, jmax, s1 to s4 and h1 to h4. Each of these is nullable
        // and binds either NULL or its value as a long, so none of them is given a default here.
        if (value.getJc() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getJc());
        }
        if (value.getJmin() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getJmin());
        }
        if (value.getJmax() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getJmax());
        }
        if (value.getS1() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getS1());
        }
        if (value.getS2() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getS2());
        }
        if (value.getS3() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, value.getS3());
        }
        if (value.getS4() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, value.getS4());
        }
        // h1 to h4 are read back with getLong into Long, while jc through s4 come back as Integer.
        // The h values therefore keep their full 64-bit range through a write and read.
        if (value.getH1() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getH1());
        }
        if (value.getH2() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getH2());
        }
        if (value.getH3() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, value.getH3());
        }
        if (value.getH4() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, value.getH4());
        }
      }
    };
    // The deletion adapter matches only on id, so the other fields of the TunnelConfig passed in
    // play no part in what gets removed.
    this.__deletionAdapterOfTunnelConfig = new EntityDeletionOrUpdateAdapter<TunnelConfig>(__db) {
      @Override
      protected String createQuery() {
        // If no row has that id, the statement changes nothing and raises no error.
        return "DELETE FROM `tunnels` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update adapter writes every column of the TunnelConfig passed in over the row that has
    // the same id.
    this.__updateAdapterOfTunnelConfig = new EntityDeletionOrUpdateAdapter<TunnelConfig>(__db) {
      @Override
      protected String createQuery() {
        // This statement has 30 placeholders: 29 for SET, in the same order as the insert, and a
        // 30th for WHERE id. Under OR ABORT, a constraint violation aborts this statement with an
        // error instead of replacing or skipping. An id that matches nothing simply updates zero
        // rows.
        return "UPDATE OR ABORT `tunnels` SET `id` = ?,`name` = ?,`isEnabled` = ?,`privateKey` = ?,`address` = ?,`dns` = ?,`mtu` = ?,`publicKey` = ?,`presharedKey` = ?,`endpoint` = ?,`allowedIps` = ?,`persistentKeepalive` = ?,`splitTunnelAppsInclude` = ?,`splitTunnelAppsExclude` = ?,`splitTunnelAppsMode` = ?,`splitTunnelSites` = ?,`splitTunnelSitesMode` = ?,`killSwitchEnabled` = ?,`jc` = ?,`jmin` = ?,`jmax` = ?,`s1` = ?,`s2` = ?,`s3` = ?,`s4` = ?,`h1` = ?,`h2` = ?,`h3` = ?,`h4` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        // Indexes 1 to 29 mirror the insert binding column for column. Both bind methods and all
        // four reads depend on this same column order.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        final int _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindString(4, value.getPrivateKey());
        stmt.bindString(5, value.getAddress());
        if (value.getDns() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDns());
        }
        if (value.getMtu() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMtu());
        }
        stmt.bindString(8, value.getPublicKey());
        if (value.getPresharedKey() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPresharedKey());
        }
        stmt.bindString(10, value.getEndpoint());
        stmt.bindString(11, value.getAllowedIps());
        if (value.getPersistentKeepalive() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getPersistentKeepalive());
        }
        stmt.bindString(13, value.getSplitTunnelAppsInclude());
        stmt.bindString(14, value.getSplitTunnelAppsExclude());
        stmt.bindString(15, value.getSplitTunnelAppsMode());
        stmt.bindString(16, value.getSplitTunnelSites());
        stmt.bindString(17, value.getSplitTunnelSitesMode());
        final int _tmp_1 = value.getKillSwitchEnabled() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        if (value.getJc() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getJc());
        }
        if (value.getJmin() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getJmin());
        }
        if (value.getJmax() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getJmax());
        }
        if (value.getS1() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getS1());
        }
        if (value.getS2() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getS2());
        }
        if (value.getS3() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, value.getS3());
        }
        if (value.getS4() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, value.getS4());
        }
        if (value.getH1() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getH1());
        }
        if (value.getH2() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getH2());
        }
        if (value.getH3() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, value.getH3());
        }
        if (value.getH4() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, value.getH4());
        }
        // Index 30 feeds WHERE id = ?. Because index 1 binds the same id, SET id leaves the key
        // unchanged. For a tunnel with id 7, only row 7 is rewritten.
        stmt.bindLong(30, value.getId());
      }
    };
    // This shared statement clears the enabled flag on every row in one pass. It has no
    // placeholders, so it can be reused with no rebinding.
    this.__preparedStmtOfDisableAllTunnels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows that currently hold 1 are touched, so the count of changed rows equals the
        // number of tunnels that were enabled, and is 0 when none were.
        final String _query = "UPDATE tunnels SET isEnabled = 0 WHERE isEnabled = 1";
        return _query;
      }
    };
    // This shared statement changes the flag of one tunnel. setTunnelEnabled binds both
    // placeholders fresh on each call.
    this.__preparedStmtOfSetTunnelEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tunnels SET isEnabled = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // A suspend insert that completes with the rowid SQLite reports for the written row, through
  // insertAndReturnId.
  @Override
  public Object insertTunnel(final TunnelConfig tunnel, final Continuation<? super Long> $completion) {
    // Passing true makes CoroutinesRoom run the callable on Room's transaction dispatcher, away
    // from the caller's thread. The continuation then resumes with the callable's result or its
    // exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction wraps the single insert, so the row is committed only if the
        // insert returns normally.
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfTunnelConfig.insertAndReturnId(tunnel);
          // Marking success before endTransaction is what makes it commit. If insertAndReturnId
          // throws, this line is skipped and endTransaction rolls back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Because this sits in finally, it runs on both the success and the failure path, so the
          // transaction is closed either way.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // A suspend delete by id. It completes with Unit whether or not a row matched, because the count
  // of affected rows returned by handle is discarded.
  @Override
  public Object deleteTunnel(final TunnelConfig tunnel, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfTunnelConfig.handle(tunnel);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // A suspend rewrite of every column of the row with the tunnel's id. A tunnel whose id matches
  // no row leaves the table unchanged with no error, since the count from handle is dropped.
  @Override
  public Object updateTunnel(final TunnelConfig tunnel, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Under OR ABORT, a constraint failure throws out of handle. That skips
          // setTransactionSuccessful, so the transaction rolls back.
          __updateAdapterOfTunnelConfig.handle(tunnel);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // A suspend bulk reset of the enabled flag. When every flag holds 0 or 1, as this class writes
  // them, calling this and then setTunnelEnabled(id, true) leaves that one row as the only row
  // with isEnabled = 1. The two calls run in separate transactions.
  @Override
  public Object disableAllTunnels(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the one shared compiled statement if no other call is holding it, and
        // a new one otherwise. Each acquire needs a matching release.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDisableAllTunnels.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of changed rows, and this method does not use
            // it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, so the statement goes back for reuse even when
          // the transaction throws.
          __preparedStmtOfDisableAllTunnels.release(_stmt);
        }
      }
    }, $completion);
  }

  // A suspend write of one row's flag. An id with no matching row changes nothing, and the call
  // still completes normally.
  @Override
  public Object setTunnelEnabled(final long id, final boolean enabled,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetTunnelEnabled.acquire();
        int _argIndex = 1;
        // The flag uses the same 0/1 encoding as the entity binding. For example,
        // setTunnelEnabled(3, true) runs UPDATE tunnels SET isEnabled = 1 WHERE id = 3.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // The SQL puts the flag placeholder first and the id second, and these indexes follow that
        // order.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // Both placeholders are bound again on every call, so values left on the shared statement
        // by an earlier call are overwritten before it runs.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Hands the statement back so the next setTunnelEnabled call can reuse it.
          __preparedStmtOfSetTunnelEnabled.release(_stmt);
        }
      }
    }, $completion);
  }

  // An observable list of all tunnels. The returned Flow runs the query when it is collected and
  // again after each change Room reports on the tunnels table, emitting a new list each time.
  @Override
  public Flow<List<TunnelConfig>> getAllTunnels() {
    // Under SQLite's default BINARY collation this ordering is by byte value, so "Zeta" sorts
    // before "alpha". Rows with equal names have no defined relative order.
    final String _sql = "SELECT * FROM tunnels ORDER BY name ASC";
    // One query holder with zero arguments is taken here and kept for the life of the Flow,
    // because the callable runs it again on every emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs without a surrounding transaction. The table array names the
    // tables whose invalidation triggers a new query.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"tunnels"}, new Callable<List<TunnelConfig>>() {
      @Override
      public List<TunnelConfig> call() throws Exception {
        // Each emission opens a new cursor over the same statement, and no cancellation signal is
        // passed to the query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, before the row loop. A missing
          // column throws instead of reading the wrong field, so SELECT * does not depend on the
          // column order of the table.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDns = CursorUtil.getColumnIndexOrThrow(_cursor, "dns");
          final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "presharedKey");
          final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "endpoint");
          final int _cursorIndexOfAllowedIps = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedIps");
          final int _cursorIndexOfPersistentKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "persistentKeepalive");
          final int _cursorIndexOfSplitTunnelAppsInclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsInclude");
          final int _cursorIndexOfSplitTunnelAppsExclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsExclude");
          final int _cursorIndexOfSplitTunnelAppsMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsMode");
          final int _cursorIndexOfSplitTunnelSites = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSites");
          final int _cursorIndexOfSplitTunnelSitesMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSitesMode");
          final int _cursorIndexOfKillSwitchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "killSwitchEnabled");
          final int _cursorIndexOfJc = CursorUtil.getColumnIndexOrThrow(_cursor, "jc");
          final int _cursorIndexOfJmin = CursorUtil.getColumnIndexOrThrow(_cursor, "jmin");
          final int _cursorIndexOfJmax = CursorUtil.getColumnIndexOrThrow(_cursor, "jmax");
          final int _cursorIndexOfS1 = CursorUtil.getColumnIndexOrThrow(_cursor, "s1");
          final int _cursorIndexOfS2 = CursorUtil.getColumnIndexOrThrow(_cursor, "s2");
          final int _cursorIndexOfS3 = CursorUtil.getColumnIndexOrThrow(_cursor, "s3");
          final int _cursorIndexOfS4 = CursorUtil.getColumnIndexOrThrow(_cursor, "s4");
          final int _cursorIndexOfH1 = CursorUtil.getColumnIndexOrThrow(_cursor, "h1");
          final int _cursorIndexOfH2 = CursorUtil.getColumnIndexOrThrow(_cursor, "h2");
          final int _cursorIndexOfH3 = CursorUtil.getColumnIndexOrThrow(_cursor, "h3");
          final int _cursorIndexOfH4 = CursorUtil.getColumnIndexOrThrow(_cursor, "h4");
          // The list is sized from the cursor's row count, so adding rows never has to grow it. An
          // empty table gives an empty list, not null.
          final List<TunnelConfig> _result = new ArrayList<TunnelConfig>(_cursor.getCount());
          // The cursor starts before the first row, so each pass of the loop reads exactly one
          // row, in ORDER BY order.
          while (_cursor.moveToNext()) {
            final TunnelConfig _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            // name and the other text columns with no null branch are read directly and passed
            // straight to the constructor.
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpIsEnabled;
            final int _tmp;
            // isEnabled is rebuilt from the stored integer: 0 gives false, and any other value,
            // such as 1, gives true.
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPrivateKey;
            _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpDns;
            if (_cursor.isNull(_cursorIndexOfDns)) {
              _tmpDns = null;
            } else {
              _tmpDns = _cursor.getString(_cursorIndexOfDns);
            }
            final Integer _tmpMtu;
            // Cursor.getInt is not specified to return null for a NULL column. The isNull check is
            // what keeps a stored NULL mtu as null rather than a number.
            if (_cursor.isNull(_cursorIndexOfMtu)) {
              _tmpMtu = null;
            } else {
              _tmpMtu = _cursor.getInt(_cursorIndexOfMtu);
            }
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpPresharedKey;
            if (_cursor.isNull(_cursorIndexOfPresharedKey)) {
              _tmpPresharedKey = null;
            } else {
              _tmpPresharedKey = _cursor.getString(_cursorIndexOfPresharedKey);
            }
            final String _tmpEndpoint;
            _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint);
            final String _tmpAllowedIps;
            _tmpAllowedIps = _cursor.getString(_cursorIndexOfAllowedIps);
            final Integer _tmpPersistentKeepalive;
            if (_cursor.isNull(_cursorIndexOfPersistentKeepalive)) {
              _tmpPersistentKeepalive = null;
            } else {
              _tmpPersistentKeepalive = _cursor.getInt(_cursorIndexOfPersistentKeepalive);
            }
            final String _tmpSplitTunnelAppsInclude;
            _tmpSplitTunnelAppsInclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsInclude);
            final String _tmpSplitTunnelAppsExclude;
            _tmpSplitTunnelAppsExclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsExclude);
            final String _tmpSplitTunnelAppsMode;
            _tmpSplitTunnelAppsMode = _cursor.getString(_cursorIndexOfSplitTunnelAppsMode);
            final String _tmpSplitTunnelSites;
            _tmpSplitTunnelSites = _cursor.getString(_cursorIndexOfSplitTunnelSites);
            final String _tmpSplitTunnelSitesMode;
            _tmpSplitTunnelSitesMode = _cursor.getString(_cursorIndexOfSplitTunnelSitesMode);
            final boolean _tmpKillSwitchEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfKillSwitchEnabled);
            _tmpKillSwitchEnabled = _tmp_1 != 0;
            final Integer _tmpJc;
            if (_cursor.isNull(_cursorIndexOfJc)) {
              _tmpJc = null;
            } else {
              _tmpJc = _cursor.getInt(_cursorIndexOfJc);
            }
            final Integer _tmpJmin;
            if (_cursor.isNull(_cursorIndexOfJmin)) {
              _tmpJmin = null;
            } else {
              _tmpJmin = _cursor.getInt(_cursorIndexOfJmin);
            }
            final Integer _tmpJmax;
            if (_cursor.isNull(_cursorIndexOfJmax)) {
              _tmpJmax = null;
            } else {
              _tmpJmax = _cursor.getInt(_cursorIndexOfJmax);
            }
            final Integer _tmpS1;
            if (_cursor.isNull(_cursorIndexOfS1)) {
              _tmpS1 = null;
            } else {
              _tmpS1 = _cursor.getInt(_cursorIndexOfS1);
            }
            final Integer _tmpS2;
            if (_cursor.isNull(_cursorIndexOfS2)) {
              _tmpS2 = null;
            } else {
              _tmpS2 = _cursor.getInt(_cursorIndexOfS2);
            }
            final Integer _tmpS3;
            if (_cursor.isNull(_cursorIndexOfS3)) {
              _tmpS3 = null;
            } else {
              _tmpS3 = _cursor.getInt(_cursorIndexOfS3);
            }
            final Integer _tmpS4;
            if (_cursor.isNull(_cursorIndexOfS4)) {
              _tmpS4 = null;
            } else {
              _tmpS4 = _cursor.getInt(_cursorIndexOfS4);
            }
            // h1 is read with getLong into a Long, matching the bindLong used when it was written.
            final Long _tmpH1;
            if (_cursor.isNull(_cursorIndexOfH1)) {
              _tmpH1 = null;
            } else {
              _tmpH1 = _cursor.getLong(_cursorIndexOfH1);
            }
            final Long _tmpH2;
            if (_cursor.isNull(_cursorIndexOfH2)) {
              _tmpH2 = null;
            } else {
              _tmpH2 = _cursor.getLong(_cursorIndexOfH2);
            }
            final Long _tmpH3;
            if (_cursor.isNull(_cursorIndexOfH3)) {
              _tmpH3 = null;
            } else {
              _tmpH3 = _cursor.getLong(_cursorIndexOfH3);
            }
            final Long _tmpH4;
            if (_cursor.isNull(_cursorIndexOfH4)) {
              _tmpH4 = null;
            } else {
              _tmpH4 = _cursor.getLong(_cursorIndexOfH4);
            }
            // The argument order must match the TunnelConfig constructor. Several neighbouring
            // arguments share a type, such as the five split-tunnel strings and the Integer group,
            // so a swap would still compile.
            _item = new TunnelConfig(_tmpId,_tmpName,_tmpIsEnabled,_tmpPrivateKey,_tmpAddress,_tmpDns,_tmpMtu,_tmpPublicKey,_tmpPresharedKey,_tmpEndpoint,_tmpAllowedIps,_tmpPersistentKeepalive,_tmpSplitTunnelAppsInclude,_tmpSplitTunnelAppsExclude,_tmpSplitTunnelAppsMode,_tmpSplitTunnelSites,_tmpSplitTunnelSitesMode,_tmpKillSwitchEnabled,_tmpJc,_tmpJmin,_tmpJmax,_tmpS1,_tmpS2,_tmpS3,_tmpS4,_tmpH1,_tmpH2,_tmpH3,_tmpH4);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query holder stays acquired because the Flow may
          // run this callable again.
          _cursor.close();
        }
      }

      // The query holder goes back to the pool only when the garbage collector finalizes this
      // callable, after the Flow no longer references it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot suspend snapshot of all tunnels, in the same name order as getAllTunnels. Changes
  // made after it completes are not reflected in the returned list.
  @Override
  public Object getAllTunnelsList(final Continuation<? super List<TunnelConfig>> $completion) {
    final String _sql = "SELECT * FROM tunnels ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is passed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false makes this a plain read on Room's query dispatcher rather than on the transaction
    // dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TunnelConfig>>() {
      @Override
      public List<TunnelConfig> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDns = CursorUtil.getColumnIndexOrThrow(_cursor, "dns");
          final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "presharedKey");
          final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "endpoint");
          final int _cursorIndexOfAllowedIps = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedIps");
          final int _cursorIndexOfPersistentKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "persistentKeepalive");
          final int _cursorIndexOfSplitTunnelAppsInclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsInclude");
          final int _cursorIndexOfSplitTunnelAppsExclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsExclude");
          final int _cursorIndexOfSplitTunnelAppsMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsMode");
          final int _cursorIndexOfSplitTunnelSites = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSites");
          final int _cursorIndexOfSplitTunnelSitesMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSitesMode");
          final int _cursorIndexOfKillSwitchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "killSwitchEnabled");
          final int _cursorIndexOfJc = CursorUtil.getColumnIndexOrThrow(_cursor, "jc");
          final int _cursorIndexOfJmin = CursorUtil.getColumnIndexOrThrow(_cursor, "jmin");
          final int _cursorIndexOfJmax = CursorUtil.getColumnIndexOrThrow(_cursor, "jmax");
          final int _cursorIndexOfS1 = CursorUtil.getColumnIndexOrThrow(_cursor, "s1");
          final int _cursorIndexOfS2 = CursorUtil.getColumnIndexOrThrow(_cursor, "s2");
          final int _cursorIndexOfS3 = CursorUtil.getColumnIndexOrThrow(_cursor, "s3");
          final int _cursorIndexOfS4 = CursorUtil.getColumnIndexOrThrow(_cursor, "s4");
          final int _cursorIndexOfH1 = CursorUtil.getColumnIndexOrThrow(_cursor, "h1");
          final int _cursorIndexOfH2 = CursorUtil.getColumnIndexOrThrow(_cursor, "h2");
          final int _cursorIndexOfH3 = CursorUtil.getColumnIndexOrThrow(_cursor, "h3");
          final int _cursorIndexOfH4 = CursorUtil.getColumnIndexOrThrow(_cursor, "h4");
          // The row mapping matches the Flow version, so a change to how one column is read has to
          // be made in all four read methods of this class.
          final List<TunnelConfig> _result = new ArrayList<TunnelConfig>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TunnelConfig _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPrivateKey;
            _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpDns;
            if (_cursor.isNull(_cursorIndexOfDns)) {
              _tmpDns = null;
            } else {
              _tmpDns = _cursor.getString(_cursorIndexOfDns);
            }
            final Integer _tmpMtu;
            if (_cursor.isNull(_cursorIndexOfMtu)) {
              _tmpMtu = null;
            } else {
              _tmpMtu = _cursor.getInt(_cursorIndexOfMtu);
            }
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpPresharedKey;
            if (_cursor.isNull(_cursorIndexOfPresharedKey)) {
              _tmpPresharedKey = null;
            } else {
              _tmpPresharedKey = _cursor.getString(_cursorIndexOfPresharedKey);
            }
            final String _tmpEndpoint;
            _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint);
            final String _tmpAllowedIps;
            _tmpAllowedIps = _cursor.getString(_cursorIndexOfAllowedIps);
            final Integer _tmpPersistentKeepalive;
            if (_cursor.isNull(_cursorIndexOfPersistentKeepalive)) {
              _tmpPersistentKeepalive = null;
            } else {
              _tmpPersistentKeepalive = _cursor.getInt(_cursorIndexOfPersistentKeepalive);
            }
            final String _tmpSplitTunnelAppsInclude;
            _tmpSplitTunnelAppsInclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsInclude);
            final String _tmpSplitTunnelAppsExclude;
            _tmpSplitTunnelAppsExclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsExclude);
            final String _tmpSplitTunnelAppsMode;
            _tmpSplitTunnelAppsMode = _cursor.getString(_cursorIndexOfSplitTunnelAppsMode);
            final String _tmpSplitTunnelSites;
            _tmpSplitTunnelSites = _cursor.getString(_cursorIndexOfSplitTunnelSites);
            final String _tmpSplitTunnelSitesMode;
            _tmpSplitTunnelSitesMode = _cursor.getString(_cursorIndexOfSplitTunnelSitesMode);
            final boolean _tmpKillSwitchEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfKillSwitchEnabled);
            _tmpKillSwitchEnabled = _tmp_1 != 0;
            final Integer _tmpJc;
            if (_cursor.isNull(_cursorIndexOfJc)) {
              _tmpJc = null;
            } else {
              _tmpJc = _cursor.getInt(_cursorIndexOfJc);
            }
            final Integer _tmpJmin;
            if (_cursor.isNull(_cursorIndexOfJmin)) {
              _tmpJmin = null;
            } else {
              _tmpJmin = _cursor.getInt(_cursorIndexOfJmin);
            }
            final Integer _tmpJmax;
            if (_cursor.isNull(_cursorIndexOfJmax)) {
              _tmpJmax = null;
            } else {
              _tmpJmax = _cursor.getInt(_cursorIndexOfJmax);
            }
            final Integer _tmpS1;
            if (_cursor.isNull(_cursorIndexOfS1)) {
              _tmpS1 = null;
            } else {
              _tmpS1 = _cursor.getInt(_cursorIndexOfS1);
            }
            final Integer _tmpS2;
            if (_cursor.isNull(_cursorIndexOfS2)) {
              _tmpS2 = null;
            } else {
              _tmpS2 = _cursor.getInt(_cursorIndexOfS2);
            }
            final Integer _tmpS3;
            if (_cursor.isNull(_cursorIndexOfS3)) {
              _tmpS3 = null;
            } else {
              _tmpS3 = _cursor.getInt(_cursorIndexOfS3);
            }
            final Integer _tmpS4;
            if (_cursor.isNull(_cursorIndexOfS4)) {
              _tmpS4 = null;
            } else {
              _tmpS4 = _cursor.getInt(_cursorIndexOfS4);
            }
            final Long _tmpH1;
            if (_cursor.isNull(_cursorIndexOfH1)) {
              _tmpH1 = null;
            } else {
              _tmpH1 = _cursor.getLong(_cursorIndexOfH1);
            }
            final Long _tmpH2;
            if (_cursor.isNull(_cursorIndexOfH2)) {
              _tmpH2 = null;
            } else {
              _tmpH2 = _cursor.getLong(_cursorIndexOfH2);
            }
            final Long _tmpH3;
            if (_cursor.isNull(_cursorIndexOfH3)) {
              _tmpH3 = null;
            } else {
              _tmpH3 = _cursor.getLong(_cursorIndexOfH3);
            }
            final Long _tmpH4;
            if (_cursor.isNull(_cursorIndexOfH4)) {
              _tmpH4 = null;
            } else {
              _tmpH4 = _cursor.getLong(_cursorIndexOfH4);
            }
            // Each row becomes its own TunnelConfig, so no object is shared between list entries.
            _item = new TunnelConfig(_tmpId,_tmpName,_tmpIsEnabled,_tmpPrivateKey,_tmpAddress,_tmpDns,_tmpMtu,_tmpPublicKey,_tmpPresharedKey,_tmpEndpoint,_tmpAllowedIps,_tmpPersistentKeepalive,_tmpSplitTunnelAppsInclude,_tmpSplitTunnelAppsExclude,_tmpSplitTunnelAppsMode,_tmpSplitTunnelSites,_tmpSplitTunnelSitesMode,_tmpKillSwitchEnabled,_tmpJc,_tmpJmin,_tmpJmax,_tmpS1,_tmpS2,_tmpS3,_tmpS4,_tmpH1,_tmpH2,_tmpH3,_tmpH4);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The holder is released right after its single run, because this query is used only
          // once, unlike the Flow's.
          _statement.release();
        }
      }
    }, $completion);
  }

  // A suspend lookup of one tunnel by id. It completes with null when no row has that id.
  @Override
  public Object getTunnelById(final long id, final Continuation<? super TunnelConfig> $completion) {
    final String _sql = "SELECT * FROM tunnels WHERE id = ?";
    // The holder is sized for one argument, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the callable is built, so the value passed in at call time is the
    // value queried.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TunnelConfig>() {
      @Override
      public TunnelConfig call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDns = CursorUtil.getColumnIndexOrThrow(_cursor, "dns");
          final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "presharedKey");
          final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "endpoint");
          final int _cursorIndexOfAllowedIps = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedIps");
          final int _cursorIndexOfPersistentKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "persistentKeepalive");
          final int _cursorIndexOfSplitTunnelAppsInclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsInclude");
          final int _cursorIndexOfSplitTunnelAppsExclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsExclude");
          final int _cursorIndexOfSplitTunnelAppsMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsMode");
          final int _cursorIndexOfSplitTunnelSites = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSites");
          final int _cursorIndexOfSplitTunnelSitesMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSitesMode");
          final int _cursorIndexOfKillSwitchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "killSwitchEnabled");
          final int _cursorIndexOfJc = CursorUtil.getColumnIndexOrThrow(_cursor, "jc");
          final int _cursorIndexOfJmin = CursorUtil.getColumnIndexOrThrow(_cursor, "jmin");
          final int _cursorIndexOfJmax = CursorUtil.getColumnIndexOrThrow(_cursor, "jmax");
          final int _cursorIndexOfS1 = CursorUtil.getColumnIndexOrThrow(_cursor, "s1");
          final int _cursorIndexOfS2 = CursorUtil.getColumnIndexOrThrow(_cursor, "s2");
          final int _cursorIndexOfS3 = CursorUtil.getColumnIndexOrThrow(_cursor, "s3");
          final int _cursorIndexOfS4 = CursorUtil.getColumnIndexOrThrow(_cursor, "s4");
          final int _cursorIndexOfH1 = CursorUtil.getColumnIndexOrThrow(_cursor, "h1");
          final int _cursorIndexOfH2 = CursorUtil.getColumnIndexOrThrow(_cursor, "h2");
          final int _cursorIndexOfH3 = CursorUtil.getColumnIndexOrThrow(_cursor, "h3");
          final int _cursorIndexOfH4 = CursorUtil.getColumnIndexOrThrow(_cursor, "h4");
          final TunnelConfig _result;
          // moveToFirst is false on an empty result. Only the first row is mapped, so any later
          // rows with the same id would not be read.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPrivateKey;
            _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpDns;
            if (_cursor.isNull(_cursorIndexOfDns)) {
              _tmpDns = null;
            } else {
              _tmpDns = _cursor.getString(_cursorIndexOfDns);
            }
            final Integer _tmpMtu;
            if (_cursor.isNull(_cursorIndexOfMtu)) {
              _tmpMtu = null;
            } else {
              _tmpMtu = _cursor.getInt(_cursorIndexOfMtu);
            }
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpPresharedKey;
            if (_cursor.isNull(_cursorIndexOfPresharedKey)) {
              _tmpPresharedKey = null;
            } else {
              _tmpPresharedKey = _cursor.getString(_cursorIndexOfPresharedKey);
            }
            final String _tmpEndpoint;
            _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint);
            final String _tmpAllowedIps;
            _tmpAllowedIps = _cursor.getString(_cursorIndexOfAllowedIps);
            final Integer _tmpPersistentKeepalive;
            if (_cursor.isNull(_cursorIndexOfPersistentKeepalive)) {
              _tmpPersistentKeepalive = null;
            } else {
              _tmpPersistentKeepalive = _cursor.getInt(_cursorIndexOfPersistentKeepalive);
            }
            final String _tmpSplitTunnelAppsInclude;
            _tmpSplitTunnelAppsInclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsInclude);
            final String _tmpSplitTunnelAppsExclude;
            _tmpSplitTunnelAppsExclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsExclude);
            final String _tmpSplitTunnelAppsMode;
            _tmpSplitTunnelAppsMode = _cursor.getString(_cursorIndexOfSplitTunnelAppsMode);
            final String _tmpSplitTunnelSites;
            _tmpSplitTunnelSites = _cursor.getString(_cursorIndexOfSplitTunnelSites);
            final String _tmpSplitTunnelSitesMode;
            _tmpSplitTunnelSitesMode = _cursor.getString(_cursorIndexOfSplitTunnelSitesMode);
            final boolean _tmpKillSwitchEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfKillSwitchEnabled);
            _tmpKillSwitchEnabled = _tmp_1 != 0;
            final Integer _tmpJc;
            if (_cursor.isNull(_cursorIndexOfJc)) {
              _tmpJc = null;
            } else {
              _tmpJc = _cursor.getInt(_cursorIndexOfJc);
            }
            final Integer _tmpJmin;
            if (_cursor.isNull(_cursorIndexOfJmin)) {
              _tmpJmin = null;
            } else {
              _tmpJmin = _cursor.getInt(_cursorIndexOfJmin);
            }
            final Integer _tmpJmax;
            if (_cursor.isNull(_cursorIndexOfJmax)) {
              _tmpJmax = null;
            } else {
              _tmpJmax = _cursor.getInt(_cursorIndexOfJmax);
            }
            final Integer _tmpS1;
            if (_cursor.isNull(_cursorIndexOfS1)) {
              _tmpS1 = null;
            } else {
              _tmpS1 = _cursor.getInt(_cursorIndexOfS1);
            }
            final Integer _tmpS2;
            if (_cursor.isNull(_cursorIndexOfS2)) {
              _tmpS2 = null;
            } else {
              _tmpS2 = _cursor.getInt(_cursorIndexOfS2);
            }
            final Integer _tmpS3;
            if (_cursor.isNull(_cursorIndexOfS3)) {
              _tmpS3 = null;
            } else {
              _tmpS3 = _cursor.getInt(_cursorIndexOfS3);
            }
            final Integer _tmpS4;
            if (_cursor.isNull(_cursorIndexOfS4)) {
              _tmpS4 = null;
            } else {
              _tmpS4 = _cursor.getInt(_cursorIndexOfS4);
            }
            final Long _tmpH1;
            if (_cursor.isNull(_cursorIndexOfH1)) {
              _tmpH1 = null;
            } else {
              _tmpH1 = _cursor.getLong(_cursorIndexOfH1);
            }
            final Long _tmpH2;
            if (_cursor.isNull(_cursorIndexOfH2)) {
              _tmpH2 = null;
            } else {
              _tmpH2 = _cursor.getLong(_cursorIndexOfH2);
            }
            final Long _tmpH3;
            if (_cursor.isNull(_cursorIndexOfH3)) {
              _tmpH3 = null;
            } else {
              _tmpH3 = _cursor.getLong(_cursorIndexOfH3);
            }
            final Long _tmpH4;
            if (_cursor.isNull(_cursorIndexOfH4)) {
              _tmpH4 = null;
            } else {
              _tmpH4 = _cursor.getLong(_cursorIndexOfH4);
            }
            _result = new TunnelConfig(_tmpId,_tmpName,_tmpIsEnabled,_tmpPrivateKey,_tmpAddress,_tmpDns,_tmpMtu,_tmpPublicKey,_tmpPresharedKey,_tmpEndpoint,_tmpAllowedIps,_tmpPersistentKeepalive,_tmpSplitTunnelAppsInclude,_tmpSplitTunnelAppsExclude,_tmpSplitTunnelAppsMode,_tmpSplitTunnelSites,_tmpSplitTunnelSitesMode,_tmpKillSwitchEnabled,_tmpJc,_tmpJmin,_tmpJmax,_tmpS1,_tmpS2,_tmpS3,_tmpS4,_tmpH1,_tmpH2,_tmpH3,_tmpH4);
          } else {
            // When nothing matches, the caller gets null instead of an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed first and the one-shot holder is then returned, on both the
          // success and the exception path.
          _statement.release();
        }
      }
    }, $completion);
  }

  // A suspend read of one tunnel whose isEnabled column equals 1, or null when there is none.
  @Override
  public Object getActiveTunnel(final Continuation<? super TunnelConfig> $completion) {
    // isEnabled = 1 matches only the value 1, so a row holding some other nonzero value is not
    // returned here, even though the reads would map it to true. With LIMIT 1 and no ORDER BY,
    // SQLite does not define which row comes back when several rows are enabled.
    final String _sql = "SELECT * FROM tunnels WHERE isEnabled = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TunnelConfig>() {
      @Override
      public TunnelConfig call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDns = CursorUtil.getColumnIndexOrThrow(_cursor, "dns");
          final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "presharedKey");
          final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "endpoint");
          final int _cursorIndexOfAllowedIps = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedIps");
          final int _cursorIndexOfPersistentKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "persistentKeepalive");
          final int _cursorIndexOfSplitTunnelAppsInclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsInclude");
          final int _cursorIndexOfSplitTunnelAppsExclude = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsExclude");
          final int _cursorIndexOfSplitTunnelAppsMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelAppsMode");
          final int _cursorIndexOfSplitTunnelSites = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSites");
          final int _cursorIndexOfSplitTunnelSitesMode = CursorUtil.getColumnIndexOrThrow(_cursor, "splitTunnelSitesMode");
          final int _cursorIndexOfKillSwitchEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "killSwitchEnabled");
          final int _cursorIndexOfJc = CursorUtil.getColumnIndexOrThrow(_cursor, "jc");
          final int _cursorIndexOfJmin = CursorUtil.getColumnIndexOrThrow(_cursor, "jmin");
          final int _cursorIndexOfJmax = CursorUtil.getColumnIndexOrThrow(_cursor, "jmax");
          final int _cursorIndexOfS1 = CursorUtil.getColumnIndexOrThrow(_cursor, "s1");
          final int _cursorIndexOfS2 = CursorUtil.getColumnIndexOrThrow(_cursor, "s2");
          final int _cursorIndexOfS3 = CursorUtil.getColumnIndexOrThrow(_cursor, "s3");
          final int _cursorIndexOfS4 = CursorUtil.getColumnIndexOrThrow(_cursor, "s4");
          final int _cursorIndexOfH1 = CursorUtil.getColumnIndexOrThrow(_cursor, "h1");
          final int _cursorIndexOfH2 = CursorUtil.getColumnIndexOrThrow(_cursor, "h2");
          final int _cursorIndexOfH3 = CursorUtil.getColumnIndexOrThrow(_cursor, "h3");
          final int _cursorIndexOfH4 = CursorUtil.getColumnIndexOrThrow(_cursor, "h4");
          final TunnelConfig _result;
          // Only the first row is read, using the same column mapping as the list reads.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPrivateKey;
            _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpDns;
            if (_cursor.isNull(_cursorIndexOfDns)) {
              _tmpDns = null;
            } else {
              _tmpDns = _cursor.getString(_cursorIndexOfDns);
            }
            final Integer _tmpMtu;
            if (_cursor.isNull(_cursorIndexOfMtu)) {
              _tmpMtu = null;
            } else {
              _tmpMtu = _cursor.getInt(_cursorIndexOfMtu);
            }
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpPresharedKey;
            if (_cursor.isNull(_cursorIndexOfPresharedKey)) {
              _tmpPresharedKey = null;
            } else {
              _tmpPresharedKey = _cursor.getString(_cursorIndexOfPresharedKey);
            }
            final String _tmpEndpoint;
            _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint);
            final String _tmpAllowedIps;
            _tmpAllowedIps = _cursor.getString(_cursorIndexOfAllowedIps);
            final Integer _tmpPersistentKeepalive;
            if (_cursor.isNull(_cursorIndexOfPersistentKeepalive)) {
              _tmpPersistentKeepalive = null;
            } else {
              _tmpPersistentKeepalive = _cursor.getInt(_cursorIndexOfPersistentKeepalive);
            }
            final String _tmpSplitTunnelAppsInclude;
            _tmpSplitTunnelAppsInclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsInclude);
            final String _tmpSplitTunnelAppsExclude;
            _tmpSplitTunnelAppsExclude = _cursor.getString(_cursorIndexOfSplitTunnelAppsExclude);
            final String _tmpSplitTunnelAppsMode;
            _tmpSplitTunnelAppsMode = _cursor.getString(_cursorIndexOfSplitTunnelAppsMode);
            final String _tmpSplitTunnelSites;
            _tmpSplitTunnelSites = _cursor.getString(_cursorIndexOfSplitTunnelSites);
            final String _tmpSplitTunnelSitesMode;
            _tmpSplitTunnelSitesMode = _cursor.getString(_cursorIndexOfSplitTunnelSitesMode);
            final boolean _tmpKillSwitchEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfKillSwitchEnabled);
            _tmpKillSwitchEnabled = _tmp_1 != 0;
            final Integer _tmpJc;
            if (_cursor.isNull(_cursorIndexOfJc)) {
              _tmpJc = null;
            } else {
              _tmpJc = _cursor.getInt(_cursorIndexOfJc);
            }
            final Integer _tmpJmin;
            if (_cursor.isNull(_cursorIndexOfJmin)) {
              _tmpJmin = null;
            } else {
              _tmpJmin = _cursor.getInt(_cursorIndexOfJmin);
            }
            final Integer _tmpJmax;
            if (_cursor.isNull(_cursorIndexOfJmax)) {
              _tmpJmax = null;
            } else {
              _tmpJmax = _cursor.getInt(_cursorIndexOfJmax);
            }
            final Integer _tmpS1;
            if (_cursor.isNull(_cursorIndexOfS1)) {
              _tmpS1 = null;
            } else {
              _tmpS1 = _cursor.getInt(_cursorIndexOfS1);
            }
            final Integer _tmpS2;
            if (_cursor.isNull(_cursorIndexOfS2)) {
              _tmpS2 = null;
            } else {
              _tmpS2 = _cursor.getInt(_cursorIndexOfS2);
            }
            final Integer _tmpS3;
            if (_cursor.isNull(_cursorIndexOfS3)) {
              _tmpS3 = null;
            } else {
              _tmpS3 = _cursor.getInt(_cursorIndexOfS3);
            }
            final Integer _tmpS4;
            if (_cursor.isNull(_cursorIndexOfS4)) {
              _tmpS4 = null;
            } else {
              _tmpS4 = _cursor.getInt(_cursorIndexOfS4);
            }
            final Long _tmpH1;
            if (_cursor.isNull(_cursorIndexOfH1)) {
              _tmpH1 = null;
            } else {
              _tmpH1 = _cursor.getLong(_cursorIndexOfH1);
            }
            final Long _tmpH2;
            if (_cursor.isNull(_cursorIndexOfH2)) {
              _tmpH2 = null;
            } else {
              _tmpH2 = _cursor.getLong(_cursorIndexOfH2);
            }
            final Long _tmpH3;
            if (_cursor.isNull(_cursorIndexOfH3)) {
              _tmpH3 = null;
            } else {
              _tmpH3 = _cursor.getLong(_cursorIndexOfH3);
            }
            final Long _tmpH4;
            if (_cursor.isNull(_cursorIndexOfH4)) {
              _tmpH4 = null;
            } else {
              _tmpH4 = _cursor.getLong(_cursorIndexOfH4);
            }
            _result = new TunnelConfig(_tmpId,_tmpName,_tmpIsEnabled,_tmpPrivateKey,_tmpAddress,_tmpDns,_tmpMtu,_tmpPublicKey,_tmpPresharedKey,_tmpEndpoint,_tmpAllowedIps,_tmpPersistentKeepalive,_tmpSplitTunnelAppsInclude,_tmpSplitTunnelAppsExclude,_tmpSplitTunnelAppsMode,_tmpSplitTunnelSites,_tmpSplitTunnelSitesMode,_tmpKillSwitchEnabled,_tmpJc,_tmpJmin,_tmpJmax,_tmpS1,_tmpS2,_tmpS3,_tmpS4,_tmpH1,_tmpH2,_tmpH3,_tmpH4);
          } else {
            // null tells the caller that no row currently has isEnabled = 1.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The holder is released after the single run, just as in the other one-shot reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converters this class needs: none, because every field is stored as a plain
  // integer, text value or NULL.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
