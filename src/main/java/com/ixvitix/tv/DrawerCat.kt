/*
 * Immutable value holding an id, name, optional count (null by default) and section flag (false by
 * default).
 */
package com.ixvitix.tv

data class DrawerCat(
    val id: String,
    val name: String,
    val count: Int? = null,
    val section: Boolean = false
)
