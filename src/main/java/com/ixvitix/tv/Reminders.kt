package com.ixvitix.tv

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import com.ixvitix.core.Schedule

/**
 * Programme reminders, kept in Prefs.reminders as "channelId\tstart\tchannel\ttitle" and timed on
 * AlarmManager (Schedule.reminderAt, Prefs.reminderLead). The alarm's [ReminderReceiver] posts a
 * notification that opens MainActivity with the `watch` extra.
 */
object Reminders {
    private data class Rem(val channelId: Int, val start: Long, val channel: String, val title: String)

    private fun read(): List<Rem> = App.inst.prefs.reminders.mapNotNull { s ->
        val f = s.split('\t', limit = 4)
        if (f.size < 4) null else Rem(f[0].toIntOrNull() ?: return@mapNotNull null, f[1].toLongOrNull() ?: return@mapNotNull null, f[2], f[3])
    }

    private fun write(l: List<Rem>) { App.inst.prefs.reminders = l.map { "${it.channelId}\t${it.start}\t${it.channel}\t${it.title}" }.toSet() }

    fun has(channelId: Int, start: Long): Boolean = read().any { it.channelId == channelId && it.start == start }

    fun add(ctx: Context, ch: LiveStream, p: EpgEntry) {
        val r = Rem(ch.id, p.start, ch.name, p.title)
        if (!arm(ctx, r)) { Toast.makeText(ctx, "The reminder time for ${p.title} has passed", Toast.LENGTH_SHORT).show(); return }
        write(read().filterNot { it.channelId == ch.id && it.start == p.start } + r)
        // The notification needs the user's leave from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 && ctx is Activity) ctx.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        Toast.makeText(ctx, "Reminder set: ${p.title} at ${hhmm(p.start)}", Toast.LENGTH_SHORT).show()
    }

    fun remove(ctx: Context, channelId: Int, start: Long) {
        alarms(ctx).cancel(pending(ctx, Rem(channelId, start, "", "")))
        write(read().filterNot { it.channelId == channelId && it.start == start })
    }

    /** Arms every saved reminder again (alarms do not survive a reboot); past ones are dropped. */
    fun rearm(ctx: Context) = write(read().filter { arm(ctx, it) })

    /** Sets the alarm; false when the reminder's time has passed. */
    private fun arm(ctx: Context, r: Rem): Boolean {
        val at = Schedule.reminderAt(r.start, System.currentTimeMillis(), App.inst.prefs.reminderLead) ?: return false
        val am = alarms(ctx); val pi = pending(ctx, r)
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        return true
    }

    private fun alarms(ctx: Context) = ctx.getSystemService(AlarmManager::class.java)

    private fun pending(ctx: Context, r: Rem): PendingIntent {
        val i = Intent(ctx, ReminderReceiver::class.java).setAction("remind:${r.channelId}:${r.start}")
            .putExtra("ch", r.channelId).putExtra("start", r.start).putExtra("channel", r.channel).putExtra("title", r.title)
        return PendingIntent.getBroadcast(ctx, (r.channelId * 31 + r.start).toInt(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    internal fun fired(ctx: Context, i: Intent) {
        val ch = i.getIntExtra("ch", -1); val start = i.getLongExtra("start", 0)
        write(read().filterNot { it.channelId == ch && it.start == start })
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("rem", "Reminders", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(ctx, ch, Intent(ctx, MainActivity::class.java).putExtra("watch", ch)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(ctx, "rem")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(i.getStringExtra("title"))
            .setContentText("${hhmm(start)} on ${i.getStringExtra("channel")}")
            .setContentIntent(open).setAutoCancel(true)
            .build()
        nm.notify(ch, n)
    }
}

/** The reminder alarm: posts the notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) = Reminders.fired(ctx, i)
}
