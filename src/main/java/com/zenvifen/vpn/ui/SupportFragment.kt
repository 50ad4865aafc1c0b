package com.zenvifen.vpn.ui

private const val STATE_CAMERA_URI = "support_camera_uri"
