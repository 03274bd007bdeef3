/*
 * Key function that ignores its item and always returns null.
 */
package com.ixvitix.tv

object FullGuideDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
