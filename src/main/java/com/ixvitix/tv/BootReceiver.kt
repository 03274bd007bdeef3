package com.ixvitix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Re-arm any saved reminders after reboot (alarms don't survive it).
        if (i.action == Intent.ACTION_BOOT_COMPLETED)
            // Wrapped so a reminder failure does not prevent the auto-launch check below.
            runCatching { Reminders.rearm(ctx) }
        // Boot auto-launch is opt-in (start-on-boot toggle, default off).
        if (i.action == Intent.ACTION_BOOT_COMPLETED &&
            ctx.getSharedPreferences("mrtv", Context.MODE_PRIVATE).getBoolean("boot", false))
            runCatching {
                // NEW_TASK is required to start an activity from a receiver context.
                ctx.startActivity(Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
    }
}
