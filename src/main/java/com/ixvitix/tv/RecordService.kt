/*
 * Records live streams to .ts files from a foreground service, with one coroutine per recording
 * row. The companion functions insert a row with status SCHEDULED, then either start the service
 * at once or set an alarm whose PendingIntent starts it later, and each start carries the row id
 * as the "id" extra. onStartCommand launches record for an id that is not already running, keeps
 * its Job in jobs, and stops the service once jobs is empty. record copies the stream until the
 * duration elapses, reconnecting after drops, and writes status and byte count back to the row; a
 * "stop" intent cancels the matching job.
 */
package com.ixvitix.tv

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import com.ixvitix.core.Schedule
import com.ixvitix.core.XtreamClient
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class RecordService : Service() {

    /**
     * SupervisorJob keeps one failing recording from cancelling the others, and IO suits the
     * blocking network reads and file writes in record.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written both by onStartCommand and by job completion handlers, which may run on IO threads.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, stop requests included, because a service started with
        // startForegroundService must call startForeground promptly.
        foreground()
        // -1 marks a missing id, and only positive ids start a recording.
        val id = intent?.getLongExtra("id", -1L) ?: -1L
        if (intent?.action == "stop") {
            // An unknown id cancels nothing, and the empty check below still stops an idle
            // service.
            jobs.remove(id)?.cancel()
        } else if (id > 0L && !jobs.containsKey(id)) {
            val job = scope.launch { record(id) }
            // Stored first, so a job that has already finished still removes its own entry.
            jobs[id] = job
            // Any finish, whether normal, cancelled or failed, removes the entry, and the last one
            // to finish stops the service.
            job.invokeOnCompletion { jobs.remove(id); if (jobs.isEmpty()) stopSelf() }
        }
        // Catches a stop request or an id of zero or below when no other recording is running.
        if (jobs.isEmpty()) stopSelf()
        // The service is not restarted after being killed; scheduled rows rely on their alarms
        // instead.
        return START_NOT_STICKY
    }

    private fun foreground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26, and creating the same channel id again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel("rec", "Recordings", NotificationManager.IMPORTANCE_LOW))
        val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "rec") else Notification.Builder(this))
            .setContentTitle("MR TV is recording")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .build()
        if (Build.VERSION.SDK_INT >= 29)
            // From API 29 the foreground service type is passed along with the notification.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, n)
    }

    private suspend fun record(id: Long) {
        val dao = App.inst.db.rec()
        // A row deleted before the service started ends quietly without any update.
        var entry = dao.get(id) ?: return
        val client = App.inst.client
        // Without a client no stream URL can be built, so the row is marked FAILED at once.
        if (client == null) { dao.update(entry.copy(status = "FAILED")); return }
        // Counted from now, not from startAt, so a late alarm still records the full length; for
        // example, 30 minutes gives now plus 1,800,000 ms.
        val endAt = System.currentTimeMillis() + entry.durationMin * 60_000L
        entry = entry.copy(status = "RECORDING")
        dao.update(entry)
        val file = File(entry.path)
        // FileOutputStream truncates any existing file at this path.
        file.parentFile?.mkdirs()
        var total = 0L
        try {
            FileOutputStream(file).use { out ->
                while (System.currentTimeMillis() < endAt && currentCoroutineContext().isActive) {
                    try {
                        val req = Request.Builder().url(client.liveUrl(entry.streamId, "ts"))
                            .header("User-Agent", "MRTV/1.0").build()
                        XtreamClient.defaultHttp.newCall(req).execute().use { resp ->
                            // An error answer is not stream data: it waits and reconnects below.
                            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                            val input = resp.body!!.byteStream()
                            val buf = ByteArray(64 * 1024)
                            // Starting at 0 makes the first read save the byte count, and later
                            // saves happen at most once per 10 seconds.
                            var lastSave = 0L
                            while (System.currentTimeMillis() < endAt) {
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf)
                                // A stream that ends is a drop too, so the reconnect waits below.
                                if (n < 0) throw EOFException()
                                out.write(buf, 0, n)
                                total += n
                                if (System.currentTimeMillis() - lastSave > 10_000) {
                                    lastSave = System.currentTimeMillis()
                                    dao.update(entry.copy(bytes = total))
                                }
                            }
                        }
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { delay(3000) } // brief drop — reconnect
                }
            }
            // Reached when the end time passes or when the outer check sees the coroutine is
            // inactive.
            dao.update(entry.copy(status = "DONE", bytes = total))
        } catch (e: CancellationException) {
            // a stopped recording keeps what was written so far
            withContext(NonCancellable) { dao.update(entry.copy(status = "DONE", bytes = total)) }
        } catch (e: Exception) {
            // Errors while streaming are retried inside the loop, so this branch mostly covers a
            // file that cannot be opened or closed.
            dao.update(entry.copy(status = "FAILED", bytes = total))
        }
    }

    override fun onDestroy() {
        // Cancels all recordings; those already in the copy loop take the cancellation branch and
        // are marked DONE.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun dir(ctx: Context): File {
            // Falls back to internal storage when the external files directory is unavailable.
            val base = if (App.inst.prefs.recExternal)
                ctx.getExternalFilesDir(null) ?: ctx.filesDir else ctx.filesDir
            return File(base, "recordings")
        }

        /**
         * Keeps letters, digits, spaces, underscores and hyphens, up to 40 characters; for
         * example, "News: 24/7" becomes "News 247".
         */
        private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9 _-]"), "").take(40)

        private fun start(ctx: Context, id: Long) {
            val i = Intent(ctx, RecordService::class.java).putExtra("id", id)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /**
         * startAt is now, and the title pairs the channel name with the local date and time.
         */
        fun recordNow(ctx: Context, ch: LiveStream, minutes: Int) = CoroutineScope(Dispatchers.Main).launch {
            val now = System.currentTimeMillis()
            val id = App.inst.db.rec().insert(Recording(
                streamId = ch.id, channelName = ch.name,
                title = "${ch.name} ${DateFormat.getDateTimeInstance().format(Date(now))}",
                startAt = now, durationMin = minutes,
                path = File(dir(ctx), "${safe(ch.name)}_$now.ts").path, status = "SCHEDULED"))
            start(ctx, id)
            Toast.makeText(ctx, "Recording ${ch.name} for $minutes min", Toast.LENGTH_SHORT).show()
        }

        fun schedule(ctx: Context, ch: LiveStream, e: EpgEntry) = CoroutineScope(Dispatchers.Main).launch {
            val prefs = App.inst.prefs
            // The returned start serves both as the alarm time and as startAt, and dur becomes
            // durationMin.
            val (start, dur) = Schedule.recordWindow(
                e.start, e.end, prefs.recPadBefore, prefs.recPadAfter, System.currentTimeMillis())
            val id = App.inst.db.rec().insert(Recording(
                streamId = ch.id, channelName = ch.name, title = e.title,
                startAt = start, durationMin = dur,
                path = File(dir(ctx), "${safe(e.title)}_${e.start}.ts").path, status = "SCHEDULED"))
            val am = ctx.getSystemService(AlarmManager::class.java)
            val pi = pending(ctx, id)
            // Without permission for exact alarms on API 31 and above, an inexact alarm is set,
            // which may fire late.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi)
            else if (Build.VERSION.SDK_INT >= 23)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi)
            else am.setExact(AlarmManager.RTC_WAKEUP, start, pi)
            // The toast shows the program start, not the padded alarm time.
            Toast.makeText(ctx, "Scheduled: ${e.title} at ${hhmm(e.start)}",
                Toast.LENGTH_SHORT).show()
        }

        /**
         * The row id is used as the request code, so each recording gets its own PendingIntent and
         * cancelAlarm can rebuild a matching one.
         */
        private fun pending(ctx: Context, id: Long): PendingIntent {
            val i = Intent(ctx, RecordService::class.java).putExtra("id", id)
            return if (Build.VERSION.SDK_INT >= 26)
                PendingIntent.getForegroundService(ctx, id.toInt(), i,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            else PendingIntent.getService(ctx, id.toInt(), i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun cancelAlarm(ctx: Context, id: Long) =
            ctx.getSystemService(AlarmManager::class.java).cancel(pending(ctx, id))

        fun stop(ctx: Context, id: Long) {
            // A plain startService call is enough here, since onStartCommand still calls
            // foreground before handling the stop.
            ctx.startService(
                Intent(ctx, RecordService::class.java).setAction("stop").putExtra("id", id))
        }
    }
}
