/*
 * Describes one support message: its sender, its type, optional text and file details, and
 * delivered and read flags.
 */
package com.zenvifen.vpn.api

data class SupportMessageDto(
    val id: Long,
    val sender: String,              // SupportSender
    val type: String,
    val text: String?,
    val fileName: String?,
    val mimeType: String?,
    val fileSize: Long = 0,
    val durationMs: Int = 0,
    val operatorName: String?,
    val hasFile: Boolean = false,
    val createdAt: Long = 0,
    val delivered: Boolean = false,
    val read: Boolean = false,
)
