/*
 * Every constructor parameter has a default, so a user can be built from any subset of fields, as
 * the debug login scenes do.
 */
package com.zenvifen.vpn.api

data class UserDto(
    val chatId: Long = 0,
    val fullName: String = "",
    val isActive: Boolean = false,
    val isPremium: Boolean = false,
    val expiryDate: String = "",
    val daysLeft: Int = -1,
    val isSubscriptionActive: Boolean = true,
    val deviceLimit: Int = 0,
    val deviceCount: Int = 0,
    val subscriptionUrl: String? = null,
)
