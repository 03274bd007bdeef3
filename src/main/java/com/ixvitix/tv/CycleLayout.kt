package com.ixvitix.tv

import android.content.Context

/** Layout cycle: Auto → TV → Phone. Takes effect when the screen is reopened. */
internal class CycleLayout(private val prefs: Prefs, private val context: Context) : () -> Unit {
    override fun invoke() {
        // 0 Auto, 1 TV, 2 Phone; the toast tells the user it isn't applied live.
        prefs.layout = (prefs.layout + 1) % 3
        android.widget.Toast.makeText(context, "Layout changes apply when you reopen the screen", android.widget.Toast.LENGTH_SHORT).show()
    }
}
