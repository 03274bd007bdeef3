package com.ixvitix.tv

// Maps a position to the key the caller derives from the index and the item there.
private fun <T> List<T>.itemsIndexedKey(key: (index: Int, item: T) -> Any): (index: Int) -> Any =
    { index -> key(index, this[index]) }
