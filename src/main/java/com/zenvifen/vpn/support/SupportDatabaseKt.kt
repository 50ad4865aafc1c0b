/*
 * Converts between stored SupportMessageEntity rows and UiMessage, copying each shared field
 * across unchanged.
 */
@file:JvmName("SupportDatabaseKt")

package com.zenvifen.vpn.support

/**
 * Rows loaded from the database always come back with status SENT, whatever status they had before
 * they were saved.
 */
fun SupportMessageEntity.toUi(): UiMessage = UiMessage(
    id = id,
    sender = sender,
    type = type,
    text = text,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    durationMs = durationMs,
    operatorName = operatorName,
    hasFile = hasFile,
    createdAt = createdAt,
    delivered = delivered,
    read = read,
    status = UiMessage.Status.SENT
)

/**
 * status is not stored, so a toEntity then toUi round trip resets it to SENT.
 */
fun UiMessage.toEntity(): SupportMessageEntity = SupportMessageEntity(
    id = id,
    sender = sender,
    type = type,
    text = text,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    durationMs = durationMs,
    operatorName = operatorName,
    hasFile = hasFile,
    createdAt = createdAt,
    delivered = delivered,
    read = read
)
