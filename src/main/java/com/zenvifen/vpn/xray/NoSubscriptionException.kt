/*
 * Raised with the fixed message "no_subscription" and no further data.
 */
package com.zenvifen.vpn.xray

class NoSubscriptionException : Exception("no_subscription")
