package com.zenvifen.vpn.support

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is not generated; callers supply it, and upsertAll replaces any row with the same id.
 */
@Entity(tableName = "support_msgs")
data class SupportMessageEntity(
    @PrimaryKey val id: Long,
    val sender: String,
    val type: String,
    val text: String?,
    val fileName: String?,
    val mimeType: String?,
    val fileSize: Long,
    val durationMs: Int,
    val operatorName: String?,
    val hasFile: Boolean,
    val createdAt: Long,
    val delivered: Boolean,
    val read: Boolean,
)
