package com.zenvifen.vpn.ui.sheets

import android.content.Context
import android.os.Build
import android.provider.Settings

object LoginDevice {
    /** Имя устройства для логина. */
    fun name(context: Context): String {
        // 1. Имя, заданное пользователем в системе (Настройки → О телефоне → Имя устройства).
        val userName = runCatching {
            // runCatching turns any failure of this read into null, so Build.MODEL is used.
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()
        if (!userName.isNullOrBlank()) return userName
        // 2. Фолбэк — системное имя модели.
        return Build.MODEL
    }
}
