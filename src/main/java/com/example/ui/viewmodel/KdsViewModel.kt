/*
 * Drives the kitchen display screen by holding all screen state in one MutableStateFlow and
 * passing the repository's ticket, inventory, connection and pairing flows through to the UI. Two
 * derived lists combine repository flows with that state, so they are recomputed whenever either
 * side changes. User actions are forwarded to the repository by ticket number and then set a
 * status message. Queue station, inventory station and chime settings are restored from saved
 * config at construction and saved again when they change. A coroutine updates the clock in the
 * state each second, which recall-expiry checks read.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.InventoryItem
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.example.data.repository.ConnectionStatus
import com.example.data.repository.KdsRepository
import com.example.network.KdsMeshClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * If no repository is passed in, a new KdsRepository is created, so this view model owns that
 * instance.
 */
class KdsViewModel(
    val repository: KdsRepository = KdsRepository()
) : ViewModel() {

    /**
     * Every mutation goes through update with copy, so each change replaces the whole immutable
     * KdsUiState snapshot.
     */
    private val _uiState = MutableStateFlow(KdsUiState())
    val uiState: StateFlow<KdsUiState> = _uiState.asStateFlow()

    // Flow state exposures
    val connectionStatus = repository.connectionStatus
    val activeTickets = repository.activeTickets
    val recallTickets = repository.recallTickets
    val inventory86 = repository.inventory86
    val quickRiskItems = repository.quickRiskItems
    val bufferedOfflineTicket = repository.bufferedOfflineTicket
    val completedTodayCount = repository.completedTodayCount
    val auditLogs = repository.auditLogs
    val isPaired = repository.isPaired
    val pairedConfig = repository.pairedConfig
    val discoveredMasters = repository.discoveredMasters

    // Derived filtered active tickets matching selected queue station
    val filteredActiveTickets: StateFlow<List<Ticket>> = combine(
        activeTickets,
        _uiState
    ) { tickets, state ->
        if (state.selectedQueueStation == Station.ALL) {
            // With ALL selected, the repository list is returned unchanged and tickets are not
            // copied.
            tickets
        } else {
            // A ticket whose own prepStation matches is kept whole, including items for other
            // stations. Otherwise only the matching items survive, and tickets with none are
            // dropped. Example: a GRILL ticket with a burger on GRILL and fries on FRY shows both
            // items under GRILL, and only the fries under FRY.
            tickets.mapNotNull { ticket ->
                // Check if ticket has any item matching this station, or directly matches station
                if (ticket.prepStation == state.selectedQueueStation) {
                    ticket
                } else {
                    // Keep only the items for this station
                    val matchingItems = ticket.items.filter { it.prepStation == state.selectedQueueStation }
                    if (matchingItems.isNotEmpty()) {
                        // The copy keeps ticketNumber and status, so actions on this trimmed
                        // ticket still reach the full ticket in the repository.
                        ticket.copy(items = matchingItems)
                    } else null
                }
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * An item must pass both filters. A blank query matches everything; otherwise the query is a
     * case-insensitive substring of name or categoryLine. Example: the query "bur" with ALL
     * selected keeps an item named "Burger" from any station.
     */
    val filtered86List: StateFlow<List<InventoryItem>> = combine(
        inventory86,
        _uiState
    ) { items, state ->
        items.filter { item ->
            val stationFilter = state.selectedInventoryStation == Station.ALL || item.station == state.selectedInventoryStation
            val queryFilter = state.inventorySearchQuery.isBlank() || 
                              item.name.contains(state.inventorySearchQuery, ignoreCase = true) ||
                              item.categoryLine.contains(state.inventorySearchQuery, ignoreCase = true)
            stationFilter && queryFilter
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    init {
        val savedConfig = repository.loadStationConfig()
        if (savedConfig != null) {
            _uiState.update {
                it.copy(
                    selectedQueueStation = try { Station.valueOf(savedConfig.selectedQueueStation) } catch (_: Exception) { Station.GRILL },
                    selectedInventoryStation = try { Station.valueOf(savedConfig.selectedInventoryStation) } catch (_: Exception) { Station.GRILL },
                    isSoundChimeEnabled = savedConfig.isSoundChimeEnabled
                )
            }
        }

        // Tick the current time every second, used for recall expiration checks
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled, because delay is cancellable.
            // Each tick emits a new state, so both combined lists also re-run once a second.
            while (true) {
                delay(1000)
                _uiState.update { it.copy(currentTimeEpochMs = System.currentTimeMillis()) }
            }
        }
    }

    fun selectTab(tab: KdsTab) {
        _uiState.update { it.copy(currentTab = tab) }
    }

    /**
     * The state is updated first and then read, so the saved config holds the new station together
     * with the current inventory station and chime flag.
     */
    fun selectQueueStation(station: Station) {
        _uiState.update { it.copy(selectedQueueStation = station) }
        val state = _uiState.value
        repository.saveStationConfig(station, state.selectedInventoryStation, state.isSoundChimeEnabled)
    }

    fun selectInventoryStation(station: Station) {
        // Same order as in selectQueueStation, with the inventory station as the changed value.
        _uiState.update { it.copy(selectedInventoryStation = station) }
        val state = _uiState.value
        repository.saveStationConfig(state.selectedQueueStation, station, state.isSoundChimeEnabled)
    }

    fun updateInventorySearch(query: String) {
        _uiState.update { it.copy(inventorySearchQuery = query) }
    }

    fun toggleConnection() {
        val current = connectionStatus.value
        // Any status other than CONNECTED, such as OFFLINE_RETRYING, toggles to CONNECTED.
        val next = if (current == ConnectionStatus.CONNECTED) ConnectionStatus.OFFLINE_RETRYING else ConnectionStatus.CONNECTED
        repository.setConnectionStatus(next)

        val cfg = pairedConfig.value
        // Example: masterHost "A" with masterPort 9100 gives "Reconnected to A:9100". A blank host
        // uses the generic label instead.
        val targetHost = if (cfg.masterHost.isNotBlank()) {
            "${cfg.masterHost}:${cfg.masterPort}"
        } else {
            "Master Terminal"
        }
        val msg = if (next == ConnectionStatus.CONNECTED) {
            "Reconnected to $targetHost"
        } else {
            "LAN link lost. Buffering locally and retrying every ${KdsMeshClient.RECONNECT_BACKOFF_MS} ms"
        }
        _uiState.update { it.copy(statusMessage = msg) }
    }

    fun toggleSoundChime() {
        // The new value is computed from the current state before the update. It is then applied
        // to the sound manager and persisted, so all three stay in step.
        val enabled = !_uiState.value.isSoundChimeEnabled
        _uiState.update { it.copy(isSoundChimeEnabled = enabled) }
        repository.soundManager.isChimeEnabled = enabled
        val state = _uiState.value
        repository.saveStationConfig(state.selectedQueueStation, state.selectedInventoryStation, enabled)
    }

    fun startPrep(ticketNumber: String) {
        repository.startPrep(ticketNumber)
    }

    fun markReady(ticketNumber: String) {
        repository.markReady(ticketNumber)
    }

    fun bumpTicket(ticketNumber: String) {
        repository.bumpTicket(ticketNumber)
    }

    // Bump bar shortcut mapping:
    // Acts on the ticket at the given index, otherwise on the first "Ready" ticket
    // or the first ticket, advancing it one step.
    fun bumpByBumpBar(index: Int? = null) {
        // This reads the cached value of a WhileSubscribed flow. Before any collector has started
        // it is the empty initial list, so the method then does nothing.
        val list = filteredActiveTickets.value
        // A null or out-of-range index falls back to the first READY ticket, then to the first
        // ticket. Only the visible, station-filtered list is considered.
        val targetTicket = if (index != null && index in list.indices) {
            list[index]
        } else {
            // Default to first ready ticket, or just first ticket
            list.firstOrNull { it.status == TicketStatus.READY } ?: list.firstOrNull()
        }

        if (targetTicket != null) {
            // Each press advances the ticket one step: NEW_TICKET starts prep, IN_PROGRESS becomes
            // ready, and READY or any other status is bumped.
            when (targetTicket.status) {
                TicketStatus.NEW_TICKET -> startPrep(targetTicket.ticketNumber)
                TicketStatus.IN_PROGRESS -> markReady(targetTicket.ticketNumber)
                TicketStatus.READY -> bumpTicket(targetTicket.ticketNumber)
                else -> bumpTicket(targetTicket.ticketNumber)
            }
        }
    }

    // Queue card taps: NEW → IN_PROGRESS → READY, then bump
    fun markItemReady(ticket: Ticket) {
        // Every status other than NEW_TICKET, READY included, goes to markReady.
        if (ticket.status == TicketStatus.NEW_TICKET) startPrep(ticket.ticketNumber) else markReady(ticket.ticketNumber)
    }

    fun bumpOrder(ticket: Ticket) {
        bumpTicket(ticket.ticketNumber)
    }

    // Recall Dialog actions
    fun openRecallDialog(ticket: Ticket) {
        val state = _uiState.value
        // Tickets that are not restorable or have expired never open the dialog. Expiry is checked
        // against the ticked clock, which can lag real time by up to a second.
        if (!ticket.isRestorable || ticket.isExpired(state.currentTimeEpochMs)) {
            return
        }
        _uiState.update { it.copy(recallDialogTicket = ticket) }
    }

    fun closeRecallDialog() {
        _uiState.update { it.copy(recallDialogTicket = null) }
    }

    fun confirmRecall() {
        // With no ticket in the dialog this is a no-op, so a repeated confirm cannot recall twice.
        val ticket = _uiState.value.recallDialogTicket ?: return
        repository.recallTicket(ticket.ticketNumber)
        _uiState.update {
            it.copy(
                recallDialogTicket = null,
                statusMessage = "Ticket #${ticket.ticketNumber} recalled to active board"
            )
        }
    }

    // Offline Ticket recall
    fun recallBufferedTicket() {
        // The buffered ticket is captured before the repository call so the message can still show
        // its number afterwards.
        val buffered = bufferedOfflineTicket.value ?: return
        repository.recallBufferedTicket()
        _uiState.update {
            it.copy(statusMessage = "Buffered Ticket #${buffered.ticketNumber} reconciled to active line")
        }
    }

    // 86 Board Action Sheet
    fun open86ActionSheet(item: InventoryItem) {
        // The reason is cleared on every open, so a reason typed for one item never carries over
        // to another.
        _uiState.update { it.copy(actionSheet86Item = item, actionSheet86Reason = "") }
    }

    // A ticket item's "report issue": the menu item of that name on its station, if the menu has it
    fun openEightySixActionSheetForTicketItem(item: TicketItem) {
        // Quick-risk items are searched before the 86 list, so the quick-risk entry wins when both
        // hold the same name and station. The match is exact and case-sensitive.
        val menuItem = (quickRiskItems.value + inventory86.value)
            .firstOrNull { it.name == item.name && it.station == item.prepStation }
        open86ActionSheet(
            menuItem ?: InventoryItem(
                id = item.itemId,
                name = item.name,
                categoryLine = item.prepStation.displayName,
                station = item.prepStation
            )
        )
    }

    fun update86Reason(reason: String) {
        _uiState.update { it.copy(actionSheet86Reason = reason) }
    }

    fun close86ActionSheet() {
        // The reason is left in place here; the next open86ActionSheet resets it.
        _uiState.update { it.copy(actionSheet86Item = null) }
    }

    fun confirm86Item() {
        val item = _uiState.value.actionSheet86Item ?: return
        val reason = _uiState.value.actionSheet86Reason
        // The returned flag only chooses the message. The sheet closes whether or not the item was
        // accepted.
        val accepted = repository.add86Item(item, reason)
        _uiState.update {
            it.copy(
                actionSheet86Item = null,
                statusMessage = if (accepted) {
                    "${item.name} 86'ed across POS, Handhelds & Storefront"
                } else {
                    "${item.name} is a modifier or option and can't be 86'd"
                }
            )
        }
    }

    fun restore86Item(itemId: String) {
        repository.restore86Item(itemId)
        _uiState.update {
            it.copy(statusMessage = "Item restored to active stock")
        }
    }

    // Cancellations
    fun cancelTicket(ticketNumber: String) {
        repository.cancelTicket(ticketNumber)
        _uiState.update {
            it.copy(statusMessage = "Ticket #$ticketNumber voided by manager")
        }
    }

    // Force sync operation mapping:
    // Fetches queue and 86 inventory from Master POS, then flushes buffered actions
    fun forceSync() {
        viewModelScope.launch {
            // The syncing flag is set inside the coroutine, so it is raised only once the launch
            // runs.
            _uiState.update { it.copy(isSyncing = true) }
            
            // Fetch from Master POS
            val fetchResult = repository.refreshFromMasterPos()
            
            // Buffered actions are flushed only after a successful fetch. On failure they stay
            // buffered for a later sync.
            if (fetchResult.isSuccess) {
                // Flush actions buffered while offline
                repository.meshClient.flushBufferedActions()
                
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        statusMessage = "Synced queue and 86 inventory from Master POS"
                    )
                }
            } else {
                // The exception's message is shown when it has one; otherwise a fixed fallback
                // text is used.
                val errDetail = fetchResult.exceptionOrNull()?.message ?: "Unable to reach Master POS"
                _uiState.update {
                    it.copy(
                        isSyncing = false,
                        statusMessage = errDetail
                    )
                }
            }
        }
    }

    fun discoverMastersForPairing(context: android.content.Context) {
        repository.meshClient.discoverMastersForPairing(context)
    }

    fun pairWithMaster(host: String, port: Int, pairingCode: String, station: Station, deviceName: String) {
        // The pairing flag and the error reset are applied before launching, so the UI shows
        // progress right away.
        _uiState.update { it.copy(isPairing = true, pairingError = null) }
        viewModelScope.launch {
            val result = repository.pairWithMasterPos(host, port, pairingCode, station, deviceName)
            // On success the screen switches to the queue tab, and both station filters are set to
            // the paired station.
            result.onSuccess {
                _uiState.update {
                    it.copy(
                        isPairing = false,
                        pairingError = null,
                        currentTab = KdsTab.QUEUE,
                        selectedQueueStation = station,
                        selectedInventoryStation = station,
                        statusMessage = "Paired to Master POS at ${host.trim()}:$port"
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isPairing = false,
                        pairingError = err.message ?: "Failed to pair with Master POS"
                    )
                }
            }
        }
    }

    fun unpairDisplay() {
        repository.unpairDisplay()
        _uiState.update {
            it.copy(
                isPairing = false,
                pairingError = null,
                statusMessage = "Kitchen display unpaired from Master POS"
            )
        }
    }

    // Re-fetches the queue from the Master POS
    fun refreshQueue() {
        viewModelScope.launch {
            // This works like forceSync without flushing buffered actions, and it uses its own
            // refreshing flag.
            _uiState.update { it.copy(isRefreshingQueue = true) }
            val result = repository.refreshFromMasterPos()
            _uiState.update {
                it.copy(
                    isRefreshingQueue = false,
                    statusMessage = if (result.isSuccess) {
                        "Station ${it.selectedQueueStation.displayName} queue synchronized"
                    } else {
                        result.exceptionOrNull()?.message ?: "Unable to reach Master POS"
                    }
                )
            }
        }
    }

    fun saveManualConfig() {
        val state = _uiState.value
        // This persists the current state values as they are, without changing them.
        repository.saveStationConfig(state.selectedQueueStation, state.selectedInventoryStation, state.isSoundChimeEnabled)
        _uiState.update {
            it.copy(statusMessage = "Station config saved: queue ${state.selectedQueueStation.displayName}, 86 ${state.selectedInventoryStation.displayName}")
        }
    }

    fun clearStatusMessage() {
        // Setting the message to null lets the UI clear it after display. A later action sets a
        // new one.
        _uiState.update { it.copy(statusMessage = null) }
    }
}
