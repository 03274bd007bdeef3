package com.ixvitix.core

/**
 * Stable string keys identifying ad placement slots.
 */
object Placements {
    /** Bottom strip of the Live TV channel list. */
    const val LIVE = "live_list_bottom"

    /** Bottom of the VOD grid. */
    const val VOD = "vod_grid_bottom"

    /** Bottom of the player schedule. */
    const val PLAYER = "player_schedule_bottom"
}
