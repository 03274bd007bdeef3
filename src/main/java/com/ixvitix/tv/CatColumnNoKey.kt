/*
 * Key function that returns null for every item it is given.
 */
package com.ixvitix.tv

internal object CatColumnNoKey : (Any) -> Nothing? { override fun invoke(item: Any) = null }
