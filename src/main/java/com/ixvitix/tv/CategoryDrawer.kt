package com.ixvitix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category
import kotlin.math.max

/** Slide-out category drawer: a persistent full-height slot beside the
 *  content. Left-edge swipe opens; swipe left, tapping outside or back closes. */
@Composable
fun CategoryDrawerHost(
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    cats: List<DrawerCat>,
    selected: String?,
    onPick: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val sw = LocalConfiguration.current.screenWidthDp
    // Below 380dp the pane takes 82% of the screen, e.g. 360dp gives about 295dp; up to 599dp it
    // is 280dp, and wider screens get 320dp.
    val drawerW = (if (sw < 380) (sw * 0.82f).dp else if (sw < 600) 280.dp else 320.dp)
    Box(Modifier.fillMaxSize()) {
        // Content is drawn first so the edge zone, scrim and pane lie on top of it.
        content() // full width keeps its slot either way
        if (!open) {
            // edge swipe zone (only active while closed; dp-based)
            Box(
                Modifier
                    .width(20.dp)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        // Drag amounts arrive in pixels, not dp. The total is reset at each drag
                        // start, and the drawer opens only if the finished drag moved more than 60
                        // to the right.
                        var dx = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { dx = 0f },
                            onDragEnd = { if (dx > 60f) setOpen(true) },
                            onHorizontalDrag = { change, amount ->
                                dx += amount
                                if (dx > 30f) change.consume()
                            },
                        )
                    },
            )
        }
        // scrim — tapping outside the pane closes the drawer
        AnimatedVisibility(open, enter = fadeIn(tween(180)), exit = fadeOut(tween(180))) {
            // The whole-screen tap area has no indication, so tapping outside shows no ripple.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x99000000))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { setOpen(false) }),
            )
        }
        // pane — swipe left anywhere closes
        AnimatedVisibility(
            open,
            enter = slideInHorizontally(tween(220)) { -it },
            exit = slideOutHorizontally(tween(200)) { -it },
        ) {
            Column(
                Modifier
                    .width(drawerW)
                    .fillMaxHeight()
                    .background(C.panel)
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                val ev = awaitPointerEvent()
                                // This is checked per event, not summed, so only a single move of
                                // over 40 pixels to the left closes the pane. Events are not
                                // consumed, so the list below still scrolls.
                                if (ev.changes.any { it.positionChange().x < -40f }) setOpen(false)
                            }
                        }
                    },
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GorillaMark(36)
                    Spacer(Modifier.width(10.dp))
                    T("Categories", 18, color = C.white, bold = true)
                }
                Box(Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(C.panel2))
                // start a few rows above the selected category
                val idx = cats.indexOfFirst { it.id == selected }.coerceAtLeast(0)
                // The start index applies only when the list state is first created. For example,
                // a selection at index 10 opens with row 6 on top; an unknown selection gives -1,
                // which is clamped to 0.
                val ls = rememberLazyListState(max(idx - 4, 0))
                LazyColumn(Modifier.fillMaxSize(), state = ls) {
                    items(cats) { c ->
                        T(
                            c.name,
                            15,
                            bold = c.id == selected,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A pick reports the id first and then closes the drawer.
                                    onPick(c.id)
                                    setOpen(false)
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
    // The back handler exists only while open, so back presses reach other handlers when the
    // drawer is closed.
    if (open) BackHandler { setOpen(false) }
}

/** Phone: a top bar with the current category opens the drawer; TV shows the content directly. */
@Composable
fun VodCatsPhone(
    cats: List<Category>,
    cat: String?,
    kind: String,
    shown: Int?,
    onSel: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // TV shows the content as is; phone gets the slide-out drawer.
    if (App.inst.isTv()) {
        content()
        return
    }
    var open by remember { mutableStateOf(false) }
    // This list is rebuilt only when cats changes, not when kind does.
    val items = remember(cats) { App.inst.visibleCats(cats, kind).map { DrawerCat(it.id, it.name) } }
    // Tapping a category closes the drawer again.
    CategoryDrawerHost(open, { open = it }, items, cat, onSel) {
        Column(Modifier.fillMaxSize()) {
        // The title looks like "Name  (42)". It falls back to "Categories" when cat is not among
        // the visible items, and the count is left off when shown is null.
        CatTopBar(
            (items.firstOrNull { it.id == cat }?.name ?: "Categories") + (shown?.let { "  ($it)" } ?: ""),
            onMenu = { open = true },
        )
        // The weight gives the content all height left under the bar.
        Box(Modifier.weight(1f)) { content() }
    }
}
}

/** Phone top bar; [actions] sits on the right */
@Composable
fun CatTopBar(
    title: String,
    onMenu: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The drawer's 20dp edge swipe zone lies over the left edge and takes the touches there, so
    // the ≡ starts right of it.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 2.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Tv(onClick = onMenu) { T("≡", 22) }
        T(title, 19, bold = true, modifier = Modifier.weight(1f).padding(start = 4.dp))
        actions()
    }
}
