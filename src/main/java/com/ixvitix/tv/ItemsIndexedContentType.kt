package com.ixvitix.tv

// Reads the item at the position but reports no content type.
private fun <T> List<T>.itemsIndexedContentType(): (index: Int) -> Any? = { index ->
    this[index]
    null
}
