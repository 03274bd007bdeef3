/*
 * Bundles a series' name and nullable plot and cover with its list of episodes.
 */
package com.ixvitix.core

data class SeriesInfo(
    val name: String,
    val plot: String?,
    val cover: String?,
    val episodes: List<Episode>
)
