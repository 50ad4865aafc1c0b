/*
 * Holds the three sender string values: user, operator and system.
 */
package com.zenvifen.vpn.api

object SupportSender {
    const val USER = "user"
    const val OPERATOR = "operator"
    const val SYSTEM = "system"
}
