/*
 * Room database for cached support chat messages at version 1. get() opens it once per process,
 * with double-checked locking on a volatile field, and hands every caller the same instance.
 */
package com.zenvifen.vpn.support

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SupportMessageEntity::class],
    version = 1,
    exportSchema = false
)
abstract class SupportDatabase : RoomDatabase() {
    abstract fun supportDao(): SupportDao

    companion object {
        @Volatile private var INSTANCE: SupportDatabase? = null

        fun get(context: Context): SupportDatabase =
            INSTANCE ?: synchronized(this) {
                // With destructive fallback, any version change that has no migration drops and
                // recreates support_msgs, so cached messages are lost and must be fetched again.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SupportDatabase::class.java,
                    "support_chat.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
