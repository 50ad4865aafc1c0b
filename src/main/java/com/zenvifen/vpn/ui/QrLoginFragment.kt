/*
 * Shows a QR login screen. On view creation it sizes the QR image to the screen, wires back,
 * cancel and retry taps to the shared MainViewModel, starts collecting its qrLoginState, and asks
 * for a token. Each state drives one of three UI modes (loading, waiting, error), which share the
 * countdown job and dot animation fields. A ready token becomes a deep link, is encoded to a
 * bitmap off the main thread and is shown. A 120-second countdown then requests a new token.
 * onDestroyView cancels the job and animation and stops the login session.
 */
package com.zenvifen.vpn.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.databinding.FragmentQrLoginBinding
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.ceil
import kotlin.math.max

/**
 * QR-login flow. Requests a one-time token from the shared ViewModel and
 * renders it as a QR code for a Telegram deep-link. The fragment only drives
 * presentation + countdown.
 */
class QrLoginFragment : Fragment(R.layout.fragment_qr_login) {

    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Non-null only between onViewCreated and onDestroyView; async code reads it through null
     * checks so late callbacks do nothing once the view is gone.
     */
    private var binding: FragmentQrLoginBinding? = null
    /**
     * At most one refresh countdown runs at a time; startCountdown cancels any earlier one before
     * storing the new job.
     */
    private var countdown: Job? = null
    /**
     * The running infinite dot animation, kept so that any later setDot call can cancel it before
     * applying a new colour.
     */
    private var pulse: ValueAnimator? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vb = FragmentQrLoginBinding.bind(view).also { binding = it }

        vb.qrRoot.applySystemBarInsets(true, true, true)
        fitSizes(vb)

        // Back and cancel both end the session and leave the screen.
        vb.backButton.applyPressScale()
        vb.cancelButton.applyPressScale()
        // One listener serves both buttons. The session is stopped before navigating away so no
        // token request outlives the screen.
        val stopAndLeave = View.OnClickListener {
            performLightClick(it)
            viewModel.stopQrLogin()
            findNavController().navigateUp()
        }
        vb.backButton.setOnClickListener(stopAndLeave)
        vb.cancelButton.setOnClickListener(stopAndLeave)

        // Tapping the card after an error requests a new token.
        vb.qrCard.setOnClickListener {
            performLightClick(it)
            viewModel.startQrLogin()
        }

        observeLoginState()
        // Observation is set up first, so the states this call produces are rendered.
        viewModel.startQrLogin()
    }

    /**
     * Size the QR image for the current screen before the first layout pass,
     * and shrink the title on narrow screens or large font scales.
     */
    private fun fitSizes(vb: FragmentQrLoginBinding) {
        val cfg = resources.configuration
        // For example, width 360dp and height 500dp give maxQrDp = min(230, 240) = 230 and a
        // height budget of 178, so qrDp = max(164, 178) = 178. With height 400dp the budget is 78
        // and the 164 floor applies. With height 640dp the budget of 318 is not below 230, so qrDp
        // stays 230.
        val maxQrDp = minOf(230, cfg.screenWidthDp - 120)
        val heightBudget = cfg.screenHeightDp - 322
        val qrDp = if (heightBudget < maxQrDp) maxOf(164, minOf(maxQrDp, heightBudget)) else maxQrDp
        val qrPx = (qrDp * resources.displayMetrics.density).toInt()
        val imageParams = vb.qrImage.layoutParams
        imageParams.width = qrPx
        imageParams.height = qrPx
        vb.qrImage.layoutParams = imageParams

        // Only scale the title down — body/status text keeps its size.
        val fontScale = cfg.fontScale
        val hasRoom = cfg.screenWidthDp >= 360 && fontScale <= 1.15f
        // setTextSize(float) takes scaled pixels, so the reduced title still follows the user's
        // font scale.
        if (!hasRoom) vb.qrTitle.setTextSize(22f)
    }

    private fun observeLoginState() {
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels the block for the previous state when a new one arrives,
            // including a QR encode still suspended in encode(), so a stale token never reaches
            // the image.
            viewModel.qrLoginState.collectLatest { state ->
                val b = binding ?: return@collectLatest
                when (state) {
                    is MainViewModel.QrLoginState.Idle,
                    is MainViewModel.QrLoginState.LoadingToken -> showLoading(b)
                    is MainViewModel.QrLoginState.TokenReady -> {
                        // Clears any previous QR and stops the old countdown while the new bitmap
                        // is being built.
                        showLoading(b)
                        // Build the Telegram deep-link from the remote bot URL,
                        // passing the token as the start payload.
                        val botUrl = RemoteConfig.current.botUrl.toHttpUrlOrNull()
                        val payload = "auth_${state.reqToken}"
                        val botUri = botUrl?.newBuilder()
                            ?.setQueryParameter("start", payload)
                            ?.build()?.toString()
                            ?: "https://t.me/example_login_bot?start=$payload"
                        // The size fitSizes set in pixels is the target for the bitmap.
                        val px = b.qrImage.layoutParams.width
                        val bitmap = encode(botUri, px)
                        if (bitmap == null) {
                            // Encoding failed — show the QR as dead.
                            showError(b, getString(R.string.qr_retry))
                        } else {
                            b.qrImage.setImageDrawable(
                                BitmapDrawable(resources, bitmap).apply { setFilterBitmap(false) }
                            )
                            b.qrImage.alpha = 0f
                            b.qrImage.animate().alpha(1f).setDuration(220L).start()
                            b.qrProgress.visibility = View.GONE
                            b.qrLogo.visibility = View.VISIBLE
                            showWaiting(b)
                        }
                    }
                    is MainViewModel.QrLoginState.Success -> {
                        // Stops the countdown so it cannot request a new token after login has
                        // succeeded.
                        stopCountdown()
                        FoxToast.show(requireContext(), R.string.login_success)
                    }
                    is MainViewModel.QrLoginState.Error -> showError(b, state.message)
                }
            }
        }
    }

    private fun showLoading(vb: FragmentQrLoginBinding) {
        stopCountdown()
        vb.qrCard.isClickable = false
        vb.qrImage.setImageDrawable(null)
        vb.qrLogo.visibility = View.INVISIBLE
        vb.qrProgress.visibility = View.VISIBLE
        setDot(vb, R.color.color_muted_label, pulsing = false)
        vb.qrStatus.setText(R.string.qr_loading)
        vb.qrSub.text = ""
    }

    private fun showWaiting(vb: FragmentQrLoginBinding) {
        vb.qrCard.isClickable = false
        setDot(vb, R.color.color_status_online, pulsing = true)
        vb.qrStatus.setText(R.string.qr_waiting)
        startCountdown()
    }

    private fun showError(vb: FragmentQrLoginBinding, message: String) {
        stopCountdown()
        vb.qrCard.isClickable = true
        vb.qrProgress.visibility = View.GONE
        // The old QR stays faintly visible instead of being cleared, marking it as expired.
        vb.qrImage.animate().alpha(0.15f).setDuration(200L).start()
        vb.qrLogo.visibility = View.INVISIBLE
        setDot(vb, R.color.color_danger, pulsing = false)
        vb.qrStatus.text = message
        vb.qrSub.setText(R.string.qr_retry)
    }

    private fun setDot(vb: FragmentQrLoginBinding, colorRes: Int, pulsing: Boolean) {
        vb.qrDot.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorRes))
        // Alpha and scale are reset after cancelling, so a stopped pulse cannot leave the dot
        // half-faded or enlarged.
        pulse?.cancel()
        pulse = null
        vb.qrDot.alpha = 1f
        vb.qrDot.scaleX = 1f
        vb.qrDot.scaleY = 1f
        if (!pulsing) return
        // With REVERSE and INFINITE repeats, the dot fades and grows for 900 ms and then returns,
        // until setDot or onDestroyView cancels it.
        pulse = ObjectAnimator.ofPropertyValuesHolder(
            vb.qrDot,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.35f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.25f),
        ).apply {
            duration = 900L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    private fun startCountdown() {
        stopCountdown()
        countdown = viewLifecycleOwner.lifecycleScope.launch {
            // From 120 the label reads "2:00", then "1:59" and so on down to "0:01". After the
            // last one-second delay left reaches 0 and a new token is requested.
            var left = REFRESH_SECONDS
            while (left > 0) {
                // Uses the safe-call chain because the job can resume after the binding has been
                // cleared.
                binding?.qrSub?.text =
                    getString(R.string.qr_refresh_in, "%d:%02d".format(left / 60, left % 60))
                delay(1_000)
                left--
            }
            // Countdown finished — request a fresh token.
            viewModel.startQrLogin()
        }
    }

    private fun stopCountdown() {
        countdown?.cancel()
        countdown = null
    }

    private suspend fun encode(text: String, targetPx: Int): Bitmap? =
        withContext(Dispatchers.Default) {
            runCatching {
                val hints = mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                    EncodeHintType.MARGIN to 0,
                )
                // A width and height of 0 with a margin of 0 yield a matrix of exactly one cell
                // per module, with no quiet zone.
                val matrix = QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
                val modules = matrix.width
                val ink = ContextCompat.getColor(requireContext(), R.color.color_background)
                val pixels = IntArray(modules * modules)
                for (index in pixels.indices) {
                    val x = index % modules
                    val y = index / modules
                    // Dark modules use the background colour and light ones stay transparent, so
                    // the card behind shows through.
                    pixels[index] = if (matrix.get(x, y)) ink else Color.TRANSPARENT
                }
                val source = Bitmap.createBitmap(pixels, modules, modules, Bitmap.Config.ARGB_8888)
                // Keep pixel-perfect edges: scale only by an integer factor.
                val scale = max(1, ceil(targetPx.toDouble() / modules).toInt())
                val outSize = modules * scale
                Bitmap.createScaledBitmap(source, outSize, outSize, false)
            }.getOrNull()
        }

    override fun onDestroyView() {
        stopCountdown()
        pulse?.cancel()
        // Also runs on configuration changes, so the session is stopped whenever the view goes
        // away. onViewCreated requests a token again when a view is recreated.
        viewModel.stopQrLogin()
        binding = null
        super.onDestroyView()
    }

    private companion object {
        /** Seconds before the QR code is refreshed with a new token. */
        const val REFRESH_SECONDS = 120
    }
}
