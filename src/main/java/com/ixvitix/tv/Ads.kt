package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.AdConfig
import com.ixvitix.core.AdLogic
import com.ixvitix.core.XtreamClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Remote ad config: loads the cached copy immediately, then polls every 3h
 * and replaces the config (and the cache) only when the response parses.
 */
object Ads {
    /**
     * Null until either the cache or the first fetch yields a parsed config.
     */
    val config: MutableStateFlow<AdConfig?> = MutableStateFlow(null)

    fun start(ctx: Context) {
        val cacheFile = File(ctx.filesDir, "ads.json")
        // A missing or unparsable cache is ignored, and config stays null.
        try { config.value = AdLogic.parse(cacheFile.readText()) } catch (e: Throwable) {}

        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                try {
                    val req = Request.Builder().url("https://tvapp.example/ads.json").build()
                    XtreamClient.defaultHttp.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val text = resp.body!!.string()
                            val parsed = AdLogic.parse(text)
                            // The cache is rewritten only after a successful parse, so a bad
                            // response never replaces a good cached copy.
                            if (parsed != null) {
                                config.value = parsed
                                cacheFile.writeText(text)
                            }
                        }
                    }
                } catch (e: Throwable) { /* keep current config */ }
                // 3 × 60 × 60 × 1000 = 10,800,000 ms. The wait also follows a failed fetch, so a
                // retry comes 3 h later.
                delay(3 * 60 * 60 * 1000L)
            }
        }
    }
}
