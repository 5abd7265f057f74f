/*
 * Screen tests for start-up and pairing. An unpaired display opens on the pairing form, and a
 * saved paired config opens straight on the queue. Network scan results fill the host and port,
 * and pairing with the master succeeds or fails by code.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.local.KdsTerminalConfig
import com.example.data.local.KdsTerminalConfigStore
import org.junit.Assert.assertEquals
import org.junit.Test

class StartAndPairingTest : KdsAppTestBase() {
    @Test
    fun unpairedDisplayOpensOnThePairingScreen() {
        launch()
        compose.onNodeWithText("Connect Kitchen Display to Master POS").assertIsDisplayed()
        compose.onNodeWithText("Pair Display & Connect").assertIsDisplayed()
    }

    @Test
    fun pairedDisplayOpensOnTheQueue() {
        // A full paired config saved before launch skips the pairing screen.
        KdsTerminalConfigStore(context).save(
            KdsTerminalConfig(isPaired = true, masterHost = "127.0.0.1", masterPort = master.port, tenantId = "t",
                locationId = "l", terminalId = "kds-9", lanSharedSecret = "s")
        )
        launch()
        compose.onNodeWithText("Live Kds Queue").assertIsDisplayed()
    }

    @Test
    fun scanListsAnnouncedMasterAndTapFillsHostAndPort() {
        launch()
        compose.onNodeWithText("Scan Network").performClick()
        // Announced after the scan starts, so the app's discovery listener is already registered.
        KdsConsole.announceMaster("Front Counter POS", "127.0.0.1", master.port)
        waitForText("Front Counter POS")
        compose.onNodeWithText("Front Counter POS").performClick()
        compose.onNodeWithText("127.0.0.1").assertIsDisplayed()
        compose.onNodeWithText(master.port.toString()).assertIsDisplayed()
    }

    @Test
    fun wrongCodeShowsTheMastersErrorAndRightCodeLoadsTheMastersQueue() {
        // Fired before pairing, so the ticket must appear on the queue loaded once pairing
        // succeeds.
        master.command("fire 301 \"Table 4\" Ana GRILL \"2x Dry-Aged Ribeye 14oz: medium rare\"")
        launch()
        // The master rejects this code, and the form shows its error text.
        pair(code = "111111")
        waitForText("Invalid pairing code", substring = true)
        pair()
        waitForText("Paired to Master POS at 127.0.0.1:${master.port}")
        compose.onNodeWithText("#301").assertIsDisplayed()
        // Success also persists a paired config.
        assertEquals(true, KdsTerminalConfigStore(context).isPaired())
    }
}
