/*
 * Holds account status with nullable expiry, connection limits and server timezone.
 */
package com.ixvitix.core

data class AccountInfo(
    val username: String,
    val status: String,
    val expDate: Long?,
    val maxConnections: Int?,
    val activeCons: Int?,
    val serverTimezone: String? = null
)
