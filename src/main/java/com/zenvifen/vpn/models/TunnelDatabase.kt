/*
 * Room database for TunnelConfig rows in the tunnels table at schema version 4. getDatabase builds
 * it once and shares it through a volatile singleton. Installs still at versions 1 to 3 are
 * upgraded by the registered migrations, which Room chains in order from the stored version up to
 * 4.
 */
package com.zenvifen.vpn.models

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end of the last registered migration, because no destructive fallback
 * is set and Room throws on open when it finds no upgrade path.
 */
@Database(entities = [TunnelConfig::class], version = 4, exportSchema = false)
abstract class TunnelDatabase : RoomDatabase() {
    abstract fun tunnelDao(): TunnelDao

    companion object {
        /**
         * Volatile makes the assignment in getDatabase visible to threads that read INSTANCE
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: TunnelDatabase? = null

        /**
         * NOT NULL columns need a DEFAULT so existing rows get a value: version 1 rows end up with
         * empty split lists, both modes 'OFF' and the kill switch off (0).
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelApps TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelAppsMode TEXT NOT NULL DEFAULT 'OFF'")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelSites TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelSitesMode TEXT NOT NULL DEFAULT 'OFF'")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN killSwitchEnabled INTEGER NOT NULL DEFAULT 0")
            }
        }
        
        /**
         * These columns have no NOT NULL, so existing rows simply hold NULL for s3 and s4.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tunnels ADD COLUMN s3 INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN s4 INTEGER DEFAULT NULL")
            }
        }

        /**
         * Splits the single splitTunnelApps list into separate include and exclude columns, then
         * rebuilds the table without the old column, since SQLite on older Android has no ALTER
         * TABLE DROP COLUMN.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelAppsInclude TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE tunnels ADD COLUMN splitTunnelAppsExclude TEXT NOT NULL DEFAULT ''")

                // For example, a row with mode 'INCLUDE' and list "a,b" gets Include "a,b" and
                // Exclude ''. Rows in mode 'OFF' keep both new columns empty.
                database.execSQL("UPDATE tunnels SET splitTunnelAppsInclude = splitTunnelApps WHERE splitTunnelAppsMode = 'INCLUDE'")
                database.execSQL("UPDATE tunnels SET splitTunnelAppsExclude = splitTunnelApps WHERE splitTunnelAppsMode = 'EXCLUDE'")

                // Column names, types and nullability must match what Room derives from
                // TunnelConfig, because Room validates the schema after migrating and throws on
                // any mismatch.
                database.execSQL(
                    """
                    CREATE TABLE tunnels_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        isEnabled INTEGER NOT NULL,
                        privateKey TEXT NOT NULL,
                        address TEXT NOT NULL,
                        dns TEXT,
                        mtu INTEGER,
                        publicKey TEXT NOT NULL,
                        presharedKey TEXT,
                        endpoint TEXT NOT NULL,
                        allowedIps TEXT NOT NULL,
                        persistentKeepalive INTEGER,
                        splitTunnelAppsInclude TEXT NOT NULL,
                        splitTunnelAppsExclude TEXT NOT NULL,
                        splitTunnelAppsMode TEXT NOT NULL,
                        splitTunnelSites TEXT NOT NULL,
                        splitTunnelSitesMode TEXT NOT NULL,
                        killSwitchEnabled INTEGER NOT NULL,
                        jc INTEGER,
                        jmin INTEGER,
                        jmax INTEGER,
                        s1 INTEGER,
                        s2 INTEGER,
                        s3 INTEGER,
                        s4 INTEGER,
                        h1 INTEGER,
                        h2 INTEGER,
                        h3 INTEGER,
                        h4 INTEGER
                    )
                """.trimIndent()
                )
                
                // Rows are copied with their original ids, so anything that refers to a tunnel by
                // id still resolves. splitTunnelApps is the only old column that is left out.
                database.execSQL(
                    """
                    INSERT INTO tunnels_new (
                        id, name, isEnabled, privateKey, address, dns, mtu, publicKey, presharedKey, 
                        endpoint, allowedIps, persistentKeepalive, 
                        splitTunnelAppsInclude, splitTunnelAppsExclude, splitTunnelAppsMode,
                        splitTunnelSites, splitTunnelSitesMode, killSwitchEnabled,
                        jc, jmin, jmax, s1, s2, s3, s4, h1, h2, h3, h4
                    )
                    SELECT 
                        id, name, isEnabled, privateKey, address, dns, mtu, publicKey, presharedKey, 
                        endpoint, allowedIps, persistentKeepalive, 
                        splitTunnelAppsInclude, splitTunnelAppsExclude, splitTunnelAppsMode,
                        splitTunnelSites, splitTunnelSitesMode, killSwitchEnabled,
                        jc, jmin, jmax, s1, s2, s3, s4, h1, h2, h3, h4
                    FROM tunnels
                """.trimIndent()
                )
                
                // The old table must be dropped before the rename, or the rename would clash with
                // the existing tunnels name.
                database.execSQL("DROP TABLE tunnels")
                database.execSQL("ALTER TABLE tunnels_new RENAME TO tunnels")
            }
        }

        fun getDatabase(context: Context): TunnelDatabase {
            // Double-checked locking: once the database is built the lock is skipped, and the
            // inner check stops two racing callers from building two instances. applicationContext
            // avoids holding on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TunnelDatabase::class.java,
                    "tunnel_database"
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
