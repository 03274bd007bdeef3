/*
 * The start command (see README): runs MR TV in its host, Robolectric, against StubServer. It starts
 * the App and MainActivity, prints what the screen shows, signs in with the stub's account through
 * the sign-in form, and prints the home screen.
 */
package com.ixvitix.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixvitix.tv.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Sign in")
            println("=== MR TV: the first screen\n" + compose.screenText())
            compose.onNodeWithText("Username").performTextInput(stub.user)
            compose.onNodeWithText("Password").performTextInput(stub.pass)
            compose.onNodeWithText("Sign in").performClick()
            compose.waitForText("Continue watching", "My list")
            println("=== MR TV: signed in as ${stub.user}, the home screen\n" + compose.screenText())
        }
    }

    companion object {
        lateinit var stub: StubServer
        @JvmStatic @BeforeClass fun server() { stub = StubServer().start() }
    }
}

/** Waits until a node shows [text] (any of them). */
fun ComposeTestRule.waitForText(vararg text: String, ms: Long = 30_000) = waitUntil(ms) {
    text.any { onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** The texts on screen, one line each, indented by depth. */
fun ComposeTestRule.screenText(): String {
    val sb = StringBuilder()
    fun walk(n: SemanticsNode, depth: Int) {
        val t = (n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text })
        if (!t.isNullOrBlank()) sb.append("  ".repeat(depth)).append(t).append('\n')
        n.children.forEach { walk(it, depth + if (t.isNullOrBlank()) 0 else 1) }
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    return sb.toString()
}
