/*
 * Checks the board's rules directly on a seeded KdsRepository, with no store or database behind
 * it. The view-model tests also check station filtering, bump-bar targeting and the recall dialog.
 * Other tests cover recall deadlines, 86 limits, the audit hash chain, entity round trips, the
 * pairing flag and mesh target checks. They also cover the handshake signature and card-data
 * detection. JUnit builds a new instance, and so a new repository, for each test, so mutations in
 * one test never reach another.
 */
package com.example

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dinevique.contract.EnvelopeValidators
import com.dinevique.contract.LanHmacAuthenticator
import com.example.data.local.KdsEntityMapper
import com.example.data.local.KdsTerminalConfig
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.model.AuditLogEntry
import com.example.data.model.InventoryItem
import com.example.data.model.KdsEventType
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.example.data.repository.KdsRepository
import com.example.network.KdsMeshClient
import com.example.ui.viewmodel.KdsViewModel
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on, on the repository's seeded board (no store, no database). */
@RunWith(RobolectricTestRunner::class)
class KdsRulesTest {
    private val repository = KdsRepository()

    /**
     * While the block runs, a collector on the main dispatcher keeps filteredActiveTickets
     * subscribed, so its value follows the repository. It is cancelled afterwards even if the
     * block throws.
     */
    private fun <T> withShownQueue(block: (KdsViewModel) -> T): T {
        val viewModel = KdsViewModel(repository)
        val screen = CoroutineScope(Dispatchers.Main)
        screen.launch { viewModel.filteredActiveTickets.collect {} }
        try {
            return block(viewModel)
        } finally {
            screen.cancel()
        }
    }

    private fun KdsViewModel.shown(): List<String> {
        // Under Robolectric the collector only runs when the main looper is idled, so this brings
        // the filtered list up to date before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each ticket becomes its number followed by its item names, such as "104[Pan-Seared
        // Scallops]".
        return filteredActiveTickets.value.map { t -> t.ticketNumber + t.items.joinToString(",", "[", "]") { it.name } }
    }

    @Test
    fun queueFilterCutsTicketsToTheStationsItemsAndIncomingTicketsAreFilteredByStation() = withShownQueue { vm ->
        vm.selectQueueStation(Station.FRY)
        assertEquals(listOf("102[Truffle Pommes Frites]"), vm.shown())
        vm.selectQueueStation(Station.GRILL)
        assertEquals(
            listOf("102[A5 Wagyu Striploin,Truffle Pommes Frites,Charred Broccolini]", "104[Pan-Seared Scallops]"),
            vm.shown()
        )

        val received = mutableListOf<String>()
        val mesh = KdsMeshClient(configuredStation = Station.GRILL, onInboundTicketReceived = { received += it.ticketNumber })
        // Builds a TICKET_RECEIVED frame with the given ticket number and prep station and no
        // items.
        val frame = { n: Int, station: String ->
            """{"eventId":"e$n","eventType":"TICKET_RECEIVED","timestampMs":1765868951000,"ticketNumber":$n,"orderUuid":"o$n",
               "tableLabel":"T","serverName":"S","prepStation":"$station","items":[]}"""
        }
        mesh.handleInboundMessage(frame(1, "FRY"))
        mesh.handleInboundMessage(frame(2, "GRILL"))
        mesh.updateConfiguredStation(Station.ALL)
        mesh.handleInboundMessage(frame(3, "FRY"))
        // Frame 1 (FRY) is dropped while the client is set to GRILL; frame 3 (FRY) passes once it
        // is set to ALL.
        assertEquals(listOf("2", "3"), received)
    }

    @Test
    fun bumpBarActsOnTheKeyedTicketElseTheFirstReadyElseTheFirst() = withShownQueue { vm ->
        vm.selectQueueStation(Station.ALL)
        // Each shown() between bumps lets the view model's list catch up with the last change
        // before the next bump picks from it.
        vm.shown()
        vm.markReady("104")
        vm.shown()
        vm.bumpByBumpBar(null) // first READY: 104, not the first card
        assertEquals(listOf("102", "105"), repository.activeTickets.value.map { it.ticketNumber })
        vm.shown()
        // Key indexes are zero-based, so 7 falls off the list. With 104 gone nothing is READY, and
        // the first card, 102, moves on one status.
        vm.bumpByBumpBar(7) // out of range, nothing READY: the first card moves on
        assertEquals(TicketStatus.READY, repository.activeTickets.value.first { it.ticketNumber == "102" }.status)
        vm.shown()
        vm.bumpByBumpBar(1) // key 2
        assertEquals(TicketStatus.IN_PROGRESS, repository.activeTickets.value.first { it.ticketNumber == "105" }.status)
    }

    @Test
    fun recallWindowEndsAtItsDeadlineAndLockedOrExpiredTicketsStayBumped() {
        val ticket = Ticket(ticketNumber = "1", tableLabel = "T", prepStation = Station.GRILL, status = TicketStatus.BUMPED,
            items = emptyList(), recallExpiresAtEpochMs = 1_000_000L)
        // The deadline itself still counts as live; one millisecond later the ticket is expired.
        assertFalse(ticket.isExpired(1_000_000L))
        assertTrue(ticket.isExpired(1_000_001L))
        // 90 s left is reported as 2 minutes, so part minutes round up; past the deadline it is 0.
        assertEquals(2, ticket.getRemainingRecallMinutes(1_000_000L - 90_000L))
        assertEquals(0, ticket.getRemainingRecallMinutes(1_000_001L))

        repository.recallTicket("88") // past its 60 minutes and locked
        assertTrue(repository.recallTickets.value.any { it.ticketNumber == "88" })
        withShownQueue { vm ->
            vm.openRecallDialog(repository.recallTickets.value.first { it.ticketNumber == "88" })
            // A locked or expired ticket doesn't open the dialog.
            assertNull(vm.uiState.value.recallDialogTicket)
        }
        repository.recallTicket("101")
        // A recalled ticket goes to the front of the active board as a new ticket, marked
        // recalled.
        val restored = repository.activeTickets.value.first()
        assertEquals("101" to TicketStatus.NEW_TICKET, restored.ticketNumber to restored.status)
        assertTrue(restored.isRecalled)
    }

    @Test
    fun modifiersAndOptionsCannotBe86d() {
        val before = repository.inventory86.value
        for (id in listOf("mod-extra-cheese", "opt-large")) {
            assertFalse(repository.add86Item(InventoryItem(id = id, name = id, categoryLine = "MAINS", station = Station.GRILL), ""))
        }
        // Refused modifier and option ids leave the 86 list as it was.
        assertEquals(before, repository.inventory86.value)
        val wagyu = repository.quickRiskItems.value.first { it.id == "risk-1" }
        // An accepted risk item goes first in the 86 list and leaves the quick-risk list.
        assertTrue(repository.add86Item(wagyu, "Sold out"))
        assertEquals("risk-1", repository.inventory86.value.first().id)
        assertFalse(repository.quickRiskItems.value.any { it.id == "risk-1" })
    }

    @Test
    fun eachAuditEntryHashesThePreviousEntrysHash() {
        // The first 8 bytes of the SHA-256 digest as 16 hex digits.
        fun sha256Short(s: String) =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        // The newest entry is first, so this is the current head of the chain.
        var previous = repository.auditLogs.value.first().payloadHash
        for (ticket in listOf("105", "104")) {
            val from = System.currentTimeMillis()
            repository.startPrep(ticket)
            val to = System.currentTimeMillis()
            val head = repository.auditLogs.value.first()
            val payload = "$previous|ORDER_STATUS_UPDATE|LINE-COOK|Ticket #$ticket -> IN_PROGRESS|"
            // The entry's timestamp isn't exposed, so every millisecond between the clock readings
            // before and after startPrep is tried as the payload's final field.
            assertTrue("hash chains from $previous", (from..to).any { sha256Short("$payload$it") == head.payloadHash })
            previous = head.payloadHash
        }
    }

    @Test
    fun entitiesMapBackToTheSameDomainValues() {
        val ticket = Ticket(ticketNumber = "42", tableLabel = "Bar 2", prepStation = Station.BAR, status = TicketStatus.BUMPED,
            bumpedAtEpochMs = 5L, recallExpiresAtEpochMs = 9L, sequence = 7, bumpedAgoText = "Bumped", isRecalled = true,
            items = listOf(TicketItem(name = "Negroni", quantity = 2, prepStation = Station.BAR, modifier = "No ice", isModifierAlert = true)))
        // The offline-buffer flag lives only on the entity; the domain ticket must come back equal
        // without it.
        assertEquals(ticket, KdsEntityMapper.toDomain(KdsEntityMapper.toEntity(ticket, isBufferedOffline = true)))
        val item = InventoryItem(id = "menu-x", name = "X", categoryLine = "MAINS", station = Station.PASTRY, is86ed = true, reason = "Out")
        assertEquals(item, KdsEntityMapper.toDomain(KdsEntityMapper.toEntity(item)))
        val entry = AuditLogEntry("e1", KdsEventType.ITEM_86ED, 3L, "CHEF", "detail", "abcd")
        assertEquals(entry, KdsEntityMapper.toDomain(KdsEntityMapper.toEntity(entry)))
    }

    @Test
    fun storeCountsAsPairedOnlyWithTheFlagAndEveryLinkField() {
        val store = KdsTerminalConfigStore(ApplicationProvider.getApplicationContext())
        val full = KdsTerminalConfig(isPaired = true, masterHost = "10.0.0.5", tenantId = "t", locationId = "l",
            terminalId = "kds-1", lanSharedSecret = "s")
        store.save(full)
        assertTrue(store.isPaired())
        // A blank secret (a single space) counts as missing.
        store.save(full.copy(lanSharedSecret = " "))
        assertFalse(store.isPaired())
        store.save(full.copy(isPaired = false))
        assertFalse(store.isPaired())
    }

    @Test
    fun meshConnectsOnlyToLanTargetsAndNeverTheLegacyBus() {
        val mesh = KdsMeshClient()
        val target = { host: String, port: Int -> mesh.configureRuntime(host, port, "t", "l", "k", "s", Station.GRILL) }
        target("192.168.1.20", 8080)
        target("172.20.0.5", 8080)
        for ((host, port) in listOf("8.8.8.8" to 8080, "172.32.0.1" to 8080, "192.168.1.20" to 4000)) {
            assertThrows(IllegalArgumentException::class.java) { target(host, port) }
        }
    }

    @Test
    fun handshakeSignatureIsHmacSha256OfTheJoinedFields() {
        val signature = LanHmacAuthenticator.signHandshake("lan-secret", "ten_1", "loc_1", "kds-1", 1700000000000L, "n0nce")
        assertEquals("7475b200ebd49e34dd65253c329802b6d2b7b9924e138b033bb02ac7cb11ff74", signature)
        // A different secret must give a different signature.
        assertNotEquals(signature, LanHmacAuthenticator.signHandshake("other", "ten_1", "loc_1", "kds-1", 1700000000000L, "n0nce"))
    }

    @Test
    fun cardNumbersAndTrackDataAreFoundButTicketFieldsAreNot() {
        // Card numbers as a JSON field, in spaced and dashed groups, and in track-one and
        // track-two layouts must all be flagged.
        for (text in listOf("""{"pan":"4111111111111111"}""", "card 5500 0055 5555 5559", "4111-1111-1111-1111", "%B4111111111111111^DOE/J^2512101", ";4111111111111111=25121010")) {
            assertTrue(text, EnvelopeValidators.containsRawCardData(text))
        }
        val ticketFrame = """{"eventId":"123e4567-e89b-12d3-a456-426614174000","instanceId":"99664098-1032-4e31-9468-87739461bd38",
            "ticketNumber":1765,"timestampMs":1765868951002,"pan":"4111111111111112"}"""
        // A frame of UUIDs, ticket number, timestamp and a pan field must not be flagged.
        assertFalse(EnvelopeValidators.containsRawCardData(ticketFrame))
    }
}
