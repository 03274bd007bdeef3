package com.ixvitix.tv

private class CatColumnContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
