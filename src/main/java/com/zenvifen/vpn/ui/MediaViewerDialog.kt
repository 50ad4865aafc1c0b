/*
 * Shows one local image or video file full screen, with a close button, tap-to-close, pinch zoom,
 * drag to dismiss and, on newer Android versions, saving a copy to the shared gallery. newInstance
 * packs the path, type and caption into the arguments, and onViewCreated reads them back and
 * closes at once if the file is missing. Videos go straight to a VideoView, while images are
 * decoded at reduced size off the main thread. The fields scale, transX and transY are shared by
 * the pinch listener, the touch handler and the stage click listener.
 */
package com.zenvifen.vpn.ui

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.zenvifen.vpn.R
import com.zenvifen.vpn.ui.widget.FoxSpinner
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick

import java.io.File

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaViewerDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The black no-title theme gives a plain full-screen dialog; size, background and
        // edge-to-edge drawing are applied later in onStart, once the window is shown.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setWindowAnimations(R.style.MediaViewerAnimation)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_media_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val filePath = arguments?.getString(ARG_PATH)
        val type = arguments?.getString(ARG_TYPE)
        val imageView = view.findViewById<ImageView>(R.id.viewerImage)
        val videoView = view.findViewById<VideoView>(R.id.viewerVideo)
        val progress = view.findViewById<View>(R.id.viewerProgress)
        val stage = view.findViewById<View>(R.id.viewerStage)
        val root = view.findViewById<View>(R.id.viewerRoot)
        root.applySystemBarInsets(true, true, true)
        view.findViewById<android.widget.TextView>(R.id.viewerMeta).text = arguments?.getString(ARG_META) ?: ""
        view.findViewById<View>(R.id.viewerClose).run {
            applyPressScale()
            setOnClickListener { dismissAllowingStateLoss() }
        }
        // A tap on the area around the media closes the viewer only while it is not zoomed. The
        // 1.01 margin treats a pinch that ends just above 1 as unzoomed.
        stage.setOnClickListener { if (scale <= 1.01f) dismissAllowingStateLoss() }

        val file = filePath?.let { File(it) }
        // A null path or a file that no longer exists closes the dialog before any media view is
        // set up.
        if (file == null || !file.exists()) {
            dismissAllowingStateLoss()
            return
        }
        setupDownload(view, file, type)
        // Converts the corner radius from dp to pixels; for example, 18dp at density 3 gives a
        // 54px radius.
        val radiusPx = ROUND_DP * resources.displayMetrics.density
        // The outline reads the view's current width and height each time it is asked, so the
        // rounded clip follows the laid-out size.
        val rounded = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) =
                outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
        }
        listOf(imageView, videoView).forEach {
            it.outlineProvider = rounded
            it.clipToOutline = true
        }

        // Any type other than "video", including a missing one, takes the image path below.
        if (type == "video") {
            progress.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            val controller = MediaController(requireContext()).apply { setAnchorView(videoView) }
            videoView.setMediaController(controller)
            videoView.setVideoURI(Uri.fromFile(file))
            // Playback starts by itself once the video is prepared; there is no spinner to hide
            // because it was removed above.
            videoView.setOnPreparedListener { it.start() }
            return
        }

        imageView.visibility = View.VISIBLE
        setupZoom(imageView, root)
        // The view lifecycle scope cancels the decode if the view is destroyed first. Code after
        // withContext runs back on the main thread, so it can touch views.
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { decodeBounded(file) }
            progress.visibility = View.GONE
            if (bitmap == null) dismissAllowingStateLoss() else imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Sets up the download button. Its click disables the button and shows a spinner, copies the
     * file on the IO dispatcher, then shows a toast and restores the button.
     */
    private fun setupDownload(root: View, file: File, type: String?) {
        val btn = root.findViewById<View>(R.id.viewerDownload)
        // Below Android Q the button is made INVISIBLE, so it keeps its place in the layout.
        // saveToGallery uses the RELATIVE_PATH and IS_PENDING columns, which exist only from Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            btn.visibility = View.INVISIBLE
            return
        }
        val icon = root.findViewById<View>(R.id.viewerDownloadIcon)
        val spinner = root.findViewById<FoxSpinner>(R.id.viewerDownloadProgress)
        spinner.color = ContextCompat.getColor(requireContext(), R.color.color_on_surface)
        btn.applyPressScale()
        btn.setOnClickListener {
            it.performLightClick()
            // Disabling the button stops a second save from starting while one is still running.
            btn.isEnabled = false
            icon.visibility = View.INVISIBLE
            spinner.visibility = View.VISIBLE
            // The application context is captured so the IO work and the toast do not depend on
            // the fragment's context.
            val app = requireContext().applicationContext
            viewLifecycleOwner.lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) {
                    saveToGallery(app, file, type == "video")
                }
                FoxToast.show(app, if (ok) R.string.viewer_saved else R.string.viewer_save_failed)
                btn.isEnabled = true
                icon.visibility = View.VISIBLE
                spinner.visibility = View.GONE
            }
        }
    }

    /** Копирует файл в публичную галерею под исходным именем. */
    internal fun saveToGallery(ctx: Context, file: File, isVideo: Boolean): Boolean = try {
        // The MIME type is looked up from the lowercased extension, so "clip.MP4" looks up "mp4".
        // An unknown extension falls back to mp4 or jpeg, depending on isVideo.
        val ext = file.extension.lowercase(java.util.Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (isVideo) "video/mp4" else "image/jpeg"
        val collection = if (isVideo)
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                    "/Zenvifen"
            )
            // The new entry stays pending, and hidden from other apps, until the copy is done and
            // the flag is reset to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        // A null insert result or a null stream is turned into an exception so the single catch
        // reports false.
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            } ?: throw IllegalStateException("no stream")
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    } catch (_: Exception) {
        false
    }

    private fun setupZoom(image: ImageView, root: View) {
        val density = resources.displayMetrics.density
        val dismissThreshold = DISMISS_DP * density
        val detector = ScaleGestureDetector(requireContext(),
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    // Scale is clamped to 1..4; for example, 3.5 with a factor of 1.5 would be
                    // 5.25 and becomes 4.
                    scale = (scale * d.scaleFactor).coerceIn(1f, 4f)
                    image.scaleX = scale
                    image.scaleY = scale
                    // Returning to about 1x clears the pan so the image sits centred again.
                    if (scale <= 1.01f) {
                        transX = 0f
                        transY = 0f
                        image.translationX = 0f
                        image.translationY = 0f
                    }
                    return true
                }
            })
        // The last raw pointer position, shared only between events of this touch listener.
        var lastX = 0f
        var lastY = 0f
        var resync = false
        image.setOnTouchListener { v, e ->
            detector.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = e.rawX
                    lastY = e.rawY
                }
                // Panning and dragging run only with one finger down, so a pinch does not also
                // move the image.
                MotionEvent.ACTION_POINTER_UP -> resync = true
                MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1) {
                    if (resync) {
                        lastX = e.rawX
                        lastY = e.rawY
                        resync = false
                    }
                    if (scale > 1.01f) {
                        // Raw screen coordinates are used because the view's own translation and
                        // scale would shift its local coordinates.
                        transX += e.rawX - lastX
                        transY += e.rawY - lastY
                        lastX = e.rawX
                        lastY = e.rawY
                        // Pan is limited to half of the extra scaled size; for example, a width of
                        // 1000 at 2x gives ±500, which keeps the image edges from moving inside
                        // the view. transX itself keeps the unclamped sum.
                        val maxX = v.width * (scale - 1f) / 2f
                        val maxY = v.height * (scale - 1f) / 2f
                        image.translationX = transX.coerceIn(-maxX, maxX)
                        image.translationY = transY.coerceIn(-maxY, maxY)
                    } else {
                        // Жест свайпом по вертикали: контент уменьшается и тает.
                        transY += e.rawY - lastY
                        lastY = e.rawY
                        image.translationY = transY
                        // Drag progress is the distance over 500dp, capped at 0.45. For example,
                        // 250px at density 2 gives 0.25, so the image shrinks to 0.925 and the
                        // background fades to 0.75. At the cap, the image reaches 0.865 and the
                        // background 0.55.
                        val progress = (abs(transY) / (DRAG_RANGE_DP * density))
                            .coerceIn(0f, 0.45f)
                        image.scaleX = 1f - 0.3f * progress
                        image.scaleY = 1f - 0.3f * progress
                        root.alpha = 1f - progress
                    }
                }
                // Release is handled only when not zoomed; a zoomed pan keeps its position.
                MotionEvent.ACTION_UP -> if (scale <= 1.01f) {
                    // The threshold is 140dp, so at density 2 a drag of more than 280px closes the
                    // viewer.
                    if (abs(transY) > dismissThreshold) {
                        dismissAllowingStateLoss()
                    } else if (abs(transY) > 8f * density) {
                        transY = 0f
                        image.animate().translationY(0f).scaleX(1f).scaleY(1f)
                            .setDuration(180).setInterpolator(OvershootInterpolator(1.1f)).start()
                        root.animate().alpha(1f).setDuration(180).start()
                    } else {
                        // Короткий тап: смещение сбрасывается, клик передаётся view.
                        transY = 0f
                        image.translationY = 0f
                        image.scaleX = 1f
                        image.scaleY = 1f
                        root.alpha = 1f
                        v.performClick()
                    }
                }
            }
            // Every event is consumed, so the gesture detector and the drag logic get the whole
            // event stream.
            true
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { w ->
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            w.setBackgroundDrawableResource(R.color.color_viewer_bg)
            // Lets content draw behind the transparent status and navigation bars.
            WindowCompat.setDecorFitsSystemWindows(w, false)
            w.statusBarColor = Color.TRANSPARENT
            w.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Playback stops when the dialog leaves the foreground. If the view is already gone
            // this does nothing, and errors are ignored.
            view?.findViewById<VideoView>(R.id.viewerVideo)?.stopPlayback()
        } catch (_: Exception) {
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * power-of-two sample size so the longer side is at most MAX_DIM.
     */
    internal fun decodeBounded(file: File): Bitmap? {
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)

            var sample = 1
            val maxDim = max(opts.outWidth, opts.outHeight)
            // For example, a 6000×4000 image gives 6000, then 3000, then 1500, so the sample size
            // is 4 and the result is about 1500×1000.
            while (maxDim / sample > MAX_DIM) sample *= 2

            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } catch (t: Throwable) {
            null  // файл не читается или не декодируется
        }
    }

    /**
     * Current zoom factor and accumulated pan. They start at 1 and 0 and are reset to 0 whenever
     * the zoom returns to about 1x.
     */
    private var scale = 1f
    private var transX = 0f
    private var transY = 0f

    companion object {
        private const val ARG_PATH = "path"
        private const val ARG_TYPE = "type"
        private const val ARG_META = "meta"
        // Предел декодированной стороны в пикселях.
        private const val MAX_DIM = 2400
        private const val ROUND_DP = 18f
        private const val DISMISS_DP = 140f
        private const val DRAG_RANGE_DP = 500f

        /**
         * Builds the dialog with its arguments. The caption defaults to empty, and type "video"
         * chooses video playback.
         */
        fun newInstance(filePath: String, type: String, meta: String = "") =
            MediaViewerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_PATH, filePath)
                    putString(ARG_TYPE, type)
                    putString(ARG_META, meta)
                }
            }
    }
}
