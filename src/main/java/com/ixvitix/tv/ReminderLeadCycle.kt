/*
 * Cycles reminderLead through 0, 1, 2, 5 and 10 minutes, wrapping around; a value not in the list
 * becomes 0.
 */
package com.ixvitix.tv

internal class ReminderLeadCycle(private val p: Prefs) : () -> Unit {
                override fun invoke() {
                    val opts = listOf(0, 1, 2, 5, 10); p.reminderLead = opts[(opts.indexOf(p.reminderLead) + 1) % opts.size]
                }
            }
