package com.ixvitix.tv

import android.app.Application
import android.app.LocaleManager
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.room.Room
import com.ixvitix.core.Category
import com.ixvitix.core.ChannelFilter
import com.ixvitix.core.Credentials
import com.ixvitix.core.LiveStream
import com.ixvitix.core.UserOrder
import com.ixvitix.core.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class App : Application() {
    lateinit var db: Db
    lateinit var prefs: Prefs
    var client: XtreamClient? = null
    var liveAll: List<LiveStream>? = null
    var liveCats: List<Category>? = null

    /** Fetches the live groups and channels into [liveCats] and [liveAll] when they aren't there yet. */
    suspend fun loadLive(c: XtreamClient) {
        if (liveAll == null) { liveCats = c.liveCategories(); liveAll = c.liveStreams() }
    }
    private val hwTv by lazy {
        val um = getSystemService(UI_MODE_SERVICE) as UiModeManager
        um.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }
    /**
     * Layout 1 forces TV mode, 2 forces non-TV, and any other value falls back to hardware
     * detection, which is computed once per process.
     */
    fun isTv(): Boolean = when (prefs.layout) { 1 -> true; 2 -> false; else -> hwTv }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so every later startup step can reach App.inst.
        inst = this
        Crash.init(this)
        db = Room.databaseBuilder(this, Db::class.java, "mrtv.db").build()
        prefs = Prefs(this)
        val u = prefs.user; val p = prefs.pass
        // The client exists only when both a saved user and a saved password are present;
        // otherwise it stays null and the guide steps below are skipped.
        if (u != null && p != null) client = XtreamClient("http://line.iptv.example", Credentials(u, p))
        Ads.start(this)
        // Apply chosen language (Android 13+ per-app).
        if (prefs.language == 1 && Build.VERSION.SDK_INT >= 33) {
            // Wrapped so a failure to set the locale never aborts app startup.
            runCatching { getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags("en") }
        }
        // Guide (memory) is per launch, always rebuilt when EPG-on-launch is ON.
        if (prefs.epgOnLaunch && client != null) EpgCache.clearAll()
        // Always-on: the guide starts hydrating in the background the moment the app
        // opens and refreshes every epgRefreshMin minutes in memory, so it's ready in place.
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                // The client is checked on every pass, so a client set after launch starts the
                // guide on the next cycle.
                if (client != null) EpgCache.ensureFull()
                // The setting is re-read on every pass, so a change applies after the current
                // wait; for example, 30 minutes gives a 1,800,000 ms delay.
                delay((prefs.epgRefreshMin * 60_000L)) // live setting
            }
        }
    }
    companion object { lateinit var inst: App }
    /** Live stream container: HLS when the user enabled it, else MPEG-TS. */
    fun liveExt(): String = if (prefs.useHls) "m3u8" else "ts"

    /** Hidden-channel filter applied to any list the user will see/navigate. */
    fun visibleChannels(l: List<LiveStream>): List<LiveStream> =
        ChannelFilter.visible(l, prefs.hiddenCh)

    /** Hidden/adult filter + user group order, applied to every list the user sees.
     *  Adult categories are dropped from every list while locked and re-appear once
     *  the parent PIN is entered. */
    fun visibleCats(l: List<Category>, kind: String, includeHidden: Boolean = false): List<Category> {
        // Hidden keys have the form "kind:id", for example "live:12". includeHidden bypasses only
        // that list; adult categories still need the parental unlock.
        val kept = l.filter {
            (includeHidden || "$kind:${it.id}" !in prefs.hidden) &&
                (parentalUnlocked || !it.adult)
        }
        // Ordering runs after filtering, so only the kept categories are ordered.
        return UserOrder.apply(kept, prefs.groupOrder(kind)) { it.id }
    }
    var parentalUnlocked = false
    var settingsUnlocked = false
    var startedLast = false
}
