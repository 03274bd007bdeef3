/*
 * Checks the pure channel rules on one fixed list of four channels: resolving typed digits, the
 * sort modes, user ordering, labels and the Multiview cap. The list has provider numbers 1, 0, 10
 * and 2.
 */
package com.ixvitix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Number entry, sorting, user order, labels and the Multiview cap. */
class ChannelRulesTest {
    private fun ch(id: Int, name: String, num: Int) = LiveStream(id, name, null, null, null, num, false)
    private val list = listOf(ch(101, "harbour News", 1), ch(202, " Track", 0), ch(201, "Goal Sports", 10), ch(102, "City 24", 2))

    @Test fun typedDigitsPickTheProviderNumberElseThePosition() {
        // "10" matches the provider number of Goal Sports, which is at index 2.
        assertEquals(2, ChannelNumber.resolve("10", list))
        // No channel has number 4, so "004" falls back to position 4, which is index 3.
        assertEquals(3, ChannelNumber.resolve("004", list))
        assertEquals(0, ChannelNumber.resolve("1", list))
        // All of these give null: 0, a position past 4, non-digits, empty input and an overlong
        // number.
        for (bad in listOf("0", "5", "x", "", "99999999999")) assertNull(bad, ChannelNumber.resolve(bad, list))
        // When two channels share a number, the first one wins, at index 1.
        assertEquals(1, ChannelNumber.resolveNums("10", listOf(null, 10, 10)))
        assertEquals(0, ChannelNumber.resolveNums("2", listOf(2, 5)))
        assertEquals(1, ChannelNumber.resolveNums("2", listOf(2, 5), positionOnly = true))
        // 0 never resolves, even when a provider number is 0.
        assertNull(ChannelNumber.resolveNums("0", listOf(0, 5)))
    }

    @Test fun sortModesOrderByNumberNameOrRecentAndUserOrderMovesIds() {
        fun ids(mode: Int, recent: List<Int> = emptyList()) = ChannelSort.sort(list, mode, recent).map { it.id }
        // By number, with number 0 sorted last.
        assertEquals(listOf(101, 102, 201, 202), ids(0))
        // harbour sorts before " Track", so names are compared without case and without leading
        // spaces.
        assertEquals(listOf(102, 201, 101, 202), ids(1))
        // Recent ids come first in recent order, and the unknown id 999 is skipped.
        assertEquals(listOf(201, 102, 101, 202), ids(2, listOf(201, 999, 102)))

        val items = listOf("a", "b", "c", "d")
        // The expected a, c, b, d shows that a repeated id keeps its later place, unknown ids are
        // skipped and unlisted items follow in their own order.
        assertEquals(listOf("a", "c", "b", "d"), UserOrder.apply(items, listOf("c", "x", "a", "c")) { it })
        assertEquals(items, UserOrder.apply(items, emptyList()) { it })
        // A step past either end stops at that end, and an unknown id leaves the list unchanged.
        assertEquals(listOf("b", "c", "a"), UserOrder.move(listOf("a", "b", "c"), "a", 5))
        assertEquals(listOf("b", "a", "c"), UserOrder.move(listOf("a", "b", "c"), "b", -1))
        assertEquals(listOf("a", "b"), UserOrder.move(listOf("a", "b"), "z", 1))
    }

    @Test fun labelsFallBackToIdPositionAndTv() {
        // A name with no letters or digits becomes "Channel <id>"; any other name is trimmed.
        assertEquals("Channel 7", ChannelLabel.name(" -- ", 7))
        assertEquals("BBC One", ChannelLabel.name("  BBC One ", 7))
        // Number 0 shows the position plus one.
        assertEquals("5", ChannelLabel.number(0, 4))
        assertEquals("12", ChannelLabel.number(12, 4))
        assertEquals("BO", ChannelLabel.initials("BBC One"))
        // Words are split on non-letters, and the first letters of the first two words are
        // uppercased. With no words the label is "TV".
        assertEquals("SS", ChannelLabel.initials("--Sky--sports news"))
        assertEquals("TV", ChannelLabel.initials("  ++ "))
    }

    @Test fun multiviewTakesTheLowerOfTilesAndPlan() {
        // The cap is the plan limit capped at 2 tiles; null and 0 plans give 2.
        assertEquals(listOf(2, 1, 2, 2), listOf(null, 1, 5, 0).map { MultiviewLimit.max(it) })
        assertNull(MultiviewLimit.blockReason(0, 1))
        assertEquals("Your plan allows 1 stream at once", MultiviewLimit.blockReason(1, 1))
        // When both limits are reached, the plan message wins.
        assertEquals("Your plan allows 2 streams at once", MultiviewLimit.blockReason(2, 2))
        assertEquals("Multiview shows 2 channels side by side", MultiviewLimit.blockReason(2, 5))
        assertEquals("Multiview shows 2 channels side by side", MultiviewLimit.blockReason(2, 0))
    }
}
