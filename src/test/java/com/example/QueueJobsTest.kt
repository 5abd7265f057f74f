/*
 * Screen tests for the live queue on a paired display. Tickets are fired through master commands,
 * and the tests wait for the board to show them. Taps, station chips and bump-bar keys then act on
 * the board. Each result is checked on screen and, where the master must learn of a change, in the
 * master's ticket list.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueJobsTest : KdsAppTestBase() {
    /**
     * Polls until no node shows the exact text.
     */
    private fun gone(text: String) = waitUntil("\"$text\" gone") {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun liveTicketsOfThisStationArriveNewestFirstWithCounts() {
        launchPaired()
        // Fire arguments: ticket number, table, server, prep station, then one quoted item each;
        // text after ": " is the item's modifier.
        master.command("fire 401 \"Table 1\" Ana FRY \"1x Crispy Calamari\"")
        master.command("fire 402 \"Table 2\" Ana GRILL \"1x Herb-Crusted Lamb Rack: ALLERGY garlic\"")
        master.command("fire 403 \"Table 3\" Bo GRILL \"2x Dry-Aged Ribeye 14oz\"")
        waitForText("#403")
        waitForText("#402")
        // Only the two GRILL tickets are counted and shown; the FRY ticket stays off this board.
        compose.onNodeWithText("#401").assertDoesNotExist()
        val left = { n: String -> compose.onNodeWithTag("ticket_$n").getUnclippedBoundsInRoot().left }
        // Newest first means the later ticket sits further left.
        assertTrue("newest first", left("403") < left("402"))
        compose.onNodeWithText("2 ACTIVE").assertIsDisplayed()
        // The allergy modifier puts a warning mark before the item.
        compose.onNodeWithText("⚠ 1× Herb-Crusted Lamb Rack").assertIsDisplayed()
        compose.onNodeWithText("COMPLETED TODAY 0").assertIsDisplayed()
    }

    @Test
    fun tapAndBumpBarMoveATicketThroughToBumpedAndTellTheMaster() {
        launchPaired()
        master.command("fire 501 \"Table 5\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        waitForText("#501")
        // A tap starts prep; key 1 then marks the first card ready, and Enter bumps it.
        compose.onNodeWithText("#501").performClick()
        waitForText("IN_PROGRESS")
        KdsConsole.pressBumpBarKey(compose, "1")
        waitForText("READY")
        KdsConsole.pressBumpBarKey(compose, "enter")
        gone("#501")
        compose.onNodeWithText("COMPLETED TODAY 1").assertIsDisplayed()
        // The master's list line reads number, table, station, status.
        waitUntil("master sees the bump") { masterState().contains("#501 Table 5 GRILL BUMPED") }
    }

    @Test
    fun stationChipsCutTicketsToTheirItemsAndTheChoiceSurvivesARestart() {
        // Fired before launch, so the ticket arrives with the queue that pairing loads.
        master.command("fire 601 \"Table 6\" Ana GRILL \"1x Dry-Aged Ribeye 14oz\" \"1x Truffle Pommes Frites\"")
        launchPaired()
        waitForText("1× Dry-Aged Ribeye 14oz")
        tag("station_FRY")
        // The FRY chip cuts the ticket to its fry item only.
        gone("1× Dry-Aged Ribeye 14oz")
        compose.onNodeWithText("1× Truffle Pommes Frites").assertIsDisplayed()
        tag("station_SALAD")
        waitForText("No active tickets for this station")
        tag("station_FRY")
        // FRY is the last choice before the restart, and it is still applied after it.
        restart()
        waitForText("1× Truffle Pommes Frites")
        compose.onNodeWithText("1× Dry-Aged Ribeye 14oz").assertDoesNotExist()
        master.command("fire 602 \"Table 2\" Bo FRY \"1x Crispy Calamari\"")
        waitForText("#602")
    }

    @Test
    fun recallTabRestoresABumpedTicketAfterConfirmAndTellsTheMaster() {
        launchPaired()
        master.command("fire 701 \"Table 7\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        waitForText("#701")
        // Each Enter moves the ticket one status, so three take it from new to bumped.
        repeat(3) { KdsConsole.pressBumpBarKey(compose, "enter"); KdsConsole.settle(compose, 150) }
        gone("#701")
        waitUntil("master sees the bump") { masterState().contains("#701 Table 7 GRILL BUMPED") }
        tag("tab_recall")
        waitForText("#701 • Table 7")
        compose.onNodeWithText("#701 • Table 7").performClick()
        waitForText("Recall Ticket #701?")
        compose.onNodeWithText("Recall").performClick()
        // Confirming shows a message and puts the ticket back on the board as a new ticket marked
        // recalled.
        waitForText("Ticket #701 recalled to active board")
        tag("tab_queue")
        waitForText("RECALLED")
        compose.onNodeWithText("NEW_TICKET").assertIsDisplayed()
        waitUntil("master sees the recall") { masterState().contains("#701 Table 7 GRILL NEW_TICKET") }
    }
}
