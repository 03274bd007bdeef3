package com.ixvitix.tv

import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.protocol.Device
import io.sentry.protocol.Message
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.Request
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryThread
import io.sentry.protocol.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric only for android.os.Build, which scrub() reads for its tags. */
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    private val url = "http://demo:demo123@line.example/live/demo/demo123/101.ts"

    @Test fun anEventKeepsOnlyScrubbedErrorText() {
        val e = SentryEvent().apply {
            user = User().apply { username = "demo" }; serverName = "tv-box"; request = Request().apply { url = this@CrashTest.url }
            message = Message().apply { formatted = "GET $url"; message = "GET $url"; params = listOf("demo123") }
            exceptions = listOf(SentryException().apply { value = "failed /player_api.php?username=demo&password=demo123" })
            threads = listOf(SentryThread().apply { name = "load $url" })
            breadcrumbs = listOf(Breadcrumb().apply { type = "http"; setData("url", url); setData("note", "token=abc") })
            setExtra("pass", "demo123"); setTag("screen", "Guide"); setTag("user", "demo")
            contexts.setDevice(Device().apply { model = "TV1"; manufacturer = "Acme"; name = "Living room" })
            contexts.setOperatingSystem(OperatingSystem().apply { name = "Android"; version = "14"; kernelVersion = "5.4" })
            contexts["app"] = mapOf("app_name" to "MR TV")
        }
        Crash.scrub(e)
        assertNull(e.user); assertNull(e.serverName); assertNull(e.request); assertNull(e.message!!.params)
        assertEquals("GET http://line.example/live/[redacted]", e.message!!.formatted)
        assertEquals("failed /player_api.php?[redacted]", e.exceptions!![0].value)
        assertEquals("load http://line.example/live/[redacted]", e.threads!![0].name)
        assertEquals(mapOf("note" to "token=[redacted]"), e.breadcrumbs!![0].data)
        assertFalse(e.extras.orEmpty().containsKey("pass"))
        assertNull(e.getTag("user")); assertEquals("Guide", e.getTag("screen")); assertEquals("1.1.0", e.getTag("app_version"))
        assertEquals(setOf("device", "os"), e.contexts.keys)
        assertNull(e.contexts.device!!.name); assertEquals("TV1", e.contexts.device!!.model)
        assertNull(e.contexts.operatingSystem!!.kernelVersion); assertEquals("14", e.contexts.operatingSystem!!.version)
    }

    @Test fun breadcrumbsLoseCredentialsAndHttpUrls() {
        val http = Breadcrumb().apply { category = "okhttp"; setData("url", url); setData("http.query", "a=1"); setData("code", 200) }
        val ui = Breadcrumb().apply { category = "ui"; message = "open $url"; setData("target", "/movie/demo/demo123/5001.mp4?x") }
        Crash.scrub(http); Crash.scrub(ui)
        assertEquals(mapOf("code" to 200), http.data)
        assertEquals("open http://line.example/live/[redacted]", ui.message)
        assertEquals("/movie/[redacted]?x", ui.data["target"])
    }
}
