/*
 * Room queries and writes for the tunnels table: getAllTunnels emits a fresh name-sorted list on
 * every table change, while the suspend calls do one-shot lookups and edits. Which tunnel is
 * active is kept only in each row's isEnabled flag.
 */
package com.zenvifen.vpn.models

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TunnelDao {
    @Query("SELECT * FROM tunnels ORDER BY name ASC")
    fun getAllTunnels(): Flow<List<TunnelConfig>>

    /**
     * LIMIT 1 without ORDER BY means that if several rows are enabled, any one of them may be
     * returned.
     */
    @Query("SELECT * FROM tunnels WHERE isEnabled = 1 LIMIT 1")
    suspend fun getActiveTunnel(): TunnelConfig?

    @Query("SELECT * FROM tunnels WHERE id = :id")
    suspend fun getTunnelById(id: Long): TunnelConfig?
    
    @Query("SELECT * FROM tunnels")
    suspend fun getAllTunnelsList(): List<TunnelConfig>

    /**
     * REPLACE overwrites an existing row with the same id, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTunnel(tunnel: TunnelConfig): Long

    @Update
    suspend fun updateTunnel(tunnel: TunnelConfig)

    @Delete
    suspend fun deleteTunnel(tunnel: TunnelConfig)

    @Query("UPDATE tunnels SET isEnabled = :enabled WHERE id = :id")
    suspend fun setTunnelEnabled(id: Long, enabled: Boolean)

    @Query("UPDATE tunnels SET isEnabled = 0")
    suspend fun disableAllTunnels()
}
