package com.ixvitix.tv

/**
 * Maps a recording to its id, for use as a selector function.
 */
object RecordingIdSelector : kotlin.jvm.functions.Function1<com.ixvitix.tv.Recording, kotlin.Any?> {
    override fun invoke(recording: Recording): Any? {
        return recording.id
    }

}
