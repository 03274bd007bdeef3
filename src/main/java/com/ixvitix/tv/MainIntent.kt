package com.ixvitix.tv

// One-shot "open this channel" request handed from MainActivity to the compose host.
// null = no pending request.
object MainIntent {
    var watch: Int? = null
    /**
     * Reading clears the request, so a second call returns null.
     */
    fun consume(): Int? { val v = watch; watch = null; return v }
}
