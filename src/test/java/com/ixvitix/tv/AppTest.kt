package com.ixvitix.tv

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ixvitix.core.Credentials
import com.ixvitix.core.XtreamClient
import com.ixvitix.stubs.StubServer
import com.ixvitix.stubs.waitForText
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app in Robolectric against StubServer; the stub starts before App, so every address points at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: App get() = App.inst

    @Before fun resetShared() {
        PlayQueue.items = emptyList(); PlayQueue.index = 0; PlayQueue.archive = null
        MainIntent.watch = null; Multiview.tiles.clear(); StatusFeed.current.value = null
    }

    /** Signs in as App.onCreate does with a saved login. */
    fun signIn() {
        app.prefs.user = stub.user; app.prefs.pass = stub.pass
        app.client = XtreamClient("http://line.iptv.example", Credentials(stub.user, stub.pass))
    }

    fun launch(i: Intent? = null): ActivityScenario<MainActivity> =
        (if (i == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(i.setClass(app, MainActivity::class.java)))
            .also { scenarios += it }

    // Activities are closed after each test: a player left running keeps the main looper busy.
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    private val controllers = mutableListOf<ActivityController<*>>()
    @After fun closeActivities() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        scenarios.forEach { runCatching { it.close() } }
    }

    fun waitText(vararg t: String) = compose.waitForText(*t)
    fun gone(t: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }
    fun click(t: String) {
        waitText(t)
        val n = compose.onNode(hasText(t, substring = true) and hasClickAction())
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /** The activity the app asked to start last, started for real. */
    fun <T : Activity> started(cls: Class<T>): T {
        compose.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        check(i.component?.className == cls.name) { "started ${i.component}" }
        return Robolectric.buildActivity(cls, i).setup().also { controllers += it }.get()
    }

    /** Waits until the stub has seen a stream request ending with [path]. */
    fun streamed(path: String) = compose.waitUntil(30_000) { stub.streams.any { it.endsWith(path) } }

    companion object {
        lateinit var stub: StubServer
        @JvmStatic @BeforeClass fun server() { if (!::stub.isInitialized) stub = StubServer().start() }
    }
}
