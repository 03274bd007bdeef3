/*
 * Click handler that passes the given category's id to the selection callback.
 */
package com.ixvitix.tv

import com.ixvitix.core.Category

internal class CatColumnClick(private val onSel: (String) -> Unit, private val c: Category) : () -> Unit { override fun invoke() = onSel(c.id) }
