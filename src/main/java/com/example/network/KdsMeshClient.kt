/*
 * Keeps a kitchen display station linked to one master terminal on the LAN. Every target URL
 * passes validateMasterLanTarget before it is used. connect opens an HMAC-signed WebSocket, and
 * that socket's listener drives connectionStatus, the heartbeat loop and the reconnect retries.
 * handleInboundMessage sorts incoming text frames by event-name substrings and passes them to the
 * constructor callbacks. Outbound bump, recall and 86 actions go through sendOrBufferAction, which
 * queues them in bufferedOutboundActions while offline, and onOpen flushes that queue.
 * configureRuntime, onMasterTerminalDiscovered and NSD discovery change the target used by the
 * next connect or fetchBootstrap call.
 */
package com.example.network

import android.content.Context
import android.net.nsd.NsdManager
import com.dinevique.contract.EnvelopeValidators
import com.dinevique.contract.LanHmacAuthenticator
import com.example.data.model.InventoryItem
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.example.data.repository.ConnectionStatus
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * KDS MESH CLIENT (KDB-R-02)
 * Peer client of the Master Terminal POS on the LAN.
 *
 * STRICT MANDATORY RULE (KDB-R-02):
 * KDS MUST connect ONLY to the Master Terminal on the LAN, never to the Cloud Gateway.
 */
class KdsMeshClient(
    private var masterWsUrl: String = "ws://10.0.2.2:8080/ws/lan-mesh",
    private var tenantId: String = "ten_auberge",
    private var locationId: String = "loc-1",
    private var terminalId: String = "kds-node-01",
    private var terminalToken: String = "TERMINAL_TOKEN_PLACEHOLDER",
    private var lanSharedSecret: String = "LAN_SHARED_SECRET_PLACEHOLDER",
    private var configuredStation: Station = Station.GRILL,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val onInboundTicketReceived: ((Ticket) -> Unit)? = null,
    private val onInbound86Updated: ((String, Boolean, String?) -> Unit)? = null,
    private val onPeerTicketBumped: ((String) -> Unit)? = null,
    private val onPeerTicketRecalled: ((String) -> Unit)? = null,
    private val onPeerOrderCancelled: ((String) -> Unit)? = null,
) {
    // Not connected until the WebSocket opens.
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.OFFLINE_RETRYING)
    /**
     * This class only ever sets CONNECTED or OFFLINE_RETRYING. disconnect also reports
     * OFFLINE_RETRYING, even though no retry follows.
     */
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Holds actions oldest first. sendOrBufferAction appends to it when offline or when a send is
     * refused, and flushBufferedActions removes only the entries that were sent.
     */
    private val _bufferedOutboundActions = MutableStateFlow<List<OutboundKdsActionDto>>(emptyList())
    val bufferedOutboundActions: StateFlow<List<OutboundKdsActionDto>> = _bufferedOutboundActions.asStateFlow()

    /**
     * Listener callbacks compare their socket against this reference by identity, so events from a
     * socket that has been replaced are ignored.
     */
    private var webSocket: WebSocket? = null
    /**
     * connect sets this to true and disconnect sets it to false. scheduleReconnect checks it both
     * before and after its delay.
     */
    private var shouldReconnect = true
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null

    /**
     * The bootstrap GET and the WebSocket share this client. A bootstrap response that stalls for
     * over 10 seconds between reads fails the call, and fetchBootstrap returns that as
     * Result.failure.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .readTimeout(10_000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * KotlinJsonAdapterFactory is added last, so Moshi's built-in adapters handle standard types
     * first and reflection is used only for the Kotlin DTO classes.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private val inboundAdapter = moshi.adapter(InboundKdsTicketFrameDto::class.java)
    private val inbound86Adapter = moshi.adapter(Inbound86BroadcastFrameDto::class.java)
    private val outboundAdapter = moshi.adapter(OutboundKdsActionDto::class.java)
    private val mapType = Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java)
    /**
     * Decodes arbitrary JSON objects. Moshi turns every JSON number into a Double here, which is
     * why parseBootstrapPayload reads numbers through Number and converts them.
     */
    internal val mapAdapter = moshi.adapter<Map<String, Any>>(mapType)

    companion object {
        // Heartbeats go out every 15 s while connected. Reconnects wait a fixed 2 s after each
        // close or failure, with no growth between attempts.
        const val HEARTBEAT_INTERVAL_MS = 15_000L
        const val RECONNECT_BACKOFF_MS = 2_000L
        const val MDNS_POS_SERVICE_TYPE = "_dinevique-pos._tcp."
    }

    // ── KDB-R-02 INVARIANT ───────────────────────────────────────────────────
    // KDS is a Station-Only LAN Peer of Master Terminal POS.
    // Targets must be on the local network; the legacy LAN bus
    // (:4000 / /ws/lan-bus) is rejected.
    // ──────────────────────────────────────────────────────────────────────────

    init {
        // A rejected default URL fails construction with the IllegalArgumentException thrown by
        // require.
        validateMasterLanTarget(masterWsUrl)
    }

    internal fun validateMasterLanTarget(url: String) {
        val lower = url.lowercase()
        // Matches the 172.16 to 172.31 block. "172.20." matches; "172.15." and "172.32." do not.
        val has172Range = Regex("172\\.(1[6-9]|2\\d|3[0-1])\\.").containsMatchIn(lower)
        val isLocal = lower.contains("localhost") || lower.contains("127.0.0.1") ||
            lower.contains("10.") || lower.contains("192.168.") ||
            has172Range || lower.contains(".local")

        // The character class holds only a hyphen, so this matches the literal text "/ws/lan-bus".
        val isLegacyBus = Regex("/ws/lan[-]bus").containsMatchIn(lower)

        // A failure throws IllegalArgumentException. connect, configureRuntime and
        // onMasterTerminalDiscovered let it escape to their callers, while fetchBootstrap catches
        // it and returns Result.failure.
        require(isLocal && !isLegacyBus && !lower.contains(":4000")) {
            "KDB-R-02 Violation: KDS MUST connect only to Master Terminal on LAN, never Gateway or cloud ($url)"
        }
    }

    // MARK: - Runtime configuration & mesh bootstrap

    fun configureRuntime(
        host: String,
        port: Int,
        tenantId: String,
        locationId: String,
        terminalId: String,
        lanSharedSecret: String,
        station: Station,
    ) {
        // The URL is validated before any field is assigned, so a rejected host leaves the whole
        // configuration unchanged. Nothing reconnects here; the new values take effect on the next
        // connect. terminalToken is not changed.
        val wsCandidate = "ws://${host.trim()}:$port/ws/lan-mesh"
        validateMasterLanTarget(wsCandidate)

        this.masterHost = host.trim()
        this.masterPort = port
        this.masterWsUrl = wsCandidate
        this.tenantId = tenantId
        this.locationId = locationId
        this.terminalId = terminalId
        this.lanSharedSecret = lanSharedSecret
        this.configuredStation = station
    }

    /**
     * Only fetchBootstrap's URL reads these, and only configureRuntime writes them.
     * onMasterTerminalDiscovered therefore moves the WebSocket target but not the bootstrap
     * target.
     */
    private var masterHost: String = "10.0.2.2"
    private var masterPort: Int = 8080

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var nsdManager: NsdManager? = null
    /**
     * Internal, so code elsewhere in the module can publish discovered masters into it.
     */
    internal val _discoveredMasters = MutableStateFlow<List<DiscoveredMasterPos>>(emptyList())
    val discoveredMasters: StateFlow<List<DiscoveredMasterPos>> = _discoveredMasters.asStateFlow()

    /**
     * Any running discovery is stopped first, so only one listener stays registered. If the NSD
     * service is unavailable, or any call throws, the method returns quietly and the configured
     * target stays as it was.
     */
    fun discoverMastersForPairing(context: Context) {
        try {
            stopLanDiscovery()
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager = manager
            // The listener receives both the manager and this client.
            val listener = DiscoverMastersListener(manager, this)
            discoveryListener = listener
            manager.discoverServices(MDNS_POS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // Retain configured default
        }
    }
    /**
     * Switches to the IO dispatcher and delegates to pairWithMasterLan, returning that call's
     * Result unchanged.
     */
    suspend fun pairWithMaster(
        host: String,
        port: Int,
        pairingCode: String,
        station: Station,
        deviceName: String
    ): Result<KdsPairBootstrapPayload> = withContext(Dispatchers.IO) {
        pairWithMasterLan(host, port, pairingCode, station, deviceName)
    }

    /**
     * Signs the same handshake fields as connect, with a fresh timestamp and nonce. Every
     * exception, including a rejected URL or a network error, is returned as Result.failure rather
     * than thrown.
     */
    suspend fun fetchBootstrap(): Result<KdsPairBootstrapPayload> = withContext(Dispatchers.IO) {
        try {
            val bootstrapUrl = "http://$masterHost:$masterPort/lan/mesh/bootstrap"
            validateMasterLanTarget(bootstrapUrl)

            val timestampMs = System.currentTimeMillis()
            // A random UUID string starts with 8 hex digits, a hyphen and 4 hex digits. Taking 12
            // characters keeps the first 8 digits, the hyphen and 3 more, for example
            // "3f2a9c1b-7d4e".
            val nonce = UUID.randomUUID().toString().take(12)
            val signature = LanHmacAuthenticator.signHandshake(
                secret = lanSharedSecret,
                tenantId = tenantId,
                locationId = locationId,
                terminalId = terminalId,
                timestampMs = timestampMs,
                nonce = nonce
            )

            val request = Request.Builder()
                .url(bootstrapUrl)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("x-tenant-id", tenantId)
                .addHeader("x-location-id", locationId)
                .addHeader("x-terminal-id", terminalId)
                .addHeader("x-lan-timestamp", timestampMs.toString())
                .addHeader("x-lan-nonce", nonce)
                .addHeader("x-lan-signature", signature)
                .build()

            // use closes the response on every path. A missing body becomes an empty string, which
            // the map adapter rejects, so parsed ends up null.
            okHttpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                val parsed = try {
                    mapAdapter.fromJson(bodyStr)
                } catch (_: Exception) {
                    null
                }

                // A result needs both a 2xx status and a JSON object body. A 200 response carrying
                // HTML fails with the message "Bootstrap sync failed (200)".
                if (response.isSuccessful && parsed != null) {
                    val payload = parseBootstrapPayload(masterHost, masterPort, parsed)
                    Result.success(payload)
                } else {
                    Result.failure(IllegalStateException("Bootstrap sync failed (${response.code})"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Missing or wrongly typed top-level fields become empty strings. A blank terminalId or
     * lanSharedSecret falls back to this client's current value instead.
     */
    internal fun parseBootstrapPayload(host: String, port: Int, parsed: Map<String, Any?>): KdsPairBootstrapPayload {
        @Suppress("UNCHECKED_CAST")
        val tenantIdParsed = parsed["tenantId"] as? String ?: ""
        val locationIdParsed = parsed["locationId"] as? String ?: ""
        val venueNameParsed = parsed["venueName"] as? String ?: ""
        val locationNameParsed = parsed["locationName"] as? String ?: ""
        val terminalIdParsed = (parsed["terminalId"] as? String).orEmpty().ifBlank { terminalId }
        val lanSharedSecretParsed = (parsed["lanSharedSecret"] as? String).orEmpty().ifBlank { lanSharedSecret }

        // Each list element is cast to a map. A non-object element throws ClassCastException,
        // which aborts the whole parse; fetchBootstrap turns that into a failure.
        val menuItemsRaw = parsed["menuItems"] as? List<Any?> ?: emptyList()
        val parsedMenuItems = menuItemsRaw.mapNotNull { m ->
            @Suppress("UNCHECKED_CAST")
            val mMap = m as Map<String, Any?>
            val id = (mMap["id"] as? String).orEmpty()
            val name = (mMap["name"] as? String).orEmpty()
            // Menu entries without both an id and a name are dropped rather than kept with blanks.
            if (id.isBlank() || name.isBlank()) return@mapNotNull null

            KdsMenuCatalogItem(
                itemId = id,
                name = name,
                category = (mMap["category"] as? String).orEmpty().ifBlank { "MAINS" },
                prepStation = try {
                    // Station names are matched case-insensitively, so "grill" becomes GRILL. A
                    // missing or unknown name also falls back to GRILL.
                    Station.valueOf((mMap["prepStation"] as? String ?: "GRILL").uppercase())
                } catch (_: Exception) {
                    Station.GRILL
                },
                is86ed = (mMap["is86ed"] as? Boolean) ?: false,
            )
        }

        val ticketsRaw = parsed["activeTickets"] as? List<Any?> ?: emptyList()
        val parsedTickets = ticketsRaw.mapNotNull { t ->
            @Suppress("UNCHECKED_CAST")
            val tMap = t as Map<String, Any?>
            
            // Moshi yields numbers as Double, so 42.0 becomes "42", while a string such as "A-7"
            // is kept as is. A ticket with no usable number is skipped entirely.
            val ticketNumber = when (val numberRaw = tMap["ticketNumber"]) {
                is Number -> numberRaw.toInt().toString()
                is String -> numberRaw
                else -> null
            } ?: return@mapNotNull null

            val station = try {
                Station.valueOf((tMap["prepStation"] as? String ?: "GRILL").uppercase())
            } catch (_: Exception) { Station.GRILL }

            val itemsRaw = tMap["items"] as? List<Any?> ?: emptyList()
            // Item defaults are quantity 1, seat 1 and the ticket's station. A blank instanceId
            // gets a new random UUID on every parse, so the same item has a different id after
            // each bootstrap.
            val items = itemsRaw.map { i ->
                @Suppress("UNCHECKED_CAST")
                val iMap = i as Map<String, Any?>
                TicketItem(
                    itemInstanceUuid = (iMap["instanceId"] as? String).orEmpty().ifBlank { UUID.randomUUID().toString() },
                    name = iMap["name"] as? String ?: "",
                    quantity = (iMap["quantity"] as? Number)?.toInt() ?: 1,
                    prepStation = try {
                        Station.valueOf((iMap["prepStation"] as? String ?: station.name).uppercase())
                    } catch (_: Exception) { station },
                    modifier = iMap["modifier"] as? String,
                    seatNumber = (iMap["seatNumber"] as? Number)?.toInt() ?: 1
                )
            }

            // A missing status or timestamp becomes NEW_TICKET or the current time. The serverName
            // field fills serverEmployeeId.
            Ticket(
                ticketNumber = ticketNumber,
                clientOrderUuid = (tMap["orderUuid"] as? String).orEmpty(),
                tableLabel = (tMap["tableLabel"] as? String).orEmpty().ifBlank { "Table" },
                serverEmployeeId = (tMap["serverName"] as? String).orEmpty().ifBlank { "Server" },
                items = items,
                status = try {
                    TicketStatus.valueOf((tMap["status"] as? String ?: "NEW_TICKET").uppercase())
                } catch (_: Exception) { TicketStatus.NEW_TICKET },
                prepStation = station,
                createdAtEpochMs = (tMap["timestampMs"] as? Number)?.toLong() ?: System.currentTimeMillis()
            )
        }

        val menuEightySixedRaw = parsed["eightySixedItemIds"] as? List<Any?> ?: emptyList()
        // The cast does not check the elements, so non-string entries from the JSON end up in the
        // set unchanged.
        @Suppress("UNCHECKED_CAST")
        val eightySixedItemIds = menuEightySixedRaw.toSet() as Set<String>

        return KdsPairBootstrapPayload(
            masterHost = host,
            masterPort = port,
            tenantId = tenantIdParsed,
            locationId = locationIdParsed,
            venueName = venueNameParsed,
            locationName = locationNameParsed,
            terminalId = terminalIdParsed,
            lanSharedSecret = lanSharedSecretParsed,
            activeTickets = parsedTickets,
            menuItems = parsedMenuItems,
            eightySixedItemIds = eightySixedItemIds,
        )
    }

    /**
     * The new station applies at once to the inbound ticket filter and to heartbeat frames. It
     * reaches the handshake query only on the next connect.
     */
    fun updateConfiguredStation(station: Station) {
        this.configuredStation = station
    }

    /**
     * Called by the LAN discovery / mDNS resolver when a Master Terminal POS is found on the local subnet.
     */
    fun onMasterTerminalDiscovered(host: String, port: Int, path: String = "/ws/lan-mesh") {
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        val candidateUrl = "ws://$host:$port$cleanPath"

        validateMasterLanTarget(candidateUrl)

        masterWsUrl = candidateUrl
        // While already CONNECTED, the new URL is only stored, and the next reconnect picks it up.
        if (_connectionStatus.value != ConnectionStatus.CONNECTED) {
            connect()
        }
    }

    /**
     * Follows the same steps as discoverMastersForPairing, but registers a different listener
     * class.
     */
    fun startLanDiscovery(context: Context) {
        try {
            stopLanDiscovery()
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager = manager
            val listener = StartLanDiscoveryListener(manager, this)
            discoveryListener = listener
            manager.discoverServices(MDNS_POS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // Fallback to configured defaults
        }
    }

    /**
     * Errors from NSD while stopping are ignored. The listener is cleared either way, while
     * nsdManager is kept for the next start.
     */
    fun stopLanDiscovery() {
        try {
            discoveryListener?.let { listener ->
                nsdManager?.stopServiceDiscovery(listener)
            }
        } catch (_: Exception) {}
        discoveryListener = null
    }

    /**
     * Synchronized together with isReplaced, so replacing webSocket and the callbacks' identity
     * check never interleave.
     */
    @Synchronized
    fun connect() {
        validateMasterLanTarget(masterWsUrl)

        shouldReconnect = true

        // ── KDS Station-Only HMAC Handshake (Upgrade Request Headers) ──
        // KDS certifies its terminal identity via HMAC headers.
        val timestampMs = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString().take(12)
        val signature = LanHmacAuthenticator.signHandshake(
            secret = lanSharedSecret,
            tenantId = tenantId,
            locationId = locationId,
            terminalId = terminalId,
            timestampMs = timestampMs,
            nonce = nonce
        )

        // Append identity query parameters (tenantId, locationId, terminalId, token, deviceType, station)
        val separator = if (masterWsUrl.contains("?")) "&" else "?"
        val queryUrl = "${masterWsUrl}${separator}tenantId=$tenantId&locationId=$locationId&terminalId=$terminalId&token=$terminalToken&deviceType=KDS&station=${configuredStation.name}"

        // ── KDS Station-Only HMAC Handshake (Upgrade Request Headers) ──
        val request = Request.Builder()
            .url(queryUrl)
            .addHeader("x-tenant-id", tenantId)
            .addHeader("x-location-id", locationId)
            .addHeader("x-terminal-id", terminalId)
            .addHeader("x-terminal-token", terminalToken)
            .addHeader("x-lan-timestamp", timestampMs.toString())
            .addHeader("x-lan-nonce", nonce)
            .addHeader("x-lan-signature", signature)
            .build()

        // The link this one replaces is closed, and a pending retry is dropped; a replaced link's
        // callbacks are ignored.
        val previous = webSocket
        // Cancels any pending retry, so a delayed connect from scheduleReconnect cannot open a
        // second socket after this one.
        reconnectJob?.cancel()
        // OkHttp calls this listener on its own threads, not on scope.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (isReplaced(webSocket)) return
                _connectionStatus.value = ConnectionStatus.CONNECTED
                // The heartbeat starts before the buffer is flushed, so the first heartbeat is
                // launched before any queued actions are sent.
                startHeartbeatLoop()
                flushBufferedActions()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // This callback has no replacement check, so frames from a socket that is being
                // replaced still reach handleInboundMessage.
                handleInboundMessage(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isReplaced(webSocket)) return
                _connectionStatus.value = ConnectionStatus.OFFLINE_RETRYING
                stopHeartbeatLoop()
                // After either a close or a failure, the link retries RECONNECT_BACKOFF_MS later,
                // unless disconnect has run.
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (isReplaced(webSocket)) return
                _connectionStatus.value = ConnectionStatus.OFFLINE_RETRYING
                stopHeartbeatLoop()
                scheduleReconnect()
            }
        })
        // The old socket is cancelled only after webSocket points at the new one. Its onClosed or
        // onFailure then sees itself as replaced and does not schedule a reconnect.
        previous?.cancel()
    }

    @Synchronized
    private fun isReplaced(socket: WebSocket) = webSocket !== socket

    /**
     * shouldReconnect is cleared first, and webSocket is set to null. Callbacks from the closing
     * socket then count as replaced, and no retry is scheduled.
     */
    fun disconnect() {
        shouldReconnect = false
        stopHeartbeatLoop()
        reconnectJob?.cancel()
        webSocket?.close(1000, "KDS shutdown")
        webSocket = null
        _connectionStatus.value = ConnectionStatus.OFFLINE_RETRYING
    }

    /**
     * The first heartbeat is sent immediately. Each frame is rebuilt with the current station and
     * time. The loop ends at its next check once the status leaves CONNECTED, or when
     * stopHeartbeatLoop cancels it.
     */
    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive && _connectionStatus.value == ConnectionStatus.CONNECTED) {
                // Send heartbeat frame to Master Terminal
                val heartbeatFrame = "{\"eventType\":\"HEARTBEAT\",\"tenantId\":\"$tenantId\",\"locationId\":\"$locationId\",\"terminalId\":\"$terminalId\",\"deviceType\":\"KDS\",\"station\":\"${configuredStation.name}\",\"timestampMs\":${System.currentTimeMillis()}}"
                webSocket?.send(heartbeatFrame)
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun stopHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun scheduleReconnect() {
        // Once disconnect has run, closes and failures never trigger a retry.
        if (!shouldReconnect) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // The flag is read again after the wait, so a disconnect during the 2 s delay cancels
            // the reconnect.
            delay(RECONNECT_BACKOFF_MS)
            if (shouldReconnect) {
                connect()
            }
        }
    }

    // KDS Ingress & Station-Only Filtering (KDB-R-26)
    fun handleInboundMessage(text: String) {
        // KDB-R-26: Strict headless PCI & Data Bounds Enforcement
        if (EnvelopeValidators.containsRawCardData(text)) {
            // This throw sits outside the try block, so the exception reaches the caller, which is
            // OkHttp's onMessage callback when the frame came from the socket.
            throw SecurityException("KDB-R-26 PCI Violation: Cardholder data prohibited on KDS")
        }
        try {
            // The branches are checked in order: 86, recall, cancel, bump, then ticket. A frame
            // that contains several of these names anywhere in its text takes the first branch
            // that matches.
            if (text.contains("ITEM_86ED")) {
                // 86 frames that mention a modifierOptionId are dropped without any callback.
                if (text.contains("\"modifierOptionId\"")) {
                    return
                }
                val maybe86 = inbound86Adapter.fromJson(text)
                if (maybe86 != null) {
                    onInbound86Updated?.invoke(maybe86.itemId, maybe86.is86ed, maybe86.reason)
                }
                return
            }

            if (text.contains("TICKET_RECALLED")) {
                // The quotes are optional, so both "ticketNumber": 17 and "ticketNumber":"17"
                // yield "17".
                val ticketMatch = Regex("\"ticketNumber\"\\s*:\\s*\"?([0-9A-Za-z-]+)\"?").find(text)
                val ticketNumber = ticketMatch?.groupValues?.getOrNull(1)
                if (!ticketNumber.isNullOrBlank()) {
                    onPeerTicketRecalled?.invoke(ticketNumber)
                }
                return
            }

            if (text.contains("ORDER_CANCELLED")) {
                // Takes whichever of orderUuid or ticketNumber appears first in the text.
                val orderMatch = Regex("\"(?:orderUuid|ticketNumber)\"\\s*:\\s*\"?([0-9A-Za-z-]+)\"?").find(text)
                val orderNumber = orderMatch?.groupValues?.getOrNull(1)
                if (!orderNumber.isNullOrBlank()) {
                    onPeerOrderCancelled?.invoke(orderNumber)
                }
                return
            }

            if (text.contains("TICKET_BUMPED")) {
                val ticketMatch = Regex("\"ticketNumber\"\\s*:\\s*\"?([0-9A-Za-z-]+)\"?").find(text)
                val ticketNumber = ticketMatch?.groupValues?.getOrNull(1)
                if (!ticketNumber.isNullOrBlank()) {
                    onPeerTicketBumped?.invoke(ticketNumber)
                }
                return
            }

            // Wire Event Types: ONLINE_ORDER_CREATED, TICKET_RECEIVED, COURSE_FIRED, ORDER_CREATE
            val isTicketEvent = text.contains("TICKET_RECEIVED") || 
                    text.contains("COURSE_FIRED") ||
                    text.contains("ORDER_CREATE") ||
                    text.contains("ONLINE_ORDER_CREATED")

            // The typed adapter is tried first, then the regex fallback. If both fail, the frame
            // is dropped.
            if (isTicketEvent) {
                val dto = try {
                    inboundAdapter.fromJson(text)
                } catch (_: Exception) {
                    null
                } ?: parseEnvelopeTicketFallback(text) ?: return
                
                // Station-Only Filtering
                val targetStation = try {
                    // A prepStation that is not a Station name is treated as GRILL.
                    Station.valueOf(dto.prepStation.uppercase())
                } catch (_: Exception) {
                    Station.GRILL
                }

                // If the configured station isn't "ALL" and doesn't match the incoming ticket, ignore it.
                if (configuredStation != Station.ALL && configuredStation != targetStation) {
                    // A client set to GRILL drops every ticket whose station parses to anything
                    // else. A client set to ALL accepts every ticket.
                    return
                }

                // Every item takes the ticket's station. An item is flagged as a modifier alert
                // when its modifier contains "allergy" or "no " in any case, so "No onions" sets
                // the flag.
                val linkedItems = dto.items.map { itemDto ->
                    TicketItem(
                        itemInstanceUuid = itemDto.instanceId,
                        name = itemDto.name,
                        quantity = itemDto.quantity,
                        prepStation = targetStation,
                        modifier = itemDto.modifier,
                        isModifierAlert = itemDto.modifier?.contains("ALLERGY", ignoreCase = true) == true ||
                                    itemDto.modifier?.contains("NO ", ignoreCase = true) == true,
                        seatNumber = itemDto.seatNumber
                    )
                }

                // Status is always NEW_TICKET for live frames, whatever the sender reports.
                val ticket = Ticket(
                    ticketNumber = dto.ticketNumber.toString(),
                    clientOrderUuid = dto.orderUuid,
                    tableLabel = dto.tableLabel,
                    serverEmployeeId = dto.serverName,
                    items = linkedItems,
                    status = TicketStatus.NEW_TICKET,
                    prepStation = targetStation,
                    createdAtEpochMs = dto.timestampMs
                )

                onInboundTicketReceived?.invoke(ticket)
            }
        } catch (_: Exception) {
            // Drop corrupt partial packets
        }
    }

    /**
     * Returns null unless an orderUuid or clientOrderUuid string is present. Fallback tickets
     * always have an empty items list and a receive-time timestamp.
     */
    private fun parseEnvelopeTicketFallback(json: String): InboundKdsTicketFrameDto? {
        val orderUuid =
            Regex("\"(?:orderUuid|clientOrderUuid)\"\\s*:\\s*\"([^\"]+)\"").find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?: return null

        val eventId =
            Regex("\"eventId\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.getOrNull(1)
                ?: UUID.randomUUID().toString()
        val eventType =
            Regex("\"eventType\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.getOrNull(1)
                ?: "ONLINE_ORDER_CREATED"
        // Only digits are accepted here. Without a ticketNumber, the hash of orderUuid taken with
        // mod 100_000 stays in the range 0 to 99999, because Kotlin's mod never returns a negative
        // value.
        val ticketNumber =
            Regex("\"ticketNumber\"\\s*:\\s*\"?([0-9]+)\"?").find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?: orderUuid.hashCode().mod(100_000) // numbered from its order, not one number for all such orders
        val tableLabel =
            Regex("\"(?:tableLabel|tableNumber)\"\\s*:\\s*\"([^\"]+)\"")
                .find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?: "Online"
        val serverName =
            Regex("\"(?:serverName|guestName)\"\\s*:\\s*\"([^\"]+)\"")
                .find(json)
                ?.groupValues
                ?.getOrNull(1)
                ?: "Storefront"
        // This is the raw string; the caller upper-cases it and falls back to GRILL if it does not
        // parse.
        val prepStation =
            Regex("\"prepStation\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.getOrNull(1)
                ?: "GRILL"

        return InboundKdsTicketFrameDto(
            eventId = eventId,
            eventType = eventType,
            timestampMs = System.currentTimeMillis(),
            ticketNumber = ticketNumber,
            orderUuid = orderUuid,
            tableLabel = tableLabel,
            serverName = serverName,
            prepStation = prepStation,
            items = emptyList(),
        )
    }

    /**
     * sequence is passed through unchanged from the caller; this class neither assigns nor checks
     * it.
     */
    fun emitTicketBumped(ticketNumber: String, sequence: Int) {
        val action = OutboundKdsActionDto(
            eventType = "TICKET_BUMPED",
            sequence = sequence,
            payload = mapOf(
                "ticketNumber" to ticketNumber,
                "bumpedAtEpochMs" to System.currentTimeMillis()
            )
        )
        sendOrBufferAction(action)
    }

    fun emitTicketRecalled(ticketNumber: String, sequence: Int) {
        val action = OutboundKdsActionDto(
            eventType = "TICKET_RECALLED",
            sequence = sequence,
            payload = mapOf(
                "ticketNumber" to ticketNumber,
                "recalledAtEpochMs" to System.currentTimeMillis()
            )
        )
        sendOrBufferAction(action)
    }

    /**
     * Each call always sends is86ed as true, so it can only mark an item as 86ed.
     */
    fun emitItem86ed(item: InventoryItem, reason: String, sequence: Int) {
        // 86-state propagation uses item-level flag + reason only.
        val action = OutboundKdsActionDto(
            eventType = "ITEM_86ED",
            sequence = sequence,
            payload = mapOf(
                "itemId" to item.id,
                "itemName" to item.name,
                "station" to item.station.name,
                "is86ed" to true,
                "reason" to reason
            )
        )
        sendOrBufferAction(action)
    }

    /**
     * WebSocket.send returns false when the socket is closed, closing or its outgoing queue is
     * full. In each of those cases the action is buffered instead of lost.
     */
    private fun sendOrBufferAction(action: OutboundKdsActionDto) {
        val ws = webSocket
        // Both checks are needed. Status can still read CONNECTED briefly after webSocket has been
        // replaced or cleared.
        if (_connectionStatus.value == ConnectionStatus.CONNECTED && ws != null) {
            val jsonStr = outboundAdapter.toJson(action)
            val success = ws.send(jsonStr)
            if (!success) {
                _bufferedOutboundActions.update { it + action }
            }
        } else {
            // Offline Buffer fallback
            _bufferedOutboundActions.update { it + action }
        }
    }

    /**
     * Called from onOpen and also public. It does not check connectionStatus and needs only a
     * current socket.
     */
    fun flushBufferedActions() {
        val ws = webSocket ?: return
        val items = _bufferedOutboundActions.value
        if (items.isEmpty()) return

        // For example, with a snapshot of three actions where the second fails, and one new action
        // buffered meanwhile, the buffer becomes the failed action followed by the new one.
        val remaining = mutableListOf<OutboundKdsActionDto>()
        for (item in items) {
            val jsonStr = outboundAdapter.toJson(item)
            val success = ws.send(jsonStr)
            if (!success) {
                remaining.add(item)
            }
        }
        // Actions buffered while these were sent stay behind the ones that failed.
        _bufferedOutboundActions.update { current -> remaining + current.drop(items.size) }
    }
}
