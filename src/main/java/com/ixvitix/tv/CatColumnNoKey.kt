package com.ixvitix.tv

private object CatColumnNoKey : (Any) -> Nothing? { override fun invoke(item: Any) = null }
