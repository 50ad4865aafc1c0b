/*
 * Room queries over support_msgs: fetch all rows in id order, bulk upsert, wipe, and count unread
 * operator messages. maxId uses COALESCE so an empty table gives 0 instead of NULL.
 */
package com.zenvifen.vpn.support

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SupportDao {
    @Query("SELECT * FROM support_msgs ORDER BY id ASC")
    suspend fun getAll(): List<SupportMessageEntity>

    @Query("SELECT COALESCE(MAX(id), 0) FROM support_msgs")
    suspend fun maxId(): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SupportMessageEntity>)

    @Query("DELETE FROM support_msgs")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM support_msgs WHERE sender = 'operator' AND `read` = 0")
    suspend fun unreadOperatorCount(): Int
}
