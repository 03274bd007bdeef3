/*
 * Steps recPadAfter to the next entry of pads, wrapping around; a value not in pads restarts at
 * pads[0].
 */
package com.ixvitix.tv

internal class RecPadAfterCycle(
                private val p: Prefs,
                private val pads: List<Int>,
            ) : () -> Unit {
                override fun invoke() { p.recPadAfter = pads[(pads.indexOf(p.recPadAfter) + 1) % pads.size] }
            }
