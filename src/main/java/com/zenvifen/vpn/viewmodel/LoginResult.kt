/*
 * Models each outcome of a login attempt as a sealed hierarchy, so an exhaustive when must handle
 * every case; variants carry only their own data, such as the user, device slots, a seconds count
 * or a server code.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.UserDto

sealed class LoginResult {
    data class Success(val user: UserDto?, val slots: HwidSlotsDto?) : LoginResult()
    data class Expired(val user: UserDto?) : LoginResult()       // срок вышел
    data class DeviceLimit(val slots: HwidSlotsDto) : LoginResult() // лимит устройств
    data class Rate(val seconds: Int) : LoginResult()
    object NotFound : LoginResult()
    object Offline : LoginResult()
    data class Server(val code: String) : LoginResult()
    object Outdated : LoginResult()
    object Format : LoginResult()
    object Empty : LoginResult()

    companion object {
        // Подмена результата для ручной отладки экранов.
        @Volatile var debugNext: LoginResult? = null
    }
}
