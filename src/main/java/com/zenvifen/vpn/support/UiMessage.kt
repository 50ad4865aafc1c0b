package com.zenvifen.vpn.support

import com.zenvifen.vpn.api.SupportMessageDto

/**
 * Сообщение для отображения в UI-чате поддержки.
 *
 * Плоская модель: строится из [SupportMessageDto] или создаётся локально
 * с собственным статусом отправки.
 */
data class UiMessage(
    val id: Long,                 // >0 для серверных сообщений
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
    val status: Status = Status.SENT,   // локальный UI-статус (sending/failed)
    val localUri: String? = null,       // локальный URI файла/картинки
    val groupPos: Int = GroupPos.SINGLE
) {
    /**
     * fromDto never produces SENDING or FAILED, so only locally created messages carry them.
     */
    enum class Status { SENDING, SENT, FAILED }

    /** Позиция пузыря в группе сообщений одного отправителя. */
    object GroupPos {
        /**
         * This is the default for groupPos, so a message stays ungrouped until a position is
         * assigned.
         */
        const val SINGLE = 0   // отдельное, не в группе
        const val FIRST = 1
        const val MID = 2
        const val LAST = 3
    }

    /**
     * Exact, case-sensitive match. Any sender other than "user" or "system" counts as neither
     * outgoing nor system.
     */
    val isOutgoing: Boolean get() = sender == "user"
    val isSystem: Boolean get() = sender == "system"
    /** true, если у сообщения есть серверный id. */
    val hasServerId: Boolean get() = id > 0L

    companion object {
        /**
         * Always yields status SENT and leaves groupPos at SINGLE, whatever the DTO holds.
         * localUri is passed through as given.
         */
        fun fromDto(dto: SupportMessageDto, localUri: String? = null): UiMessage = UiMessage(
            id = dto.id,
            sender = dto.sender,
            type = dto.type,
            text = dto.text,
            fileName = dto.fileName,
            mimeType = dto.mimeType,
            fileSize = dto.fileSize,
            durationMs = dto.durationMs,
            operatorName = dto.operatorName,
            hasFile = dto.hasFile,
            createdAt = dto.createdAt,
            delivered = dto.delivered,
            read = dto.read,
            status = Status.SENT,
            localUri = localUri
        )
    }
}
