package com.zenvifen.vpn.utils

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Shrinks the view to [downScale] while a finger is down and brings it back on release or cancel.
 * The touch is not consumed, so clicks still fire; a disabled view gets no touch events and does
 * not shrink.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.applyPressScale(downScale: Float = 0.96f) {
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                v.animate().scaleX(downScale).scaleY(downScale).setDuration(90).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
        }
        false
    }
}
