/*
 * Category record whose adult status also follows from its name.
 */
package com.ixvitix.core

data class Category(val id: String, val name: String, val isAdult: Boolean = false) {
    /**
     * Case-insensitive match anywhere in the name; "Sexy Hits" matches, "Sussex" does not.
     */
    val adult: Boolean get() = isAdult || Regex("(?i)(adult|xxx|18\\+|porn|\\bsexy?\\b)").containsMatchIn(name)
}
