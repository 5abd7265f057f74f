/*
 * Runs KdsViewModel under Robolectric against a real KdsRepository backed by KdsDatabase and
 * KdsTerminalConfigStore, with no UI attached. One ordered path: a course ticket goes in through
 * the repository and must appear in activeTickets, then a manager void removes it and stores it as
 * CANCELLED, then two toggles move the connection to CONNECTED and back to OFFLINE_RETRYING.
 */
package com.example

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.KdsDatabase
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.model.Station
import com.example.data.repository.ConnectionStatus
import com.example.data.repository.KdsRepository
import com.example.ui.viewmodel.KdsViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelCallsTest {
    @Test
    fun courseTicketManagerVoidAndConnectionToggleWorkWithoutAScreen() {
        // Clears the static INSTANCE field by reflection so getInstance does not hand back a
        // database object left over from an earlier test.
        KdsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repository = KdsRepository(kdsDao = KdsDatabase.getInstance(context).kdsDao(), configStore = KdsTerminalConfigStore(context))
        val viewModel = KdsViewModel(repository = repository)

        val fired = repository.ingestIncomingCourseTicket("Table 21", Station.FRY)
        assertEquals(listOf("106"), viewModel.activeTickets.value.map { it.ticketNumber })
        assertEquals(listOf("Truffle Pommes Frites", "Crispy Calamari"), fired.items.map { it.name })

        viewModel.cancelTicket("106")
        assertEquals(emptyList<String>(), viewModel.activeTickets.value.map { it.ticketNumber })
        assertEquals("Ticket #106 voided by manager", viewModel.uiState.value.statusMessage)
        // Reads the DAO directly to show that the void was written to the database and not only
        // dropped from the view model's list.
        assertEquals("CANCELLED", KdsDatabase.getInstance(context).kdsDao().getTicketByNumber("106")?.status)

        viewModel.toggleConnection()
        // Runs the work queued on the main looper so the reconnect has finished before it is
        // checked; the second toggle is checked without this step, so going offline is expected at
        // once.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionStatus.CONNECTED, viewModel.connectionStatus.value)
        assertEquals("Reconnected to Master Terminal", viewModel.uiState.value.statusMessage)
        viewModel.toggleConnection()
        assertEquals(ConnectionStatus.OFFLINE_RETRYING, viewModel.connectionStatus.value)
    }
}
