package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.local.KdsDatabase
import com.example.data.local.KdsEntityMapper
import com.example.data.local.KdsTerminalConfig
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.example.data.repository.ConnectionStatus
import com.example.network.KdsMeshClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardJobsTest : KdsAppTestBase() {
    private fun gone(text: String) = waitUntil("\"$text\" gone") {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun bumpFirstTicket() = repeat(3) { KdsConsole.pressBumpBarKey(compose, "space"); KdsConsole.settle(compose, 150) }

    @Test
    fun reportedTicketItemIs86dOnTheMasterAndRestoreTakesItBack() {
        master.command("fire 801 \"Table 8\" Ana GRILL \"2x Dry-Aged Ribeye 14oz\"")
        launchPaired()
        waitForText("#801")
        compose.onNodeWithContentDescription("Report issue Dry-Aged Ribeye 14oz").performClick()
        waitForText("86 Dry-Aged Ribeye 14oz?")
        compose.onNode(hasSetTextAction() and hasText("Reason")).performTextInput("Last prime cut sold")
        compose.onNodeWithText("Confirm 86").performClick()
        waitForText("Dry-Aged Ribeye 14oz 86'ed across POS, Handhelds & Storefront")
        waitUntil("master 86'd the menu item") { masterState().contains("86'd: [menu-ribeye]") }
        tag("tab_86_items")
        waitForText("Reason: Last prime cut sold")
        tag("restore_menu-ribeye")
        waitForText("Item restored to active stock")
        compose.onNodeWithText("Reason: Last prime cut sold").assertDoesNotExist()
    }

    @Test
    fun mastersPeerFramesChangeTheBoard() {
        master.command("fire 901 \"Table 9\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        master.command("fire 902 \"Table 10\" Bo GRILL \"1x Dry-Aged Ribeye 14oz\"")
        launchPaired()
        waitForText("#902")
        master.command("86 menu-lamb Sold out")
        waitForText("86'D 1")
        tag("tab_86_items")
        compose.onNodeWithTag("restore_menu-lamb").assertExists()
        compose.onNodeWithTag("eighty_six_menu-lamb").assertDoesNotExist() // no longer offered as available
        tag("tab_queue")
        master.command("bump 901")
        gone("#901")
        master.command("recall 901")
        waitForText("RECALLED")
        master.command("cancel 902")
        waitForText("CANCELLED")
        master.command("un86 menu-lamb")
        waitForText("86'D 0")
    }

    @Test
    fun settingsSyncRefreshBackAndResetPairing() {
        launchPaired()
        tag("tab_settings")
        waitForText("Kitchen Display 1 (kds-1)")
        tag("force_sync")
        waitForText("Synced queue and 86 inventory from Master POS")
        tag("refresh_queue")
        waitForText("Station GRILL queue synchronized")
        tag("header_back")
        waitForText("Live Kds Queue")
        tag("tab_settings")
        master.shutdown()
        tag("force_sync")
        waitForText("Failed to connect", substring = true)
        compose.onNodeWithText("Reset Pairing").performClick()
        waitForText("Connect Kitchen Display to Master POS")
        assertFalse(KdsTerminalConfigStore(context).isPaired())
        assertTrue(KdsDatabase.getInstance(context).kdsDao().getAllAuditLogs().isEmpty())
    }

    @Test
    fun bufferedOfflineTicketIsReconciledOntoTheQueueFromSettings() {
        KdsTerminalConfigStore(context).save(
            KdsTerminalConfig(isPaired = true, masterHost = "127.0.0.1", masterPort = master.port, tenantId = "t",
                locationId = "l", terminalId = "kds-9", lanSharedSecret = "s")
        )
        val buffered = Ticket(ticketNumber = "77", tableLabel = "Table 3", prepStation = Station.GRILL,
            status = TicketStatus.NEW_TICKET, items = listOf(TicketItem(name = "Lamb", quantity = 1)))
        KdsDatabase.getInstance(context).kdsDao().upsertTicket(KdsEntityMapper.toEntity(buffered, isBufferedOffline = true))
        launch()
        tag("tab_settings")
        waitForText("Ticket #77 • Table 3")
        compose.onNodeWithText("Clear Buffer").performScrollTo().performClick()
        waitForText("Buffered Ticket #77 reconciled to active line")
        waitForText("No buffered offline ticket")
        tag("tab_queue")
        waitForText("#77")
    }

    @Test
    fun restartedDisplayKeepsItsStateAndReconnects() {
        master.command("fire 1101 \"Table 11\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        launchPaired()
        waitForText("#1101")
        bumpFirstTicket()
        gone("#1101")
        tag("tab_86_items")
        tag("eighty_six_menu-frites")
        compose.onNodeWithText("Confirm 86").performClick()
        tag("tab_settings")
        tag("chime_switch")
        val auditCount = KdsDatabase.getInstance(context).kdsDao().getAllAuditLogs().size
        restart()
        waitForText("CONNECTED")
        compose.onNodeWithText("COMPLETED TODAY 1").assertIsDisplayed()
        tag("tab_recall")
        waitForText("#1101 • Table 11")
        tag("tab_86_items")
        tag("inventory_station_ALL")
        waitForText("Truffle Pommes Frites")
        tag("tab_settings")
        compose.onNodeWithTag("chime_switch").assertIsOff()
        waitForText("AUDIT LOG ($auditCount)")
    }

    @Test
    fun offlineActionsAreBufferedAndFlushedOnReconnect() {
        master.command("fire 1201 \"Table 12\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        launchPaired()
        waitForText("#1201")
        master.command("drop 3")
        waitForText("OFFLINE_RETRYING")
        bumpFirstTicket()
        gone("#1201")
        assertTrue(masterState().contains("#1201 Table 12 GRILL NEW_TICKET"))
        waitForText("CONNECTED")
        waitUntil("buffered bump delivered") { masterState().contains("#1201 Table 12 GRILL BUMPED") }
        assertTrue(masterLog.last { it.startsWith("<-") && "HEARTBEAT" in it }.isNotEmpty())
    }

    @Test
    fun aSecondConnectClosesTheLinkItReplacesAndStaysConnected() {
        val mesh = KdsMeshClient()
        val paired = runBlocking { mesh.pairWithMaster("127.0.0.1", master.port, CODE, Station.GRILL, "Pass") }.getOrThrow()
        mesh.configureRuntime("127.0.0.1", master.port, paired.tenantId, paired.locationId, paired.terminalId, paired.lanSharedSecret, Station.GRILL)
        mesh.connect()
        waitUntil("connected") { mesh.connectionStatus.value == ConnectionStatus.CONNECTED }
        mesh.connect()
        KdsConsole.settle(compose, 2_500) // past the retry backoff
        assertEquals(ConnectionStatus.CONNECTED, mesh.connectionStatus.value)
        assertTrue(masterState().contains("displays: [kds-1]"))
    }

    @Test
    fun everyActionIsAuditedNewestFirstWithAHashAndStored() {
        launchPaired()
        master.command("fire 1301 \"Table 13\" Ana GRILL \"1x Herb-Crusted Lamb Rack\"")
        waitForText("#1301")
        bumpFirstTicket()
        tag("tab_settings")
        waitForText("TICKET_BUMPED • EXPO-PASS")
        val stored = KdsDatabase.getInstance(context).kdsDao().getAllAuditLogs()
        assertEquals("TICKET_BUMPED", stored.first().eventType)
        assertTrue(stored.all { it.payloadHash.matches(Regex("[0-9a-f]{16}")) })
        assertEquals(stored.size, stored.map { it.payloadHash }.toSet().size)
        compose.onNode(hasText("#${stored.first().payloadHash}", substring = true)).assertExists()
    }
}
