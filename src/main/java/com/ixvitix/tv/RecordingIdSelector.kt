/*
 * Function object mapping each Recording to its id, typed as (Recording) -> Any?.
 */
package com.ixvitix.tv

object RecordingIdSelector : (Recording) -> Any? {
    override fun invoke(recording: Recording): Any? {
        return recording.id
    }

}
