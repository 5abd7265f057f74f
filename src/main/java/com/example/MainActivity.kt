/*
 * Renders the whole kitchen display from one view model: the activity builds a database DAO and a
 * terminal config store, wraps them in a repository, and hands the resulting view model to KdsApp.
 * KdsApp collects the view model's state flows with lifecycle awareness and recomposes whenever
 * any of them emit. While the terminal is unpaired, only the pairing screen is composed and LAN
 * discovery runs. Once paired, a Scaffold shows a per-tab header, bottom navigation, a snackbar
 * host and the tab's content, with confirmation dialogs drawn on top whenever their state fields
 * are set. Every tap, hardware key and back press goes back to the view model as a method call,
 * and the screen changes only when the collected state changes.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.local.KdsDatabase
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.model.Station
import com.example.data.repository.KdsRepository
import com.example.ui.components.KdsBottomNav
import com.example.ui.components.KdsHeader
import com.example.ui.screens.EightySixConfirmationDialog
import com.example.ui.screens.Inventory86Screen
import com.example.ui.screens.KdsPairingScreen
import com.example.ui.screens.QueueScreen
import com.example.ui.screens.RecallConfirmationDialog
import com.example.ui.screens.RecallScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.KdsOnyx
import com.example.ui.viewmodel.KdsTab
import com.example.ui.viewmodel.KdsViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Both objects are built from the application context rather than the activity, so they do
        // not hold the activity; the remember block below captures them when it creates the
        // repository.
        val kdsDao = KdsDatabase.getInstance(applicationContext).kdsDao()
        val configStore = KdsTerminalConfigStore(applicationContext)

        setContent {
            // remember keeps a single view model across recompositions, but it is not stored in a
            // ViewModelStore, so when the activity is recreated (for example on a configuration
            // change) onCreate runs again and a new repository and view model are built.
            val viewModel = remember {
                // The remaining repository dependencies keep their defaults
                val repo = KdsRepository(
                    kdsDao = kdsDao,
                    configStore = configStore
                )
                KdsViewModel(repository = repo)
            }

            MyApplicationTheme {
                KdsApp(viewModel = viewModel)
            }
        }
    }
}

/**
 * The default argument fetches a view model from the nearest ViewModelStoreOwner only when no
 * instance is passed; MainActivity always passes its own remembered one.
 */
@Composable
fun KdsApp(
    viewModel: KdsViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    // Each delegated read subscribes this composable to that flow, and collection pauses while the
    // lifecycle is below STARTED, so state emitted in the background shows up when the screen
    // returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isPaired by viewModel.isPaired.collectAsStateWithLifecycle()
    val pairedConfig by viewModel.pairedConfig.collectAsStateWithLifecycle()
    val discoveredMasters by viewModel.discoveredMasters.collectAsStateWithLifecycle()
    val connectionStatus by viewModel.connectionStatus.collectAsStateWithLifecycle()
    val activeTickets by viewModel.activeTickets.collectAsStateWithLifecycle()
    val filteredActiveTickets by viewModel.filteredActiveTickets.collectAsStateWithLifecycle()
    val recallTickets by viewModel.recallTickets.collectAsStateWithLifecycle()
    val filtered86List by viewModel.filtered86List.collectAsStateWithLifecycle()
    val quickRiskItems by viewModel.quickRiskItems.collectAsStateWithLifecycle()
    val bufferedOfflineTicket by viewModel.bufferedOfflineTicket.collectAsStateWithLifecycle()
    val completedCount by viewModel.completedTodayCount.collectAsStateWithLifecycle()
    val auditLogs by viewModel.auditLogs.collectAsStateWithLifecycle()
    // Captured once here so that both the discovery effect and the rescan button pass the same
    // context to discoverMastersForPairing.
    val context = LocalContext.current

    // Start LAN discovery while not paired
    LaunchedEffect(isPaired) {
        // The effect is keyed on isPaired, so discovery starts on first composition when unpaired
        // and again whenever pairing flips back to false, for example after unpairDisplay in
        // settings; when isPaired becomes true the effect restarts and does nothing.
        if (!isPaired) {
            viewModel.discoverMastersForPairing(context)
        }
    }

    // If not paired, show the pairing screen
    if (!isPaired) {
        // Pairing progress and errors come back only through uiState.isPairing and
        // uiState.pairingError; the callback forwards all five values unchanged to pairWithMaster.
        KdsPairingScreen(
            discoveredMasters = discoveredMasters,
            isPairing = uiState.isPairing,
            pairingError = uiState.pairingError,
            onScanNetwork = { viewModel.discoverMastersForPairing(context) },
            onPairWithMaster = { host, port, code, station, deviceName ->
                viewModel.pairWithMaster(host, port, code, station, deviceName)
            }
        )
        // Everything below, including the snackbar state, back handler and both dialogs, is
        // skipped while unpaired, so no dialog can appear over the pairing screen and the
        // remembered snackbar state is created fresh after pairing.
        return
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message text: showSnackbar suspends until the snackbar is dismissed or times
    // out, so clearStatusMessage runs only after it has been shown; a different message restarts
    // the effect and cancels the current snackbar, while setting the same text again before it is
    // cleared does not restart it.
    LaunchedEffect(uiState.statusMessage) {
        uiState.statusMessage?.let { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short
            )
            viewModel.clearStatusMessage()
        }
    }

    // Back returns to the queue from any other tab; on the queue tab the handler is disabled, so
    // the back press falls through to the activity's default handling.
    BackHandler(enabled = uiState.currentTab != KdsTab.QUEUE) {
        viewModel.selectTab(KdsTab.QUEUE)
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(KdsOnyx)
            .focusable() // Allow catching hardware keys
            // Number keys bump the ticket at that position; Space/Enter bump without a position
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Only KeyDown events are handled, and keys map to zero-based positions: key 1
                    // or NumPad 1 passes 0, and key 5 passes 4. Returning true consumes the event,
                    // while keys 6 to 9 and all other keys return false and pass through.
                    when (keyEvent.key) {
                        Key.One, Key.NumPad1 -> {
                            viewModel.bumpByBumpBar(0)
                            true
                        }
                        Key.Two, Key.NumPad2 -> {
                            viewModel.bumpByBumpBar(1)
                            true
                        }
                        Key.Three, Key.NumPad3 -> {
                            viewModel.bumpByBumpBar(2)
                            true
                        }
                        Key.Four, Key.NumPad4 -> {
                            viewModel.bumpByBumpBar(3)
                            true
                        }
                        Key.Five, Key.NumPad5 -> {
                            viewModel.bumpByBumpBar(4)
                            true
                        }
                        // Null tells bumpByBumpBar that no position was chosen; how it picks a
                        // ticket in that case is up to the view model.
                        Key.Spacebar, Key.Enter, Key.NumPadEnter -> {
                            viewModel.bumpByBumpBar(null)
                            true
                        }
                        else -> false
                    }
                } else false
            },
        topBar = {
            when (uiState.currentTab) {
                // The queue, recall and 86 headers differ only in subtitle. All three count
                // unfiltered activeTickets and write the chosen station to selectedQueueStation,
                // even on the 86 tab, whose body filters by the separate selectedInventoryStation.
                KdsTab.QUEUE -> {
                    KdsHeader(
                        title = "Harbor Lane Kitchen",
                        subtitle = "Live Kds Queue",
                        activeCount = activeTickets.size,
                        connectionStatus = connectionStatus,
                        onSyncRequested = { viewModel.forceSync() },
                        showStationFilter = true,
                        currentStation = uiState.selectedQueueStation,
                        onStationSelected = { viewModel.selectQueueStation(it) }
                    )
                }
                KdsTab.RECALL -> {
                    KdsHeader(
                        title = "Harbor Lane Kitchen",
                        subtitle = "Recall History",
                        activeCount = activeTickets.size,
                        connectionStatus = connectionStatus,
                        onSyncRequested = { viewModel.forceSync() },
                        showStationFilter = true,
                        currentStation = uiState.selectedQueueStation,
                        onStationSelected = { viewModel.selectQueueStation(it) }
                    )
                }
                KdsTab.INVENTORY_86 -> {
                    KdsHeader(
                        title = "Harbor Lane Kitchen",
                        subtitle = "86 Inventory Control",
                        activeCount = activeTickets.size,
                        connectionStatus = connectionStatus,
                        onSyncRequested = { viewModel.forceSync() },
                        showStationFilter = true,
                        currentStation = uiState.selectedQueueStation,
                        onStationSelected = { viewModel.selectQueueStation(it) }
                    )
                }
                // Settings hides the station filter and adds a back button that does the same
                // thing as the system back handler above.
                KdsTab.SETTINGS -> {
                    KdsHeader(
                        title = "Station Routing Settings",
                        subtitle = "Diagnostics & Buffer",
                        activeCount = activeTickets.size,
                        connectionStatus = connectionStatus,
                        onSyncRequested = { viewModel.forceSync() },
                        showStationFilter = false,
                        showBackButton = true,
                        onBackClicked = { viewModel.selectTab(KdsTab.QUEUE) }
                    )
                }
            }
        },
        bottomBar = {
            KdsBottomNav(
                currentTab = uiState.currentTab,
                recallCount = recallTickets.size,
                onTabSelect = { tab ->
                    viewModel.selectTab(tab)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = KdsOnyx
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(KdsOnyx)
        ) {
            when (uiState.currentTab) {
                KdsTab.QUEUE -> {
                    // The queue body shows filteredActiveTickets while the header counts all
                    // active tickets, so the two can differ once a station is selected. The 86
                    // count is the size of the filtered 86 list, so it follows the inventory
                    // station and search settings.
                    QueueScreen(
                        activeTickets = filteredActiveTickets,
                        completedToday = completedCount,
                        activeEightySixesCount = filtered86List.size,
                        currentTimeEpochMs = uiState.currentTimeEpochMs,
                        onBumpClicked = { viewModel.bumpOrder(it) },
                        onMarkReadyClicked = { viewModel.markItemReady(it) },
                        onReportIssueClicked = { viewModel.openEightySixActionSheetForTicketItem(it) }
                    )
                }
                KdsTab.RECALL -> {
                    // Tapping a ticket only opens a dialog through openRecallDialog; the recall
                    // itself happens only when the dialog calls confirmRecall.
                    RecallScreen(
                        activeTickets = activeTickets,
                        recallTickets = recallTickets,
                        currentTimeEpochMs = uiState.currentTimeEpochMs,
                        onRecallTicketClicked = { viewModel.openRecallDialog(it) }
                    )
                }
                KdsTab.INVENTORY_86 -> {
                    // The station and search query live in uiState and are changed through the
                    // view model, which recomputes filtered86List. Restore acts directly, while
                    // marking an item opens the confirmation sheet.
                    Inventory86Screen(
                        filtered86List = filtered86List,
                        quickRiskItems = quickRiskItems,
                        selectedStation = uiState.selectedInventoryStation,
                        searchQuery = uiState.inventorySearchQuery,
                        onStationSelected = { viewModel.selectInventoryStation(it) },
                        onSearchQueryChanged = { viewModel.updateInventorySearch(it) },
                        onOpenActionSheet = { viewModel.open86ActionSheet(it) },
                        onResolveRestore = { viewModel.restore86Item(it) }
                    )
                }
                KdsTab.SETTINGS -> {
                    // onSelectMidScreenStation first sets the queue filter to GRILL and then
                    // switches to the queue tab, so the queue opens already filtered. The buffer,
                    // sync and pairing actions only call the view model and show results through
                    // the state passed in here.
                    SettingsScreen(
                        bufferedOfflineTicket = bufferedOfflineTicket,
                        isSyncing = uiState.isSyncing,
                        isRefreshingQueue = uiState.isRefreshingQueue,
                        connectionStatus = connectionStatus,
                        auditLogs = auditLogs,
                        isSoundChimeEnabled = uiState.isSoundChimeEnabled,
                        pairedConfig = pairedConfig,
                        onToggleSoundChime = { viewModel.toggleSoundChime() },
                        onForceSyncClicked = { viewModel.forceSync() },
                        onRefreshQueueRequested = { viewModel.refreshQueue() },
                        onClearBufferClicked = { viewModel.recallBufferedTicket() },
                        onResetPairing = { viewModel.unpairDisplay() },
                        onSelectMidScreenStation = {
                            viewModel.selectQueueStation(Station.GRILL)
                            viewModel.selectTab(KdsTab.QUEUE)
                        },
                        onSaveManualConfig = { viewModel.saveManualConfig() },
                        onClearStatusMessage = { viewModel.clearStatusMessage() }
                    )
                }
            }
        }
    }

    // Overlays / Dialogs
    uiState.recallDialogTicket?.let { ticket ->
        RecallConfirmationDialog(
            ticket = ticket,
            onConfirmRecall = { viewModel.confirmRecall() },
            onDismissDialog = { viewModel.closeRecallDialog() }
        )
    }

    // The 86 sheet is shown whenever actionSheet86Item is set, whether it was opened from a queue
    // ticket's report-issue action or from the inventory screen. It is composed independently of
    // the recall dialog above, so both can be on screen if both state fields are set.
    uiState.actionSheet86Item?.let { selectedItem ->
        EightySixConfirmationDialog(
            item = selectedItem,
            selectedReason = uiState.actionSheet86Reason,
            onReasonChanged = { viewModel.update86Reason(it) },
            onConfirm86 = { viewModel.confirm86Item() },
            onDismiss86 = { viewModel.close86ActionSheet() }
        )
    }
}
