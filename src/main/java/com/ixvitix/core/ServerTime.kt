package com.ixvitix.core

import java.util.TimeZone

object ServerTime {

    /**
     * Resolve o fuso do servidor pra uma [TimeZone]; nome vazio, nulo ou
     * não reconhecido cai em UTC.
     */
    fun zone(name: String?): TimeZone {
        if (name.isNullOrBlank()) return TimeZone.getTimeZone("UTC")
        val tz = TimeZone.getTimeZone(name.trim())
        // getTimeZone devolve "GMT" para ids desconhecidos → usa UTC
        if (tz.id == "GMT" && !name.trim().equals("GMT", ignoreCase = true)) {
            return TimeZone.getTimeZone("UTC")
        }
        return tz
    }
}
