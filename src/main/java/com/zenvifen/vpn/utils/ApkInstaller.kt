/*
 * Installs an APK file through a PackageInstaller session and reports the asynchronous outcome
 * through a broadcast. install copies the file into a new session and commits it with a
 * PendingIntent for ACTION_INSTALL_STATUS, limited to this app's package. The system later
 * delivers the status to InstallResultReceiver. The receiver launches the confirmation activity
 * when user action is required, only logs a success, and calls the shared onFailure callback on
 * other failures. That callback must be set before the broadcast arrives, or failures are only
 * logged.
 */
package com.zenvifen.vpn.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Установка свежего APK через [PackageInstaller]-сессию.
 *
 * Если установка требует подтверждения, [InstallResultReceiver] поднимает
 * системный диалог; при провале установки — вызывает уведомитель [onFailure].
 */
object ApkInstaller {
    private const val TAG = "ApkInstaller"
    /**
     * Action of the status broadcast. The intent built in install is also restricted with
     * setPackage to this app.
     */
    const val ACTION_INSTALL_STATUS = "com.zenvifen.vpn.INSTALL_STATUS"

    /**
     * Пишет apk в сессию, коммитит; итог — в [InstallResultReceiver].
     * @return false, если файла нет или сессию не удалось открыть.
     */
    suspend fun install(context: Context, apk: File, packageName: String = context.packageName): Boolean =
        withContext(Dispatchers.IO) {
            // Checked before any session exists, so a missing or zero-length file never leaves a
            // session behind.
            if (!apk.isFile || apk.length() == 0L) {
                Log.w(TAG, "APK missing or empty: ${apk.absolutePath}")
                return@withContext false
            }
            // -1 marks "no session yet", so the catch block abandons a session only if
            // createSession succeeded.
            var sessionId = -1
            return@withContext try {
                val installer = context.packageManager.packageInstaller
                // A full install with the app package name set, which defaults to this app's own
                // package, so the file is installed as that package.
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                ).apply { setAppPackageName(packageName) }

                sessionId = installer.createSession(params)
                // use closes the session after commit. openWrite declares the exact file length as
                // the expected size.
                installer.openSession(sessionId).use { session ->
                    session.openWrite("update.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out, bufferSize = DEFAULT_BUFFER_SIZE * 32) }
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(out)
                    }
                    val intent = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // sessionId is the request code, which keeps PendingIntents for different
                    // sessions distinct. On Android 12 and later the intent must be mutable so the
                    // installer can add its status extras.
                    val pi = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                    // commit returns at once. The true below means the session was committed, not
                    // that the app was installed.
                    session.commit(pi.intentSender)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "PackageInstaller session failed", e)
                // Abandoning is best effort. A failure here is swallowed so the original error
                // still leads to false.
                if (sessionId != -1) runCatching {
                    context.packageManager.packageInstaller.abandonSession(sessionId)
                }
                false
            }
        }

    /**
     * Вызывается при провале установки APK-обновления.
     * `provenanceRejected` = true, когда установщик отверг проверку/источник
     * (см. детекцию в [InstallResultReceiver]).
     */
    @Volatile
    var onFailure: ((provenanceRejected: Boolean) -> Unit)? = null

    /**
     * Приёмник статуса установки: при необходимости подтверждения поднимает
     * системный диалог, при провале — вызывает [onFailure].
     */
    class InstallResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status extra becomes Int.MIN_VALUE, which matches neither explicit case
            // and is handled as a failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
            when (status) {
                PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "Update installed")
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and later, the typed overload is used to read the
                        // confirmation intent.
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
                    // Activity.
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any failure to start the confirmation screen is logged instead of crashing
                    // the receiver.
                    runCatching { context.startActivity(confirm) }
                        .onFailure { Log.e(TAG, "Cannot show install confirmation", it) }
                }
                // Эвристика по сообщению и коду отличает отказ проверки/источника
                // от прочих провалов установки.
                else -> {
                    // Reads the same extra as status, so code always equals status.
                    val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                    Log.w(TAG, "Install failed: status=$code msg=$msg")
                    // For example, a message containing "Verification failed" or a code of
                    // STATUS_FAILURE_BLOCKED sets this to true. Other failures set it to false.
                    val provenanceRejected = msg.contains("verification", ignoreCase = true) ||
                        msg.contains("not allowed", ignoreCase = true) ||
                        code == PackageInstaller.STATUS_FAILURE_BLOCKED
                    // STATUS_FAILURE_ABORTED — отмена пользователем, не сбой,
                    // если это не отказ проверки/источника.
                    if (code == PackageInstaller.STATUS_FAILURE_ABORTED && !provenanceRejected) return
                    // Runs in the receiver's onReceive. If no callback is set, the failure is only
                    // logged.
                    onFailure?.invoke(provenanceRejected)
                }
            }
        }
    }
}
