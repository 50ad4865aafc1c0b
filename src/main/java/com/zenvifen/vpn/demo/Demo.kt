/*
 * Every member of Demo returns a fixed result without reading its arguments: isOn gives false,
 * onLaunch does nothing, and the rest give null.
 */
package com.zenvifen.vpn.demo

import android.content.Context
import android.content.Intent
import com.zenvifen.vpn.vpn.TrafficStats
import com.zenvifen.vpn.xray.XrayProfile
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request

object Demo {
    fun isOn(context: Context): Boolean = false

    fun traffic(context: Context): StateFlow<TrafficStats>? = null

    fun onLaunch(context: Context, intent: Intent?) {}

    /**
     * Although declared suspend, ping returns null at once without suspending.
     */
    suspend fun ping(context: Context?, node: XrayProfile?): Long? = null

    fun updateApk(context: Context): File? = null

    fun respond(context: Context, request: Request): String? = null

    fun respondBytes(context: Context, request: Request): ByteArray? = null
}
