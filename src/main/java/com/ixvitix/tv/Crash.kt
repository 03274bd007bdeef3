package com.ixvitix.tv

import android.app.Application
import android.os.Build
import com.ixvitix.core.Scrub
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.Device
import io.sentry.protocol.OperatingSystem

/**
 * Opt-in crash reporting. Inert while no DSN is set. Every event and
 * breadcrumb passes through scrub() before it is sent.
 */
object Crash {
    val enabled: Boolean get() = "".isNotBlank()

    fun init(app: Application) {
        if (!enabled) return
        // A throwing SDK init is swallowed, so start-up goes on without reporting.
        runCatching {
            SentryAndroid.init(app) { o ->
                o.dsn = ""
                o.release = "mrtv@1.1.0"
                o.isSendDefaultPii = false                 // no device/IP/user auto-capture
                o.tracesSampleRate = null                  // NO performance tracing
                o.isAttachScreenshot = false
                o.isAttachViewHierarchy = false
                o.isEnableUserInteractionBreadcrumbs = false
                o.isEnableUserInteractionTracing = false
                o.isEnableNetworkEventBreadcrumbs = false  // no HTTP breadcrumbs
                o.isCollectAdditionalContext = false      // no additional context
                // Both hooks return the scrubbed object and never null, so events are stripped,
                // not dropped.
                o.setBeforeBreadcrumb { b, _ -> scrub(b) }
                o.setBeforeSend { e, _ -> scrub(e) }
            }
        }
    }

    /** Attaches a screen tag to the current scope. */
    fun screen(name: String) {
        if (!enabled) return
        runCatching { Sentry.configureScope { it.setTag("screen", name) } }
    }

    fun scrub(b: Breadcrumb): Breadcrumb {
        if (b.type == "http" || (b.category ?: "").contains("http", true) ||
            (b.category ?: "").contains("okhttp", true)
        ) {
            // HTTP crumbs lose url, query and fragment outright; other data keys only pass through
            // Scrub.text.
            b.data.remove("url"); b.data.remove("http.query"); b.data.remove("http.fragment")
        }
        b.message = Scrub.text(b.message)
        // Iterates a copy of the keys because entries are rewritten in the loop; non-string values
        // stay as they are.
        for (k in b.data.keys.toList()) (b.data[k] as? String)?.let { b.data[k] = Scrub.text(it) }
        return b
    }

    // Keeps error text only: no user, server name, request, message params, extras or foreign tags.
    fun scrub(e: SentryEvent): SentryEvent {
        e.user = null
        e.serverName = null
        e.request = null
        e.message?.let { m -> m.formatted = Scrub.text(m.formatted); m.message = Scrub.text(m.message); m.params = null }
        e.exceptions?.forEach { x -> x.value = Scrub.text(x.value) }
        e.threads?.forEach { t -> t.name = Scrub.text(t.name) }
        e.breadcrumbs?.forEach { scrub(it) }
        e.extras?.keys?.toList()?.forEach { e.removeExtra(it) }
        // Read before all tags are cleared so the screen tag can be put back afterwards.
        val screen = e.getTag("screen")
        e.tags?.keys?.toList()?.forEach { e.removeTag(it) }
        e.setTag("app_version", "1.1.0")
        e.setTag("device_model", Build.MODEL ?: "?")
        e.setTag("android_version", Build.VERSION.RELEASE ?: "?")
        screen?.let { e.setTag("screen", it) }
        // Allowlist core contexts: model/manufacturer and OS name/version only.
        e.contexts.let { c ->
            c.keys.toList().filter { it !in setOf("os", "device") }.forEach { c.remove(it) }
            // Device and OS are rebuilt as fresh objects holding two fields each, so every other
            // field is dropped.
            c.device?.let { d ->
                c.setDevice(Device().apply { model = d.model; manufacturer = d.manufacturer })
            }
            c.operatingSystem?.let { o ->
                c.setOperatingSystem(OperatingSystem().apply { name = o.name; version = o.version })
            }
        }
        return e
    }
}
