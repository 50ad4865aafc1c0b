/*
 * Keeps support chat attachments on disk and a small in-memory thumbnail cache. ensureFile
 * serializes work per message id with a Mutex, so concurrent callers for the same id download only
 * once. loadThumbnail calls ensureFile when a message has only a server copy. Thumbnails are keyed
 * by the local Uri string or by "srv:" plus the id.
 */
package com.zenvifen.vpn.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import com.zenvifen.vpn.utils.MediaStoreUtils
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Files of support chat messages: a server attachment is downloaded once through ApiService into
 * cacheDir/support_files (the folder SupportRepository.wipe deletes), and bubble thumbnails are
 * decoded, downsampled, from the local Uri or that cached file.
 */
object MediaCache {

    /**
     * The longest side a thumbnail is meant to keep. Both decodeImage and videoFrame scale against
     * it.
     */
    private const val THUMB_MAX_PX = 720
    /**
     * Holds one Mutex per message id, created on first use and kept for later calls.
     */
    private val locks = ConcurrentHashMap<Long, Mutex>()
    /**
     * LruCache counts each entry as 1 by default, so this holds up to 40 bitmaps whatever their
     * size.
     */
    private val thumbs = LruCache<String, Bitmap>(40)

    /** The cached copy of message [id]'s file, downloaded first if it isn't there yet. */
    suspend fun ensureFile(ctx: Context, id: Long, fileName: String?): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "support_files").apply { mkdirs() }
        // The id prefix keeps two messages with the same file name apart, and a null name falls
        // back to "file".
        val target = File(dir, "${id}_${MediaStoreUtils.safeFileName(fileName ?: "file")}")
        locks.getOrPut(id) { Mutex() }.withLock {
            // A zero-length file counts as missing and is downloaded again. The check runs inside
            // the lock, so a second caller sees the first caller's finished file.
            if (!target.exists() || target.length() == 0L) {
                SupportRepository.get(ctx).apiService.downloadSupportFile(id, target)
            }
        }
        target
    }

    /** Thumbnail of an image or video message, or null when there is nothing to show. */
    suspend fun loadThumbnail(ctx: Context, msg: UiMessage): Bitmap? = withContext(Dispatchers.IO) {
        // A local Uri wins as the key, so a message sent from this device is cached under its Uri,
        // not its server id.
        val key = msg.localUri ?: "srv:${msg.id}"
        thumbs.get(key)?.let { return@withContext it }
        val bmp = try {
            val local = msg.localUri?.let(Uri::parse)
            // Uses the local file if there is one, otherwise the downloaded server copy. With
            // neither, uri is null and the result is null.
            val uri = local ?: if (msg.hasServerId) Uri.fromFile(ensureFile(ctx, msg.id, msg.fileName)) else null
            when {
                uri == null -> null
                msg.type == "video" -> videoFrame(ctx, uri)
                else -> decodeImage(ctx, uri)
            }
        } catch (e: Exception) {
            null
        }
        bmp?.also { thumbs.put(key, it) }
    }

    private fun open(ctx: Context, uri: Uri): InputStream? =
        if (uri.scheme == "file") uri.path?.let { File(it).inputStream() } else ctx.contentResolver.openInputStream(uri)

    private fun decodeImage(ctx: Context, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the image size into bounds, without decoding pixels.
        open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // sample doubles while halving once more still leaves a side of at least 720. For a
        // 4000x3000 image, sample goes 1, 2, 4 and stops at 4, since 4000/8 = 500 and 3000/8 =
        // 375. That gives about 1000x750. A failed bounds read leaves the sides at -1 and sample
        // at 1.
        while (bounds.outWidth / (sample * 2) >= THUMB_MAX_PX || bounds.outHeight / (sample * 2) >= THUMB_MAX_PX) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the bounds pass consumed the first one.
        return open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    private fun videoFrame(ctx: Context, uri: Uri): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            if (uri.scheme == "file") mmr.setDataSource(uri.path) else mmr.setDataSource(ctx, uri)
            val frame = mmr.getFrameAtTime(0) ?: return null
            // A 1920x1080 frame gets scale 720/1920 = 0.375 and becomes 720x405. A frame whose
            // longest side is 720 or less is returned unscaled.
            val scale = THUMB_MAX_PX.toFloat() / maxOf(frame.width, frame.height)
            if (scale >= 1f) frame
            else Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)
        } finally {
            // Errors from release are ignored so they don't hide the frame or the original
            // exception.
            try { mmr.release() } catch (_: Exception) {}
        }
    }
}
