/*
 * Carries a device's UUID string and the new name for it.
 */
package com.zenvifen.vpn.api

data class RenameDeviceRequest(val deviceUuid: String, val newName: String)
