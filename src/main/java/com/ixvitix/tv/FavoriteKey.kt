package com.ixvitix.tv

/** Builds the "type:itemId" key of a favourite. */
private object FavoriteKey : (Favorite) -> String { override fun invoke(it: Favorite) = "${it.type}:${it.itemId}" }
