/*
 * STAND-IN for the Master POS (the terminal the kitchen display pairs with on the LAN); not the
 * real server. It serves the pairing, bootstrap and LAN mesh WebSocket endpoints that
 * KdsMeshClient and PairWithMasterLan.kt call, from its own in-memory state, and takes operator
 * commands (fire, 86, cancel, bump, recall, drop) so the display's jobs can be run by hand or in
 * tests. okhttp's mockwebserver carries HTTP and the WebSocket.
 */
package com.example.stubs

import com.dinevique.contract.LanHmacAuthenticator
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class MasterPosStandIn(
    val pairingCode: String = "%06d".format(SecureRandom().nextInt(1_000_000)),
    menuFile: File = File("stubs/menu.json"),
    private val log: (String) -> Unit = ::println
) {
    data class StandInItem(val name: String, val quantity: Int, val modifier: String?, val prepStation: String, val instanceId: String = UUID.randomUUID().toString())
    data class StandInTicket(
        val ticketNumber: Int, val tableLabel: String, val serverName: String, val prepStation: String,
        val items: List<StandInItem>, var status: String = "NEW_TICKET",
        val orderUuid: String = UUID.randomUUID().toString(), val timestampMs: Long = System.currentTimeMillis()
    )

    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val venue: Map<String, Any?> = mapAdapter.fromJson(menuFile.readText())!!
    @Suppress("UNCHECKED_CAST")
    private val menu = venue["menuItems"] as List<Map<String, Any?>>
    private val tickets = LinkedHashMap<Int, StandInTicket>()
    private val eightySixed = LinkedHashMap<String, String>() // item id -> reason
    private val terminalSecrets = HashMap<String, String>()
    private val sockets = HashMap<WebSocket, String>() // socket -> terminal id
    @Volatile private var server = MockWebServer()
    private lateinit var host: String
    var port = 0
        private set

    fun start(host: String, port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        // A fixed port (a free one for 0) lets drop() take the same port again at once.
        server.start(InetAddress.getByName(host), port.takeIf { it != 0 } ?: ServerSocket(0).use { it.localPort })
        this.host = host
        this.port = server.port
        log("Master POS stand-in on $host:${this.port} - pairing code $pairingCode")
    }

    fun shutdown() = server.shutdown()

    /** The LAN link goes down: every connection is closed and none is taken for [seconds]. */
    private fun drop(seconds: Long) {
        server.shutdown()
        synchronized(this) { sockets.clear() }
        Thread {
            Thread.sleep(seconds * 1000)
            server = MockWebServer()
            start(host, port)
        }.start()
    }

    private fun json(code: Int, body: Map<String, Any?>) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(mapAdapter.toJson(body))

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        return when {
            request.method == "POST" && path == "/lan/mesh/pair" -> pair(request)
            request.method == "GET" && path == "/lan/mesh/bootstrap" -> {
                val terminalId = verifiedTerminal(request) ?: return json(401, mapOf("message" to "Bad LAN signature"))
                log("bootstrap fetched by $terminalId")
                json(200, bootstrap(terminalId))
            }
            path == "/ws/lan-mesh" -> {
                val terminalId = verifiedTerminal(request) ?: return json(401, mapOf("message" to "Bad LAN signature"))
                MockResponse().withWebSocketUpgrade(meshListener(terminalId))
            }
            else -> json(404, mapOf("message" to "No route for ${request.method} $path"))
        }
    }

    private fun pair(request: RecordedRequest): MockResponse {
        val body = runCatching { mapAdapter.fromJson(request.body.readUtf8()) }.getOrNull().orEmpty()
        if (body["pairingCode"] != pairingCode) {
            log("pairing refused: wrong code ${body["pairingCode"]}")
            return json(403, mapOf("message" to "Invalid pairing code. Check the code shown on the Master POS."))
        }
        val terminalId = synchronized(this) { "kds-${terminalSecrets.size + 1}" }
        val secret = UUID.randomUUID().toString().replace("-", "")
        synchronized(this) { terminalSecrets[terminalId] = secret }
        log("paired ${body["deviceName"]} (${body["station"]}) as $terminalId")
        return json(200, bootstrap(terminalId) + ("lanSharedSecret" to secret))
    }

    /** The terminal id when the request's HMAC headers verify against that terminal's secret. */
    private fun verifiedTerminal(request: RecordedRequest): String? {
        val terminalId = request.getHeader("x-terminal-id") ?: return null
        val secret = synchronized(this) { terminalSecrets[terminalId] } ?: return null
        val expected = LanHmacAuthenticator.signHandshake(
            secret = secret,
            tenantId = request.getHeader("x-tenant-id").orEmpty(),
            locationId = request.getHeader("x-location-id").orEmpty(),
            terminalId = terminalId,
            timestampMs = request.getHeader("x-lan-timestamp")?.toLongOrNull() ?: return null,
            nonce = request.getHeader("x-lan-nonce").orEmpty()
        )
        return terminalId.takeIf { request.getHeader("x-lan-signature") == expected && request.getHeader("x-tenant-id") == venue["tenantId"] }
    }

    @Synchronized
    private fun bootstrap(terminalId: String): Map<String, Any?> = mapOf(
        "tenantId" to venue["tenantId"], "locationId" to venue["locationId"],
        "venueName" to venue["venueName"], "locationName" to venue["locationName"],
        "terminalId" to terminalId,
        "menuItems" to menu.map { it + ("is86ed" to eightySixed.containsKey(it["id"])) },
        "activeTickets" to tickets.values.filter { it.status != "BUMPED" && it.status != "CANCELLED" }.map { ticketJson(it) },
        "eightySixedItemIds" to eightySixed.keys.toList()
    )

    private fun ticketJson(t: StandInTicket): Map<String, Any?> = mapOf(
        "ticketNumber" to t.ticketNumber, "orderUuid" to t.orderUuid, "tableLabel" to t.tableLabel,
        "serverName" to t.serverName, "prepStation" to t.prepStation, "status" to t.status, "timestampMs" to t.timestampMs,
        "items" to t.items.map {
            mapOf("instanceId" to it.instanceId, "name" to it.name, "quantity" to it.quantity,
                "seatNumber" to 1, "modifier" to it.modifier, "prepStation" to it.prepStation)
        }
    )

    private fun meshListener(terminalId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MasterPosStandIn) { sockets[webSocket] = terminalId }
            log("$terminalId connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            log("<- $terminalId $text")
            val frame = runCatching { mapAdapter.fromJson(text) }.getOrNull() ?: return
            @Suppress("UNCHECKED_CAST")
            val payload = frame["payload"] as? Map<String, Any?> ?: return
            val ticketNumber = payload["ticketNumber"]?.toString()?.toIntOrNull()
            when (frame["eventType"]) {
                "TICKET_BUMPED" -> ticketNumber?.let { setStatus(it, "BUMPED", webSocket) }
                "TICKET_RECALLED" -> ticketNumber?.let { setStatus(it, "NEW_TICKET", webSocket) }
                "ITEM_86ED" -> set86(payload["itemId"].toString(), true, payload["reason"]?.toString(), webSocket)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            if (synchronized(this@MasterPosStandIn) { sockets.remove(webSocket) } != null) log("$terminalId disconnected")
        }
    }

    /** Sends a frame to every connected display except the one it came from. */
    private fun broadcast(frame: Map<String, Any?>, except: WebSocket? = null) {
        val text = mapAdapter.toJson(frame)
        synchronized(this) { sockets.keys.filter { it != except } }.forEach { it.send(text) }
        log("-> displays $text")
    }

    private fun setStatus(ticketNumber: Int, status: String, from: WebSocket? = null): String {
        val ticket = synchronized(this) { tickets[ticketNumber] } ?: return "no ticket #$ticketNumber"
        ticket.status = status
        val eventType = if (status == "BUMPED") "TICKET_BUMPED" else "TICKET_RECALLED"
        broadcast(mapOf("eventId" to UUID.randomUUID().toString(), "eventType" to eventType, "ticketNumber" to ticketNumber.toString()), from)
        return "ticket #$ticketNumber $status"
    }

    private fun set86(itemId: String, is86ed: Boolean, reason: String?, from: WebSocket? = null): String {
        val item = menu.find { it["id"] == itemId } ?: return "no menu item $itemId"
        synchronized(this) { if (is86ed) eightySixed[itemId] = reason.orEmpty() else eightySixed.remove(itemId) }
        broadcast(
            mapOf("eventId" to UUID.randomUUID().toString(), "eventType" to "ITEM_86ED", "itemId" to itemId,
                "itemName" to item["name"], "is86ed" to is86ed, "reason" to reason, "station" to item["prepStation"]),
            from
        )
        return "${item["name"]} ${if (is86ed) "86'd" else "back on"}"
    }

    /** One operator command, as typed on the console; returns what it did. */
    fun command(line: String): String {
        val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val arg = { i: Int -> words.getOrNull(i) }
        return when (words.firstOrNull()) {
            "fire" -> fire(words.drop(1))
            "86" -> set86(arg(1) ?: return USAGE, true, words.drop(2).joinToString(" ").ifBlank { null })
            "un86" -> set86(arg(1) ?: return USAGE, false, null)
            "bump" -> setStatus(arg(1)?.toIntOrNull() ?: return USAGE, "BUMPED")
            "recall" -> setStatus(arg(1)?.toIntOrNull() ?: return USAGE, "NEW_TICKET")
            "cancel" -> {
                val ticket = synchronized(this) { tickets[arg(1)?.toIntOrNull()] } ?: return "no such ticket"
                ticket.status = "CANCELLED"
                broadcast(mapOf("eventType" to "ORDER_CANCELLED", "ticketNumber" to ticket.ticketNumber.toString(), "orderUuid" to ticket.orderUuid))
                "ticket #${ticket.ticketNumber} cancelled"
            }
            "drop" -> {
                val seconds = arg(1)?.toLongOrNull() ?: 10
                drop(seconds)
                "displays dropped; back in ${seconds}s"
            }
            "list" -> synchronized(this) {
                (tickets.values.map { "#${it.ticketNumber} ${it.tableLabel} ${it.prepStation} ${it.status} ${it.items.joinToString { i -> "${i.quantity}x ${i.name}" }}" } +
                    "86'd: ${eightySixed.keys}" + "displays: ${sockets.values}" + "pairing code: $pairingCode").joinToString("\n")
            }
            else -> USAGE
        }
    }

    /** fire <number> <table> <server> <station> "<qty>x <item>[: <modifier>]"... */
    private fun fire(args: List<String>): String {
        if (args.size < 5) return USAGE
        val station = args[3].uppercase()
        val items = args.drop(4).map { spec ->
            val (quantity, name, modifier) = Regex("""^(?:(\d+)x\s+)?([^:]+)(?::\s*(.*))?$""").find(spec.trim())!!.destructured
            // An item is cooked at its menu station; one the menu lacks, at the ticket's.
            val itemStation = menu.find { it["name"] == name.trim() }?.get("prepStation")?.toString() ?: station
            StandInItem(name.trim(), quantity.toIntOrNull() ?: 1, modifier.ifBlank { null }, itemStation)
        }
        val ticket = StandInTicket(args[0].toIntOrNull() ?: return USAGE, args[1], args[2], station, items)
        synchronized(this) { tickets[ticket.ticketNumber] = ticket }
        broadcast(mapOf("eventId" to UUID.randomUUID().toString(), "eventType" to "TICKET_RECEIVED") + ticketJson(ticket))
        return "fired #${ticket.ticketNumber} to ${ticket.prepStation}"
    }

    companion object {
        const val USAGE = """commands: fire <number> <table> <server> <station> "<qty>x <item>[: <modifier>]"... | 86 <item id> [reason] | un86 <item id> | cancel <number> | bump <number> | recall <number> | drop [seconds] | list | quit"""
    }
}

/** java ... com.example.stubs.MasterPosStandInKt [host] [port] [pairing code] */
fun main(args: Array<String>) {
    val standIn = args.getOrNull(2)?.let { MasterPosStandIn(pairingCode = it) } ?: MasterPosStandIn()
    standIn.start(args.getOrNull(0) ?: "127.0.0.1", args.getOrNull(1)?.toInt() ?: 8080)
    println(MasterPosStandIn.USAGE)
    while (true) {
        val line = readLine()?.trim() ?: break
        if (line == "quit") break
        if (line.isNotEmpty()) println(standIn.command(line))
    }
    standIn.shutdown()
}
