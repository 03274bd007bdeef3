/*
 * Steps recPadBefore through pads, wrapping around; with pads 0, 2, 5, 10, a value of 10 goes back
 * to 0.
 */
package com.ixvitix.tv

internal class RecPadBeforeCycle(
                private val p: Prefs,
                private val pads: List<Int>,
            ) : () -> Unit {
                override fun invoke() { p.recPadBefore = pads[(pads.indexOf(p.recPadBefore) + 1) % pads.size] }
            }
