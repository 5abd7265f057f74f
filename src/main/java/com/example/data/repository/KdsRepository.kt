/*
 * Holds the kitchen display's live state (active tickets, a recall buffer of bumped tickets, the
 * 86 ledger, quick-risk items, one offline-buffered ticket, a completed-today count and a
 * hash-chained audit log) as StateFlows, and mirrors each change into an optional DAO.
 * Construction picks one of three starts: with no config store it uses demo seed data and then
 * loads or seeds the database; with a paired store it configures the mesh client from saved
 * settings, loads persisted rows and connects; unpaired, it waits for pairWithMasterPos. Local
 * actions update the flows, persist the changed row and, for bump, recall and 86, emit over the
 * mesh with a fresh sequence number. Mesh events come back in through the callbacks given to
 * KdsMeshClient, and nearly every change ends in appendAuditLog.
 */
package com.example.data.repository

import com.example.audio.KdsSoundManager
import com.example.data.local.KdsDao
import com.example.data.local.KdsEntityMapper
import com.example.data.local.KdsTerminalConfig
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.local.StationConfigEntity
import com.example.data.model.AuditLogEntry
import com.example.data.model.InventoryItem
import com.example.data.model.KdsEventType
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.example.network.DiscoveredMasterPos
import com.example.network.KdsMeshClient
import com.example.network.KdsPairBootstrapPayload
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * A null kdsDao keeps everything in memory only. A null configStore selects demo mode, in which
 * each flow starts from the seed functions at the bottom of the class. configuredStation is the
 * mesh station until pairing or saved config replaces it.
 */
class KdsRepository(
    val soundManager: KdsSoundManager = KdsSoundManager(),
    private val kdsDao: KdsDao? = null,
    configuredStation: Station = Station.GRILL,
    val configStore: KdsTerminalConfigStore? = null
) {
    /**
     * SupervisorJob keeps a failure in one launched collector from cancelling the scope or the
     * other coroutines, and Dispatchers.IO runs the long-lived collectors off the caller's thread.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 1. Connection State Flow
    internal val _connectionStatus = MutableStateFlow(
        if (configStore != null) ConnectionStatus.OFFLINE_RETRYING else ConnectionStatus.CONNECTED
    )
    /**
     * Demo mode starts CONNECTED. Store-backed modes start OFFLINE_RETRYING until a mesh status is
     * forwarded. The mutable flow is internal rather than private, so other classes in the module
     * can write it.
     */
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Without a store, isPaired() is never called and the comparison with true yields false.
     */
    internal val _isPaired = MutableStateFlow(configStore?.isPaired() == true)
    val isPaired: StateFlow<Boolean> = _isPaired.asStateFlow()

    /**
     * Without a store, or before pairing, this holds a default KdsTerminalConfig. unpairDisplay
     * resets it to that same default.
     */
    private val _pairedConfig = MutableStateFlow(configStore?.load() ?: KdsTerminalConfig())
    val pairedConfig: StateFlow<KdsTerminalConfig> = _pairedConfig.asStateFlow()

    /**
     * Starts at 100, so the first nextSequence() returns 101, above every seed sequence (2 to 15),
     * and new changes always order after seeded ones.
     */
    private val _sequenceCounter = MutableStateFlow(100)

    // 2. Active Tickets Queue
    private val _activeTickets = MutableStateFlow(if (configStore != null) emptyList() else createInitialActiveTickets())
    /**
     * Most actions put changed tickets at the front (newest first). ingestIncomingCourseTicket is
     * the exception and appends at the end.
     */
    val activeTickets: StateFlow<List<Ticket>> = _activeTickets.asStateFlow()

    // 3. Recall Buffer Tickets (60m limited buffer)
    private val _recallTickets = MutableStateFlow(if (configStore != null) emptyList() else createInitialRecallTickets())
    /**
     * Bumped tickets are prepended here. The 60-minute limit is applied when recalling, through
     * isRestorable and isExpired, not by trimming this list.
     */
    val recallTickets: StateFlow<List<Ticket>> = _recallTickets.asStateFlow()

    // 4. Synced 86 Ledger
    private val _inventory86 = MutableStateFlow(if (configStore != null) emptyList() else createInitial86Items())
    /**
     * The ledger is newest first. applyLiveBootstrap replaces it wholesale from the menu catalog
     * when pairing or refreshing.
     */
    val inventory86: StateFlow<List<InventoryItem>> = _inventory86.asStateFlow()

    // 5. Line Quick-Risk Items
    private val _quickRiskItems = MutableStateFlow(if (configStore != null) emptyList() else createQuickRiskParItems())
    /**
     * Holds items that are not 86'ed. add86Item and inbound 86 updates remove an item from here,
     * and restore86Item appends it back.
     */
    val quickRiskItems: StateFlow<List<InventoryItem>> = _quickRiskItems.asStateFlow()

    // 6. Buffered Offline Ticket (Simulation of Null-Safe Buffering)
    // Represents a ticket received while Master terminal was technically unreachable
    private val _bufferedOfflineTicket = MutableStateFlow<Ticket?>(
        if (configStore != null) null else createInitialBufferedTicket()
    )
    /**
     * Only one slot exists. When loading from the database, the first row flagged
     * isBufferedOffline fills it and any further flagged rows are ignored.
     */
    val bufferedOfflineTicket: StateFlow<Ticket?> = _bufferedOfflineTicket.asStateFlow()

    // 7. Completed Today Count
    private val _completedTodayCount = MutableStateFlow(if (configStore != null) 0 else 47)
    /**
     * bumpTicket increments this count, and it is written into the station config row whenever
     * that row is rewritten.
     */
    val completedTodayCount: StateFlow<Int> = _completedTodayCount.asStateFlow()

    // 8. Append-Only SHA-256 Hashed Audit Log
    private val _auditLogs = MutableStateFlow<List<AuditLogEntry>>(if (configStore != null) emptyList() else createInitialAuditLogs())
    /**
     * The list is newest first and capped at 50 by appendAuditLog. The payloadHash of its first
     * element is the link the next entry hashes over.
     */
    val auditLogs: StateFlow<List<AuditLogEntry>> = _auditLogs.asStateFlow()

    // 9. LAN Mesh
    val meshClient = KdsMeshClient(
        configuredStation = configuredStation,
        onInboundTicketReceived = { ticket -> ingestInboundTicket(ticket) },
        onInbound86Updated = { itemId, is86ed, reason -> handleInbound86Update(itemId, is86ed, reason) },
        onPeerTicketBumped = { ticketNumber -> handlePeerTicketBumped(ticketNumber) },
        onPeerTicketRecalled = { ticketNumber -> handlePeerTicketRecalled(ticketNumber) },
        onPeerOrderCancelled = { ref -> handlePeerOrderCancelled(ref) }
    )

    /**
     * The callbacks above send mesh events into ingestInboundTicket and the handle methods below.
     * This flow is the mesh client's own discovery list, passed through unchanged.
     */
    val discoveredMasters: StateFlow<List<DiscoveredMasterPos>> = meshClient.discoveredMasters

    /**
     * At this point every property, including meshClient, is already built. Only the branch chosen
     * here decides whether seed data, persisted rows or nothing fills the flows.
     */
    init {
        if (configStore == null) {
            // Demo mode: the flows already hold seed data, which this either replaces from
            // database rows or writes into an empty database.
            initializeFromLocalDatabase()
        } else if (configStore.isPaired()) {
            // The saved config is reread, so the runtime settings reflect the store at
            // construction time.
            val cfg = configStore.load()
            // The saved station name is uppercased before matching, so "grill" becomes GRILL. A
            // blank or unknown name makes valueOf throw IllegalArgumentException, and the
            // constructor's station is used instead.
            val station = try {
                Station.valueOf(cfg.assignedStation.uppercase())
            } catch (e: Exception) {
                configuredStation
            }
            // These repeat what the property initializers already set from the same store, keeping
            // the init path self-contained.
            _pairedConfig.value = cfg
            _isPaired.value = true
            // Host, port, identity and secret must be set before connect() below, which uses them.
            meshClient.configureRuntime(
                host = cfg.masterHost,
                port = cfg.masterPort,
                tenantId = cfg.tenantId,
                locationId = cfg.locationId,
                terminalId = cfg.terminalId,
                lanSharedSecret = cfg.lanSharedSecret,
                station = station
            )
            // This runs after configureRuntime, so a queue station saved in the station config row
            // overrides the assigned station passed just above.
            loadPersistedRuntimeDatabase()
            // The collector keeps running for the life of repoScope and feeds mesh status changes
            // into this repository.
            repoScope.launch {
                meshClient.connectionStatus.collect(ConnectionStatusCollector(this@KdsRepository))
            }
            // Connecting comes last, after the persisted board and the status collector are in
            // place.
            meshClient.connect()
        } else {
            // Statuses are taken only once paired, so the unpaired display stays OFFLINE_RETRYING.
            repoScope.launch {
                // Unlike the paired branch, no connect() is issued here. pairWithMasterPos
                // connects once pairing succeeds.
                meshClient.connectionStatus.collect(PairedConnectionStatusCollector(this@KdsRepository))
            }
        }
    }

    /**
     * Used only on the paired start. Ticket rows are split by stored status text: rows that are
     * not buffered and are neither BUMPED nor CANCELLED go to the board, BUMPED rows go to the
     * recall buffer, and the first buffered row fills the offline slot. Unlike
     * initializeFromLocalDatabase, it never seeds and always overwrites the flows, even with empty
     * lists.
     */
    private fun loadPersistedRuntimeDatabase() {
        // Without a DAO the flows keep their empty store-mode defaults.
        val dao = kdsDao ?: return
        // Status is compared as stored text, so a row leaves the active board only when its status
        // reads exactly BUMPED or CANCELLED.
        val dbTickets = dao.getAllTickets()
        _activeTickets.value = dbTickets
            .filter { !it.isBufferedOffline && it.status != "BUMPED" && it.status != "CANCELLED" }
            .map { KdsEntityMapper.toDomain(it) }
        _recallTickets.value = dbTickets
            .filter { !it.isBufferedOffline && it.status == "BUMPED" }
            .map { KdsEntityMapper.toDomain(it) }
        _bufferedOfflineTicket.value = dbTickets.find { it.isBufferedOffline }?.let { KdsEntityMapper.toDomain(it) }
        _inventory86.value = dao.getAll86Items().map { KdsEntityMapper.toDomain(it) }
        // The whole stored log replaces the list here, without the 50-entry cap that
        // appendAuditLog applies on later appends.
        _auditLogs.value = dao.getAllAuditLogs().map { KdsEntityMapper.toDomain(it) }
        // With no saved station config row, the completed count, chime setting and mesh station
        // are left as they were.
        dao.getStationConfig()?.let { config ->
            _completedTodayCount.value = config.completedTodayCount
            soundManager.isChimeEnabled = config.isSoundChimeEnabled
            // The mesh takes the saved queue station again, as saveStationConfig set it.
            runCatching { Station.valueOf(config.selectedQueueStation) }.getOrNull()?.let(meshClient::updateConfiguredStation)
        }
    }

    /**
     * On failure nothing is changed and the failed Result is returned as is. On success the steps
     * run in order: persist and publish the config, stop discovery, configure the mesh runtime,
     * replace the board from the bootstrap, save the station choice, then connect.
     */
    suspend fun pairWithMasterPos(
        host: String,
        port: Int,
        pairingCode: String,
        station: Station,
        deviceName: String
    ): Result<KdsPairBootstrapPayload> {
        val result = meshClient.pairWithMaster(host, port, pairingCode, station, deviceName)
        if (result.isSuccess) {
            // getOrThrow cannot throw here, because isSuccess was just checked.
            val payload = result.getOrThrow()
            val config = KdsTerminalConfig(
                isPaired = true,
                masterHost = payload.masterHost,
                masterPort = payload.masterPort,
                tenantId = payload.tenantId,
                locationId = payload.locationId,
                venueName = payload.venueName,
                locationName = payload.locationName,
                terminalId = payload.terminalId,
                terminalName = deviceName.trim().ifBlank { "Kitchen Display" },
                lanSharedSecret = payload.lanSharedSecret,
                assignedStation = station.name,
                pairedAtEpochMs = System.currentTimeMillis()
            )
            // With no store, pairing lasts only in memory and is lost on the next construction.
            configStore?.save(config)
            _pairedConfig.value = config
            _isPaired.value = true
            // Discovery is stopped because the master's host and port are now known from the
            // payload.
            meshClient.stopLanDiscovery()
            meshClient.configureRuntime(
                host = config.masterHost,
                port = config.masterPort,
                tenantId = config.tenantId,
                locationId = config.locationId,
                terminalId = config.terminalId,
                lanSharedSecret = config.lanSharedSecret,
                station = station
            )
            // The bootstrap snapshot fills the board before connect(), so live mesh events arrive
            // on top of it.
            applyLiveBootstrap(payload)
            // The paired station serves as both queue and inventory station. saveStationConfig
            // also pushes it to the mesh again and stores the current completed count.
            saveStationConfig(station, station, soundManager.isChimeEnabled)
            meshClient.connect()
        }
        return result
    }

    /**
     * Fetches a fresh snapshot over the already configured mesh. A failure leaves every flow
     * untouched.
     */
    suspend fun refreshFromMasterPos(): Result<KdsPairBootstrapPayload> {
        val result = meshClient.fetchBootstrap()
        if (result.isSuccess) {
            applyLiveBootstrap(result.getOrThrow())
        }
        return result
    }

    /**
     * Keeps only master tickets that are still open and turns every menu item into an
     * InventoryItem. An item counts as 86'ed if either its own flag is set or its id appears in
     * eightySixedItemIds. The catalog then splits into the 86 ledger and quick-risk. The recall
     * buffer, the offline slot and the completed count are left alone.
     */
    private fun applyLiveBootstrap(payload: KdsPairBootstrapPayload) {
        val liveTickets = payload.activeTickets.filter {
            it.status != TicketStatus.BUMPED && it.status != TicketStatus.CANCELLED
        }
        // The sku is the last six characters of the id, uppercased; "menu-burger42" gives
        // "RGER42", and an id shorter than six keeps its whole length.
        val menuCatalog = payload.menuItems.map { item ->
            InventoryItem(
                id = item.itemId,
                name = item.name,
                categoryLine = "${item.category} • ${item.prepStation.displayName}",
                station = item.prepStation,
                sku = item.itemId.takeLast(6).uppercase(),
                is86ed = item.is86ed || payload.eightySixedItemIds.contains(item.itemId),
                eightySixedAgo = if (item.is86ed || payload.eightySixedItemIds.contains(item.itemId)) "Synced" else "",
                eightySixedBy = if (item.is86ed || payload.eightySixedItemIds.contains(item.itemId)) "Master POS" else "",
                reason = if (item.is86ed || payload.eightySixedItemIds.contains(item.itemId)) "Out of stock" else ""
            )
        }
        val eightySixed = menuCatalog.filter { it.is86ed }
        val quickRisk = menuCatalog.filter { !it.is86ed }

        // The board is replaced, not merged, so locally created tickets missing from the snapshot
        // disappear from view.
        _activeTickets.value = liveTickets
        _inventory86.value = eightySixed
        _quickRiskItems.value = quickRisk

        // The 86 table is cleared before inserting, so the stored ledger matches the snapshot
        // exactly. Quick-risk items are not persisted.
        kdsDao?.let { dao ->
            dao.upsertTickets(liveTickets.map { KdsEntityMapper.toEntity(it, isBufferedOffline = false) })
            dao.clearAll86Items()
            dao.upsert86Items(eightySixed.map { KdsEntityMapper.toEntity(it) })
        }

        // The sync is logged under the terminal id the master assigned, along with the counts that
        // were applied.
        appendAuditLog(
            eventType = KdsEventType.SYS_DISCOVERY,
            actor = payload.terminalId,
            detail = "Synced ${liveTickets.size} tickets and ${menuCatalog.size} menu items from Master POS ${payload.masterHost}:${payload.masterPort}"
        )
    }

    /**
     * Returns the display to its unpaired state. It disconnects and stops discovery, clears the
     * stored config, resets every flow to its store-mode default and wipes the ticket, 86, audit
     * and station config tables. The chime setting on soundManager and the mesh client's station
     * are not reset here.
     */
    fun unpairDisplay() {
        meshClient.disconnect()
        meshClient.stopLanDiscovery()
        configStore?.clear()
        _isPaired.value = false
        _pairedConfig.value = KdsTerminalConfig()
        // Set directly, without setConnectionStatus, so no heartbeat entry is written into the log
        // that is cleared just below.
        _connectionStatus.value = ConnectionStatus.OFFLINE_RETRYING
        _activeTickets.value = emptyList()
        _recallTickets.value = emptyList()
        _inventory86.value = emptyList()
        _quickRiskItems.value = emptyList()
        _bufferedOfflineTicket.value = null
        _completedTodayCount.value = 0
        _auditLogs.value = emptyList()
        kdsDao?.let { dao ->
            dao.clearAllTickets()
            dao.clearAll86Items()
            dao.clearAllAuditLogs()
            dao.clearStationConfig()
        }
    }

    /**
     * Runs only in demo mode. Whether any ticket rows exist decides everything: if they do, the
     * database wins for tickets, 86 items, the completed count and the chime setting; if not, the
     * seed data is written to the database. A database holding 86 rows but no tickets therefore
     * gets the seed 86 items upserted on top.
     */
    private fun initializeFromLocalDatabase() {
        // Without a DAO the seed data stays in memory only.
        val localDb = kdsDao ?: return

        val allTickets = localDb.getAllTickets()
        if (allTickets.isNotEmpty()) {
            val activeResult = allTickets
                .filter { !it.isBufferedOffline && it.status != "BUMPED" && it.status != "CANCELLED" }
                .map { KdsEntityMapper.toDomain(it) }
            val recallResult = allTickets
                .filter { !it.isBufferedOffline && it.status == "BUMPED" }
                .map { KdsEntityMapper.toDomain(it) }
            val bufferedResult = allTickets
                .find { it.isBufferedOffline }
                ?.let { KdsEntityMapper.toDomain(it) }

            _activeTickets.value = activeResult
            _recallTickets.value = recallResult
            _bufferedOfflineTicket.value = bufferedResult

            // Unlike the audit log just below, the 86 ledger is replaced even when its table is
            // empty.
            _inventory86.value = localDb.getAll86Items().map { KdsEntityMapper.toDomain(it) }

            val storedLogs = localDb.getAllAuditLogs().map { KdsEntityMapper.toDomain(it) }
            // An empty log table keeps the seeded entries in memory instead of showing an empty
            // log.
            if (storedLogs.isNotEmpty()) {
                _auditLogs.value = storedLogs
            }

            // Unlike the paired load, this does not reapply the saved queue station to the mesh
            // client.
            localDb.getStationConfig()?.let { config ->
                _completedTodayCount.value = config.completedTodayCount
                soundManager.isChimeEnabled = config.isSoundChimeEnabled
            }
            // Returning here skips the seeding below, so rows in the database are never
            // overwritten by seed data.
            return
        }

        // Empty database: seed it with the in-memory defaults
        localDb.upsertTickets(_activeTickets.value.map { KdsEntityMapper.toEntity(it, isBufferedOffline = false) })
        // Recall tickets are stored with isBufferedOffline false, and their BUMPED status is what
        // sorts them back into the recall buffer on the next load.
        localDb.upsertTickets(_recallTickets.value.map { KdsEntityMapper.toEntity(it, isBufferedOffline = false) })
        // This is the only place a row is written with isBufferedOffline true, which is how the
        // offline slot survives a restart.
        _bufferedOfflineTicket.value?.let {
            localDb.upsertTicket(KdsEntityMapper.toEntity(it, isBufferedOffline = true))
        }
        localDb.upsert86Items(_inventory86.value.map { KdsEntityMapper.toEntity(it) })
        localDb.insertAuditLogs(_auditLogs.value.map { KdsEntityMapper.toEntity(it) })
        // Only the count is given, so the station and chime fields take StationConfigEntity's
        // defaults.
        localDb.upsertStationConfig(
            StationConfigEntity(
                completedTodayCount = _completedTodayCount.value
            )
        )
    }

    /**
     * Returns null both when there is no DAO and when no row has been saved.
     */
    fun loadStationConfig(): StationConfigEntity? {
        return kdsDao?.getStationConfig()
    }

    /**
     * The mesh station changes even without a DAO. The whole row is rewritten, carrying the
     * current completed count so that count is not reset.
     */
    fun saveStationConfig(queueStation: Station, inventoryStation: Station, isSoundChimeEnabled: Boolean) {
        meshClient.updateConfiguredStation(queueStation)
        kdsDao?.upsertStationConfig(
            StationConfigEntity(
                selectedQueueStation = queueStation.name,
                selectedInventoryStation = inventoryStation.name,
                isSoundChimeEnabled = isSoundChimeEnabled,
                completedTodayCount = _completedTodayCount.value
            )
        )
    }

    // --- HELPER: NEXT MONOTONIC SEQUENCE # ---
    private fun nextSequence(): Int {
        // updateAndGet applies the increment atomically and returns the new value: 100 becomes 101
        // on the first call.
        return _sequenceCounter.updateAndGet { it + 1 }
    }

    // --- HELPER: APPEND-ONLY HASHED AUDIT LOGGING ---
    // Synchronized, so appends from a mesh thread and the UI chain one after the other.
    @Synchronized
    private fun appendAuditLog(eventType: KdsEventType, actor: String, detail: String) {
        // The chain links to the first list entry, which is the newest one appended here. An empty
        // log starts the chain from a fixed string.
        val previousHash = _auditLogs.value.firstOrNull()?.payloadHash ?: "0000000000000000"
        // The actor, detail and current time are all hashed together with the previous hash, so
        // entries with identical text still get different hashes.
        val payloadString = "$previousHash|${eventType.name}|$actor|$detail|${System.currentTimeMillis()}"
        val payloadHash = sha256Short(payloadString)

        val newEntry = AuditLogEntry(
            eventId = UUID.randomUUID().toString(),
            eventType = eventType,
            timestampEpochMs = System.currentTimeMillis(),
            actor = actor,
            detail = detail,
            payloadHash = payloadHash
        )

        // Prepending one entry and keeping the first 49 old ones caps the list at 50. With 50
        // entries present, the oldest is dropped.
        _auditLogs.update { current ->
            listOf(newEntry) + current.take(49) // keep latest 50 entries
        }
        kdsDao?.insertAuditLog(KdsEntityMapper.toEntity(newEntry))
    }

    /**
     * Takes the first 8 bytes of the SHA-256 digest and formats each as two lowercase hex digits,
     * giving 16 characters. Java platforms must provide SHA-256; the catch falls back to the
     * string's hashCode in hex, which is at most 8 characters.
     */
    private fun sha256Short(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
            hashBytes.take(8).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Integer.toHexString(input.hashCode())
        }
    }

    // --- ACTION: SET CONNECTION STATUS ---
    fun setConnectionStatus(status: ConnectionStatus) {
        // The status is published first, then logged. Any status other than CONNECTED is logged
        // with the dropped-link text.
        _connectionStatus.value = status
        appendAuditLog(
            eventType = KdsEventType.HEARTBEAT,
            actor = "KDS-NODE-01",
            detail = if (status == ConnectionStatus.CONNECTED) "LAN WebSocket connected to Master Terminal" else "LAN link dropped — buffering locally"
        )
    }

    // --- ACTION: INBOUND REAL LAN TICKET FROM MESH ---
    fun ingestInboundTicket(ticket: Ticket) {
        // Any ticket with the same number is removed first, so a resend replaces the old copy and
        // moves it to the front instead of duplicating it.
        _activeTickets.update { current ->
            listOf(ticket) + current.filter { it.ticketNumber != ticket.ticketNumber }
        }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(ticket, isBufferedOffline = false))
        // The chime also plays when a resent ticket replaces an existing one.
        soundManager.playNewTicketChime()

        val eventDetail = "Inbound Ticket #${ticket.ticketNumber} (${ticket.tableLabel}) routed to ${ticket.prepStation.displayName}"
        // The ticket's server employee id is recorded as the actor for this entry.
        appendAuditLog(KdsEventType.TICKET_RECEIVED, ticket.serverEmployeeId, eventDetail)
    }

    // --- ACTION: INBOUND 86 STATUS UPDATE FROM MESH ---
    fun handleInbound86Update(itemId: String, is86ed: Boolean, reason: String?) {
        // The 86 entry is built from the existing ledger entry, then the quick-risk entry, and
        // only then from a new item made from the id. For example, "short_rib-special" becomes the
        // name "Short rib special" with sku "SKU-CIAL" on GRILL. A null or blank reason gets the
        // default peer text.
        if (is86ed) {
            val existing86 = _inventory86.value.find { it.id == itemId }
            val existingRisk = _quickRiskItems.value.find { it.id == itemId }
            val baseItem = existing86 ?: existingRisk ?: InventoryItem(
                id = itemId,
                name = itemId.replace("-", " ").replace("_", " ").replaceFirstChar { it.uppercase() },
                categoryLine = "LINE SYNC",
                station = Station.GRILL,
                sku = "SKU-${itemId.takeLast(4).uppercase()}"
            )

            val updatedItem = baseItem.copy(
                is86ed = true,
                eightySixedAgo = "Just now",
                reason = reason?.takeIf { it.isNotBlank() } ?: "Out of stock on peer terminal",
                eightySixedBy = "LAN Broadcast"
            )
            // Any earlier entry with the same id is replaced and the new one moves to the front; the
            // item leaves quick-risk, as a local 86 does.
            _quickRiskItems.update { it.filter { x -> x.id != itemId } }
            _inventory86.update { (listOf(updatedItem) + it.filter { x -> x.id != itemId }) }
            kdsDao?.upsert86Item(KdsEntityMapper.toEntity(updatedItem))
        } else {
            // Un-86ing removes the item from the ledger and the database but does not add it back
            // to quick-risk, unlike restore86Item. No audit entry is written for either branch.
            _inventory86.update { it.filter { x -> x.id != itemId } }
            kdsDao?.delete86Item(itemId)
        }
    }

    // --- ACTION: PEER BUMP ---
    fun handlePeerTicketBumped(ticketNumber: String) {
        // An unknown ticket number is ignored. Unlike bumpTicket, it takes no sequence number,
        // leaves the completed count unchanged and emits nothing back to the mesh.
        val target = _activeTickets.value.find { it.ticketNumber == ticketNumber } ?: return
        val now = System.currentTimeMillis()
        // The recall window is now plus 3,600,000 ms (60 minutes), the same length a local bump
        // gets.
        val bumpedTicket = target.copy(
            status = TicketStatus.BUMPED,
            bumpedAtEpochMs = now,
            recallExpiresAtEpochMs = now + 60 * 60 * 1000L,
            bumpedAgoText = "Bumped on peer KDS",
            isRestorable = true,
            expiryNotice = null
        )
        _activeTickets.update { it.filter { x -> x.ticketNumber != ticketNumber } }
        _recallTickets.update { listOf(bumpedTicket) + it }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(bumpedTicket, isBufferedOffline = false))
    }

    // --- ACTION: PEER RECALL ---
    fun handlePeerTicketRecalled(ticketNumber: String) {
        // Unlike recallTicket, this restores without checking isRestorable or expiry, and it keeps
        // the ticket's previous sequence.
        val target = _recallTickets.value.find { it.ticketNumber == ticketNumber } ?: return
        val restored = target.copy(
            status = TicketStatus.NEW_TICKET,
            isRecalled = true,
            bumpedAgoText = null,
            recallExpiresAtEpochMs = null,
            bumpedAtEpochMs = null
        )
        _recallTickets.update { it.filter { x -> x.ticketNumber != ticketNumber } }
        _activeTickets.update { listOf(restored) + it }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(restored, isBufferedOffline = false))
        soundManager.playNewTicketChime()
        appendAuditLog(KdsEventType.TICKET_RECALLED, "LAN-PEER", "Ticket #$ticketNumber recalled to NEW_TICKET (isRecalled=true)")
    }

    // --- ACTION: PEER CANCEL ---
    fun handlePeerOrderCancelled(orderOrTicketRef: String) {
        // A ticket matches on either its number or its client order uuid. A match stays on the
        // board marked CANCELLED with every item struck through, whereas cancelTicket removes it
        // from the board.
        var cancelled: Ticket? = null
        _activeTickets.update { list ->
            list.map { ticket ->
                if (ticket.ticketNumber == orderOrTicketRef || ticket.clientOrderUuid == orderOrTicketRef) {
                    val updated = ticket.copy(
                        status = TicketStatus.CANCELLED,
                        sequence = nextSequence(),
                        items = ticket.items.map { item -> item.copy(isStrikethrough = true) }
                    )
                    cancelled = updated
                    updated
                } else ticket
            }
        }
        // With no match, nothing is persisted or logged.
        cancelled?.let { ticket ->
            kdsDao?.upsertTicket(KdsEntityMapper.toEntity(ticket, isBufferedOffline = false))
            appendAuditLog(KdsEventType.ORDER_CANCELLED, "LAN-PEER", "Order #${ticket.ticketNumber} cancelled (${ticket.tableLabel})")
        }
    }

    // --- ACTION: STATUS STARTED PREPARING ---
    fun startPrep(ticketNumber: String) {
        // The ticket keeps its place on the board and gets status IN_PROGRESS with a new sequence.
        // The captured copy is what gets persisted.
        var updated: Ticket? = null
        _activeTickets.update { current ->
            current.map { t ->
                if (t.ticketNumber == ticketNumber) {
                    val preparing = t.copy(
                        status = TicketStatus.IN_PROGRESS,
                        sequence = nextSequence()
                    )
                    updated = preparing
                    preparing
                } else {
                    t
                }
            }
        }
        updated?.let { kdsDao?.upsertTicket(KdsEntityMapper.toEntity(it, isBufferedOffline = false)) }
        appendAuditLog(KdsEventType.ORDER_STATUS_UPDATE, "LINE-COOK", "Ticket #$ticketNumber -> IN_PROGRESS")
    }

    // --- ACTION: MARK READY ---
    fun markReady(ticketNumber: String) {
        // This mirrors startPrep, but sets READY and logs under the expo actor.
        var updated: Ticket? = null
        _activeTickets.update { current ->
            current.map { t ->
                if (t.ticketNumber == ticketNumber) {
                    val readyTicket = t.copy(
                        status = TicketStatus.READY,
                        sequence = nextSequence()
                    )
                    updated = readyTicket
                    readyTicket
                } else {
                    t
                }
            }
        }
        updated?.let { kdsDao?.upsertTicket(KdsEntityMapper.toEntity(it, isBufferedOffline = false)) }
        appendAuditLog(KdsEventType.ORDER_STATUS_UPDATE, "EXPO-PASS", "Ticket #$ticketNumber -> READY")
    }

    // --- ACTION: BUMP TICKET (Moves to Recall Buffer + optional 60-min restore) ---
    fun bumpTicket(ticketNumber: String) {
        // An unknown number returns before any sequence is used. The same sequence stamps the
        // recall entry and the mesh bump message, so peers can order it against other changes.
        val target = _activeTickets.value.find { it.ticketNumber == ticketNumber } ?: return
        val now = System.currentTimeMillis()
        val nextSeq = nextSequence()

        val bumpedTicket = target.copy(
            status = TicketStatus.BUMPED,
            bumpedAtEpochMs = now,
            recallExpiresAtEpochMs = now + (60 * 60 * 1000L), // 60 minutes restorable window
            sequence = nextSeq,
            bumpedAgoText = "Bumped just now (Expo Pass)",
            isRestorable = true,
            expiryNotice = null
        )

        // The ticket leaves the board and is prepended to the recall buffer, where recallTicket
        // can restore it until recallExpiresAtEpochMs.
        _activeTickets.update { current ->
            current.filter { it.ticketNumber != ticketNumber }
        }
        _recallTickets.update { current ->
            listOf(bumpedTicket) + current
        }
        _completedTodayCount.update { it + 1 }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(bumpedTicket, isBufferedOffline = false))
        // The new count is written only into an existing station config row. Without a row the
        // increment lives in memory until saveStationConfig writes one.
        kdsDao?.let { localDb ->
            val existingConfig = localDb.getStationConfig()
            if (existingConfig != null) {
                localDb.upsertStationConfig(
                    existingConfig.copy(
                        completedTodayCount = _completedTodayCount.value
                    )
                )
            }
        }

        // The mesh is told after the local state and the database are updated.
        meshClient.emitTicketBumped(ticketNumber, nextSeq)
        soundManager.playBumpFeedback()
        appendAuditLog(KdsEventType.TICKET_BUMPED, "EXPO-PASS", "Ticket #$ticketNumber (${target.tableLabel}) bumped to 60m recall buffer")
    }

    // --- ACTION: RECALL/UNDO BUMP (Restores to Active Board) ---
    fun recallTicket(ticketNumber: String) {
        // Restores only a ticket that is found, restorable and not yet expired at now (per
        // Ticket.isExpired); otherwise it does nothing, silently. For example, a ticket bumped at
        // T expires at T+60 min, so a recall at T+59 min succeeds.
        val now = System.currentTimeMillis()
        val target = _recallTickets.value.find { it.ticketNumber == ticketNumber }

        if (target != null && target.isRestorable && !target.isExpired(now)) {
            val nextSeq = nextSequence()
            // Clearing the bump fields and setting isRecalled lets the board mark the ticket as
            // returned. The new sequence orders it after the bump.
            val restored = target.copy(
                status = TicketStatus.NEW_TICKET,
                sequence = nextSeq,
                isRecalled = true,
                bumpedAgoText = null,
                recallExpiresAtEpochMs = null,
                bumpedAtEpochMs = null
            )

            _recallTickets.update { current ->
                current.filter { it.ticketNumber != ticketNumber }
            }
            _activeTickets.update { listOf(restored) + it }
            kdsDao?.upsertTicket(KdsEntityMapper.toEntity(restored, isBufferedOffline = false))

            meshClient.emitTicketRecalled(ticketNumber, nextSeq)
            soundManager.playNewTicketChime()
            appendAuditLog(KdsEventType.TICKET_RECALLED, "EXPO-PASS", "Ticket #$ticketNumber recalled to active board as NEW_TICKET")
        }
    }

    // --- ACTION: RECALL BUFFERED OFFLINE TICKET (Offline Buffer Reconcile) ---
    fun recallBufferedTicket() {
        // Returns if the slot is empty. Otherwise it clears the slot and puts the ticket at the
        // front of the board as NEW_TICKET.
        val target = _bufferedOfflineTicket.value ?: return
        val nextSeq = nextSequence()
        // createdAtEpochMs is reset to now, so the ticket's age counts from reconciliation, not
        // from when it was buffered.
        val restored = target.copy(
            status = TicketStatus.NEW_TICKET,
            sequence = nextSeq,
            createdAtEpochMs = System.currentTimeMillis()
        )

        _bufferedOfflineTicket.value = null
        _activeTickets.update { listOf(restored) + it }
        // The row is written with isBufferedOffline false, so a reload sorts it onto the board
        // instead of back into the offline slot.
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(restored, isBufferedOffline = false))
        soundManager.playNewTicketChime()
        appendAuditLog(KdsEventType.TICKET_RECEIVED, "OFFLINE-BUFFER", "Buffered Ticket #${restored.ticketNumber} reconciled to active queue")
    }

    // --- ACTION: ANNOUNCE 86 ITEM INSTANTLY FROM KDS BOARD ---
    fun add86Item(item: InventoryItem, reason: String): Boolean {
        // Ids starting with "opt-" or "mod-", or a category line equal to MODIFIER in any case,
        // are refused: the method returns false and changes nothing.
        if (item.id.startsWith("opt-") || item.id.startsWith("mod-") || item.categoryLine.equals("MODIFIER", ignoreCase = true)) {
            // Reject 86'ing modifiers or options; only regular menu items/ingredients allowed
            return false
        }

        // The sequence is taken only after validation, so rejected items do not use up a number.
        val nextSeq = nextSequence()
        // A blank reason becomes the default depletion text. The ago, by and channel texts are
        // fixed strings.
        val item86ed = item.copy(
            is86ed = true,
            eightySixedAgo = "86'ed just now",
            eightySixedBy = "Chef Marco (Pass)",
            reason = reason.ifBlank { "Depleted on line during service" },
            syncedChannels = "Synced across POS 1, POS 2, POS Expo, Handheld 04, Storefront"
        )

        // Remove from Quick Risk if present
        _quickRiskItems.update { current -> current.filter { it.id != item.id } }
        // Add to 86 Inventory Ledger
        _inventory86.update { listOf(item86ed) + it }
        // The item is persisted before the mesh broadcast, so it survives even if the emit fails.
        kdsDao?.upsert86Item(KdsEntityMapper.toEntity(item86ed))

        // Broadcast KDS 86 mutation over active LAN mesh
        meshClient.emitItem86ed(item86ed, item86ed.reason ?: "", nextSeq)

        // The entry records the item's name, sku and the final reason, including the default when
        // the given reason was blank.
        appendAuditLog(KdsEventType.ITEM_86ED, "CHEF-MARCO", "${item.name} (${item.sku}) marked 86: ${item86ed.reason}")
        return true
    }

    // --- ACTION: RESTORE 86 ITEM TO ACTIVE INVENTORY ---
    fun restore86Item(itemId: String) {
        // An unknown id does nothing. Otherwise the item leaves the ledger, loses its 86 fields
        // and is appended to the end of quick-risk with a par of 5 orders.
        val item = _inventory86.value.find { it.id == itemId } ?: return
        _inventory86.update { current -> current.filter { it.id != itemId } }
        
        val restoredItem = item.copy(
            is86ed = false,
            eightySixedAgo = null,
            eightySixedBy = null,
            reason = null,
            parRemainingOrders = 5
        )
        _quickRiskItems.update { current -> current + restoredItem }
        // Only the 86 row is deleted. Quick-risk is not stored, and no mesh message announces the
        // restore.
        kdsDao?.delete86Item(itemId)

        appendAuditLog(KdsEventType.MENU_SYNC, "CHEF-MARCO", "${item.name} (${item.sku}) restored to active inventory")
    }

    // --- SIMULATOR: INGEST INCOMING COURSE TICKET ---
    fun ingestIncomingCourseTicket(tableLabel: String, station: Station): Ticket {
        // The next number is the largest numeric ticket number plus one. A non-numeric number
        // counts as 105, and an empty board also yields 106. With the seed numbers 102, 104 and
        // 105, the result is 106.
        val nextNum = (_activeTickets.value.maxOfOrNull { it.ticketNumber.toIntOrNull() ?: 105 } ?: 105) + 1
        val courseNum = nextNum.toString()
        val nextSeq = nextSequence()

        // Fixed sample items per station. Any other station, such as EXPO, gets one halibut item
        // tagged with that station.
        val simItems = when (station) {
            Station.GRILL -> listOf(
                TicketItem(name = "Dry-Aged Ribeye 14oz", quantity = 1, prepStation = Station.GRILL, modifier = "Temp: Medium Rare · Charred Scallion", courseIndex = 1),
                TicketItem(name = "Herb-Crusted Lamb Rack", quantity = 1, prepStation = Station.GRILL, modifier = "ALLERGY: GARLIC · No Jus", isModifierAlert = true, courseIndex = 2)
            )
            Station.FRY -> listOf(
                TicketItem(name = "Truffle Pommes Frites", quantity = 2, prepStation = Station.FRY, modifier = "Extra Aioli on Side", courseIndex = 1),
                TicketItem(name = "Crispy Calamari", quantity = 1, prepStation = Station.FRY, courseIndex = 2)
            )
            Station.SALAD -> listOf(
                TicketItem(name = "Little Gem Caesar", quantity = 2, prepStation = Station.SALAD, modifier = "No Croutons (Gluten-Free)", isModifierAlert = true, courseIndex = 1)
            )
            Station.PASTRY -> listOf(
                TicketItem(name = "Valrhona Lava Cake", quantity = 2, prepStation = Station.PASTRY, modifier = "Course 3 Fire", courseIndex = 1)
            )
            else -> listOf(
                TicketItem(name = "Pan-Seared Halibut", quantity = 1, prepStation = station, modifier = "Extra Capers", courseIndex = 1)
            )
        }

        val newTicket = Ticket(
            ticketNumber = courseNum,
            tableLabel = tableLabel,
            serverEmployeeId = "EMP-209",
            prepStation = station,
            status = TicketStatus.NEW_TICKET,
            createdAtEpochMs = System.currentTimeMillis(),
            sequence = nextSeq,
            items = simItems
        )

        // It is appended at the end of the board rather than the front, unlike inbound and
        // recalled tickets.
        _activeTickets.update { current -> current + newTicket }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(newTicket, isBufferedOffline = false))
        soundManager.playNewTicketChime()
        appendAuditLog(KdsEventType.COURSE_FIRED, "POS-MASTER", "Ticket #$courseNum ($tableLabel) received for ${station.displayName}")
        return newTicket
    }

    // --- ACTION: CANCEL TICKET ---
    fun cancelTicket(ticketNumber: String) {
        // An unknown number returns quietly. The ticket leaves the board, but its row is kept with
        // status CANCELLED, which the load filters skip on the next start. Nothing is sent to the
        // mesh.
        val ticket = _activeTickets.value.find { it.ticketNumber == ticketNumber } ?: return
        val cancelledTicket = ticket.copy(status = TicketStatus.CANCELLED)
        _activeTickets.update { current -> current.filter { it.ticketNumber != ticketNumber } }
        kdsDao?.upsertTicket(KdsEntityMapper.toEntity(cancelledTicket, isBufferedOffline = false))
        appendAuditLog(KdsEventType.ORDER_CANCELLED, "MANAGER-PIN", "Ticket #$ticketNumber (${ticket.tableLabel}) cancelled")
    }

    // --- DEFAULT SEED: ACTIVE TICKETS ---
    private fun createInitialActiveTickets(): List<Ticket> {
        // Ages are relative to now: 1338000 ms is 22m18s, 845000 ms is 14m05s and 282000 ms is
        // 4m42s. Sequences 12 to 15 stay below the counter's starting point.
        val now = System.currentTimeMillis()
        return listOf(
            Ticket(
                ticketNumber = "102",
                tableLabel = "Table 12",
                serverEmployeeId = "EMP-104",
                prepStation = Station.GRILL,
                status = TicketStatus.IN_PROGRESS,
                createdAtEpochMs = now - 1338000L,
                sequence = 12,
                items = listOf(
                    TicketItem(
                        name = "A5 Wagyu Striploin",
                        quantity = 2,
                        prepStation = Station.GRILL,
                        modifier = "ALLERGY: SHELLFISH — Separate Grill Pan · Medium Rare",
                        isModifierAlert = true,
                        courseIndex = 1
                    ),
                    TicketItem(
                        name = "Truffle Pommes Frites",
                        quantity = 1,
                        prepStation = Station.FRY,
                        modifier = "No Parsley Garnish",
                        courseIndex = 2
                    ),
                    TicketItem(
                        name = "Charred Broccolini",
                        quantity = 1,
                        prepStation = Station.GRILL,
                        courseIndex = 2
                    )
                )
            ),
            Ticket(
                ticketNumber = "104",
                tableLabel = "Table 04",
                serverEmployeeId = "EMP-118",
                prepStation = Station.EXPO,
                status = TicketStatus.IN_PROGRESS,
                createdAtEpochMs = now - 845000L,
                sequence = 14,
                items = listOf(
                    TicketItem(
                        name = "Saffron Lobster Risotto",
                        quantity = 1,
                        prepStation = Station.EXPO,
                        modifier = "Split on 2 Warm Plates · Extra Herbs",
                        courseIndex = 1
                    ),
                    TicketItem(
                        name = "Pan-Seared Scallops",
                        quantity = 2,
                        prepStation = Station.GRILL,
                        modifier = "No Pancetta — Pescatarian",
                        isModifierAlert = true,
                        courseIndex = 2
                    )
                )
            ),
            Ticket(
                ticketNumber = "105",
                tableLabel = "Table 09",
                serverEmployeeId = "EMP-202",
                prepStation = Station.SALAD,
                status = TicketStatus.NEW_TICKET,
                createdAtEpochMs = now - 282000L,
                sequence = 15,
                items = listOf(
                    TicketItem(
                        name = "Burrata & Heirloom Tomato",
                        quantity = 1,
                        prepStation = Station.SALAD,
                        modifier = "Balsamic on Side",
                        courseIndex = 1
                    ),
                    TicketItem(
                        name = "Little Gem Caesar",
                        quantity = 2,
                        prepStation = Station.SALAD,
                        modifier = "Add White Anchovy",
                        courseIndex = 2
                    )
                )
            )
        )
    }

    // --- DEFAULT SEED: RECALL BUFFER BUMPED TICKETS ---
    private fun createInitialRecallTickets(): List<Ticket> {
        // Each expiry equals bump time plus 60 minutes: ticket 101 has 57 minutes left, 99 has 42,
        // 94 has 13, and 88 expired 4 minutes ago and is also marked not restorable.
        val now = System.currentTimeMillis()
        val recentBufferWindow = 60 * 60 * 1000L // 60 min

        return listOf(
            // 1. Just bumped 3 mins ago (still restorable)
            Ticket(
                ticketNumber = "101",
                tableLabel = "Table 07",
                serverEmployeeId = "EMP-104",
                prepStation = Station.GRILL,
                status = TicketStatus.BUMPED,
                createdAtEpochMs = now - 25 * 60 * 1000L,
                bumpedAtEpochMs = now - 3 * 60 * 1000L,
                recallExpiresAtEpochMs = now - 3 * 60 * 1000L + recentBufferWindow,
                sequence = 9,
                bumpedAgoText = "Bumped 3m ago (Expo Pass)",
                isRestorable = true,
                items = listOf(
                    TicketItem(
                        name = "Dry-Aged Ribeye 14oz",
                        quantity = 2,
                        prepStation = Station.GRILL,
                        modifier = "Temp: Medium Rare · Add Bone Marrow Butter",
                        isStrikethrough = true
                    ),
                    TicketItem(
                        name = "Roasted Wild Mushrooms",
                        quantity = 1,
                        prepStation = Station.GRILL,
                        isStrikethrough = true
                    )
                )
            ),
            // 2. Bumped 18 mins ago (still restorable)
            Ticket(
                ticketNumber = "99",
                tableLabel = "Table 15",
                serverEmployeeId = "EMP-118",
                prepStation = Station.EXPO,
                status = TicketStatus.BUMPED,
                createdAtEpochMs = now - 40 * 60 * 1000L,
                bumpedAtEpochMs = now - 18 * 60 * 1000L,
                recallExpiresAtEpochMs = now - 18 * 60 * 1000L + recentBufferWindow,
                sequence = 7,
                bumpedAgoText = "Bumped 18m ago (Sauté)",
                isRestorable = true,
                items = listOf(
                    TicketItem(
                        name = "Black Truffle Tagliolini",
                        quantity = 1,
                        prepStation = Station.EXPO,
                        isStrikethrough = true
                    ),
                    TicketItem(
                        name = "Branzino Al Forno",
                        quantity = 1,
                        prepStation = Station.GRILL,
                        modifier = "No Capers",
                        isStrikethrough = true
                    )
                )
            ),
            // 3. Bumped 47 mins ago (still restorable, close to expiry)
            Ticket(
                ticketNumber = "94",
                tableLabel = "Bar 03",
                serverEmployeeId = "EMP-301",
                prepStation = Station.FRY,
                status = TicketStatus.BUMPED,
                createdAtEpochMs = now - 65 * 60 * 1000L,
                bumpedAtEpochMs = now - 47 * 60 * 1000L,
                recallExpiresAtEpochMs = now - 47 * 60 * 1000L + recentBufferWindow,
                sequence = 5,
                bumpedAgoText = "Bumped 47m ago (Fry)",
                isRestorable = true,
                items = listOf(
                    TicketItem(
                        name = "Crispy Calamari",
                        quantity = 2,
                        prepStation = Station.FRY,
                        modifier = "Extra Spicy Marinara",
                        isStrikethrough = true
                    ),
                    TicketItem(
                        name = "Truffle Pommes Frites",
                        quantity = 1,
                        prepStation = Station.FRY,
                        isStrikethrough = true
                    )
                ),
                expiryNotice = "Approaching 60m recall limit"
            ),
            // 4. Bumped 64 mins ago (expired, locked)
            Ticket(
                ticketNumber = "88",
                tableLabel = "Table 02",
                serverEmployeeId = "EMP-104",
                prepStation = Station.SALAD,
                status = TicketStatus.BUMPED,
                createdAtEpochMs = now - 85 * 60 * 1000L,
                bumpedAtEpochMs = now - 64 * 60 * 1000L,
                recallExpiresAtEpochMs = now - 64 * 60 * 1000L + recentBufferWindow,
                sequence = 2,
                bumpedAgoText = "Bumped 64m ago (Garde Manger)",
                isRestorable = false, // Expired/Locked
                items = listOf(
                    TicketItem(
                        name = "Oysters on the Half Shell (12pc)",
                        quantity = 1,
                        prepStation = Station.SALAD,
                        isStrikethrough = true
                    )
                ),
                expiryNotice = "Recall window expired (>60m) — Locked"
            )
        )
    }

    // --- DEFAULT SEED: 86 INVENTORY LEDGER ITEMS ---
    private fun createInitial86Items(): List<InventoryItem> {
        // Seeds only the ledger display. In demo mode these are written to the 86 table when the
        // database has no ticket rows.
        return listOf(
            InventoryItem(
                id = "item-1",
                name = "Hokkaido Sea Urchin (Uni)",
                categoryLine = "RAW BAR / GARDE MANGER • SKU #raw-09",
                station = Station.SALAD,
                sku = "raw-09",
                is86ed = true,
                eightySixedAgo = "86'ed 32m ago",
                eightySixedBy = "Chef Marco (Pass)",
                reason = "Depleted daily air-freight allocation",
                syncedChannels = "Synced across POS 1, POS 2, POS Expo, Handheld 04, Storefront"
            ),
            InventoryItem(
                id = "item-2",
                name = "36oz Dry-Aged Porterhouse",
                categoryLine = "GRILL STATION • SKU #grl-02",
                station = Station.GRILL,
                sku = "grl-02",
                is86ed = true,
                eightySixedAgo = "86'ed 1h 14m ago",
                eightySixedBy = "Sous Chef Elena",
                reason = "Final prime cut sold to Table 18",
                syncedChannels = "Synced across POS 1, POS 2, POS Expo, Handheld 04, Storefront"
            ),
            InventoryItem(
                id = "item-3",
                name = "Yuzu Mille-Feuille",
                categoryLine = "PASTRY STATION • SKU #pst-04",
                station = Station.PASTRY,
                sku = "pst-04",
                is86ed = true,
                eightySixedAgo = "86'ed 19m ago",
                eightySixedBy = "Pastry Lead Ren",
                reason = "Puff pastry batch resting until late seating",
                syncedChannels = "Synced across POS 1, POS 2, POS Expo, Handheld 04, Storefront"
            )
        )
    }

    // --- DEFAULT SEED: AVAILABLE QUICK-RISK MENU PAR ITEMS ---
    private fun createQuickRiskParItems(): List<InventoryItem> {
        // Par counts run from 1 to 4 remaining orders. restore86Item gives restored items a fixed
        // par of 5.
        return listOf(
            InventoryItem(
                id = "risk-1",
                name = "A5 Wagyu Striploin",
                categoryLine = "GRILL • LINE 01",
                station = Station.GRILL,
                sku = "CK-9901",
                parRemainingOrders = 3
            ),
            InventoryItem(
                id = "risk-2",
                name = "Dover Sole Meunière",
                categoryLine = "EXPO • LINE 02",
                station = Station.EXPO,
                sku = "CK-9902",
                parRemainingOrders = 2
            ),
            InventoryItem(
                id = "risk-3",
                name = "Oysters (Half Dozen)",
                categoryLine = "SALAD • LINE 03",
                station = Station.SALAD,
                sku = "CK-9903",
                parRemainingOrders = 4
            ),
            InventoryItem(
                id = "risk-4",
                name = "Soufflé Au Chocolat",
                categoryLine = "PASTRY • LINE 04",
                station = Station.PASTRY,
                sku = "CK-9904",
                parRemainingOrders = 1
            )
        )
    }

    // --- DEFAULT SEED: OFFLINE BUFFERED TICKET ---
    private fun createInitialBufferedTicket(): Ticket {
        // createdAtEpochMs and sequence are not set here, so Ticket's defaults apply until
        // recallBufferedTicket stamps both.
        return Ticket(
            ticketNumber = "106",
            tableLabel = "Table 19",
            serverEmployeeId = "EMP-205",
            prepStation = Station.EXPO,
            status = TicketStatus.NEW_TICKET,
            items = listOf(
                TicketItem(
                    name = "Duck Breast À L'Orange",
                    quantity = 2,
                    prepStation = Station.EXPO,
                    modifier = "Temp: Medium · Sauce on Side"
                )
            )
        )
    }

    // --- DEFAULT SEED: INITIAL AUDIT LOG ---
    private fun createInitialAuditLogs(): List<AuditLogEntry> {
        // The list is not sorted by time, so appendAuditLog chains the first new entry off
        // evt-003's hash, because it reads index 0 and not the latest timestamp.
        val now = System.currentTimeMillis()
        return listOf(
            AuditLogEntry(
                eventId = "evt-003",
                eventType = KdsEventType.ITEM_86ED,
                timestampEpochMs = now - 19 * 60 * 1000L,
                actor = "PASTRY-LEAD",
                detail = "Yuzu Mille-Feuille (pst-04) marked 86",
                payloadHash = "a94f3c1e8b204d71"
            ),
            AuditLogEntry(
                eventId = "evt-002",
                eventType = KdsEventType.TICKET_BUMPED,
                timestampEpochMs = now - 3 * 60 * 1000L,
                actor = "EXPO-PASS",
                detail = "Ticket #101 (Table 07) bumped to recall buffer",
                payloadHash = "7c81d20f4e91a3b2"
            ),
            AuditLogEntry(
                eventId = "evt-001",
                eventType = KdsEventType.SYS_DISCOVERY,
                timestampEpochMs = now - 45 * 60 * 1000L,
                actor = "KDS-NODE-01",
                detail = "mDNS handshake completed with Master POS 192.168.1.100:8080",
                payloadHash = "3b19e840c2d5f608"
            )
        )
    }
}
