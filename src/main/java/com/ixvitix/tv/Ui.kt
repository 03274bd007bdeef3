/*
 * Shared Compose building blocks for the TV screens: a dark colour scheme, a focusable tile, a
 * logo box, a text helper, a loading view, time formatting and a pop-up action menu. Tv is the
 * base every clickable item uses here: it takes D-pad keys in onPreviewKeyEvent before clickable
 * sees them, draws focus from its own state and, when a long action exists, routes touch through
 * detectTapGestures. T and textSp read App.inst.prefs.textLarge on every call, so text size
 * follows that flag app-wide. ItemMenu builds its rows from Tv tiles and moves focus to the first
 * row once it is shown.
 */
package com.ixvitix.tv

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixvitix.core.ChannelLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Dark colour scheme for the TV UI.
fun getMrScheme(): ColorScheme = darkColorScheme(
    primary = C.silver, onPrimary = Color.Black, secondary = C.dim,
    background = C.bg, surface = C.panel, onSurface = C.white)

// Focusable TV tile: highlighted with a ring while focused, clicks on OK, and fires onLongClick
// on a held OK, the Menu key or a touch long-press.
@Composable
fun Tv(modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null, onFocused: (() -> Unit)? = null,
       selected: Boolean = false, shape: RoundedCornerShape = RoundedCornerShape(6.dp),
       onClick: () -> Unit, content: @Composable BoxScope.(focused: Boolean) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Set when a held OK has already run the long action, so the matching key-up is consumed
    // instead of also clicking.
    var longFired by remember { mutableStateOf(false) }
    val src = remember { MutableInteractionSource() }
    // The pointerInput block below restarts only when onLongClick turns null or non-null, so it
    // reads these updated states to call the latest lambdas.
    val long by rememberUpdatedState(onLongClick); val click by rememberUpdatedState(onClick)
    // Focus takes priority over selection for the fill colour.
    val bg = when { focused -> C.focus; selected -> C.panel2; else -> Color.Transparent }
    Box(modifier.onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused?.invoke() }
        .onPreviewKeyEvent {
            val n = it.nativeKeyEvent
            // DPAD_CENTER and ENTER are both treated as OK.
            val center = n.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || n.keyCode == KeyEvent.KEYCODE_ENTER
            // Branch order matters: the long-press branch must run before the auto-repeat branch
            // swallows repeated downs.
            when {
                // Remote "Options/Menu" key triggers the long action.
                onLongClick != null && n.keyCode == KeyEvent.KEYCODE_MENU && n.action == KeyEvent.ACTION_UP -> { onLongClick(); true }
                // Short OK press -> click (on key up); a HELD OK -> the long action (on down).
                onLongClick != null && center && n.action == KeyEvent.ACTION_DOWN && n.repeatCount == 1 -> { longFired = true; onLongClick(); true }
                // Holding OK sends a down with repeatCount 0 (not handled here, so clickable sees
                // it), then 1 (long action), then 2, 3 and so on, which are dropped. Without
                // onLongClick, repeat 1 also falls through.
                center && n.action == KeyEvent.ACTION_DOWN && n.repeatCount > 1 -> true // swallow auto-repeat
                // Returning false on a normal key-up lets clickable turn the press into a click;
                // after a long action the flag is cleared for the next press.
                center && n.action == KeyEvent.ACTION_UP -> { if (longFired) { longFired=false; true } else false } // held -> drop the click
                else -> false
            }
        }
        .clip(shape).background(bg)
        // Solid 2dp ring marks the focused item.
        .border(if (focused) 2.dp else 0.dp, if (focused) C.silver else Color.Transparent, shape)
        .clickable(interactionSource = src, indication = null, onClick = { onClick() })
        // Where there is a long action, touch is taken here (inside clickable, so first): a long-press runs it and
        // consumes the rest of the press, a tap clicks once. Keys still go through the handler above and clickable.
        .pointerInput(onLongClick != null) { if (long != null) detectTapGestures(onLongPress = { long?.invoke() }, onTap = { click() }) },
        content = { content(focused) })
}

@Composable
fun Logo(url: String?, mod: Modifier, label: String? = null) {
    // The Box stacks its children, so the initials stay visible beneath the image until it draws
    // or wherever it draws nothing.
    Box(mod.clip(RoundedCornerShape(4.dp)).background(C.panel2), Alignment.Center) {
        if (label != null) T(ChannelLabel.initials(label), size = 13, color = C.dim, bold = true)
        if (!url.isNullOrBlank()) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

/**
 * Defaults to one line with an ellipsis; size passes through textSp.
 */
@Composable
fun T(text: String, size: Int = 16, color: Color = C.white, bold: Boolean = false, maxLines: Int = 1, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = textSp(size), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, maxLines = maxLines, overflow = TextOverflow.Ellipsis)

/**
 * Messages starting with "Loading" get the branded loader; any other text, such as a status
 * message, is shown dim on up to three lines.
 */
@Composable fun Loading(s: String = "Loading…") = if (s.startsWith("Loading")) BrandLoading(s) else
    Box(Modifier.fillMaxSize(), Alignment.Center) { T(s, color = C.dim, maxLines = 3) }

/**
 * sec is seconds since the epoch; Date wants milliseconds, so 90 becomes Date(90000). Output looks
 * like "9:05 PM" in the device locale.
 */
fun hhmm(sec: Long): String = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(sec * 1000))

/**
 * With textLarge set, size 16 becomes 18.4sp; otherwise 16sp.
 */
fun textSp(size: Int) = (size * if (App.inst.prefs.textLarge) 1.15f else 1f).sp

/** A menu of [actions]; picking one runs it, then [onDismiss]. */
@Composable
fun ItemMenu(title: String, actions: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    // Only the first row is attached to this requester.
    val first = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss, containerColor = C.panel2, confirmButton = {},
        title = { T(title, 18, bold = true, maxLines = 2) },
        text = {
            Column {
                // Each row runs its action and then onDismiss, so the menu closes after any pick.
                actions.forEachIndexed { i, (label, act) ->
                    Tv(Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                        onClick = { act(); onDismiss() }) { T(label, 15, modifier = Modifier.padding(12.dp)) }
                }
            }
        },
    )
    // Runs once on entry; runCatching covers requestFocus throwing when no row holds the
    // requester, as with an empty actions list.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}
