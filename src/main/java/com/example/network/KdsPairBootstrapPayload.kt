package com.example.network

import com.example.data.model.Ticket

/** Bootstrap data returned by the Master POS when a KDS pairs over LAN. */
data class KdsPairBootstrapPayload(
    val masterHost: String,
    val masterPort: Int,
    val tenantId: String,
    val locationId: String,
    val venueName: String,
    val locationName: String,
    val terminalId: String,
    val lanSharedSecret: String,
    val activeTickets: List<Ticket>,
    val menuItems: List<KdsMenuCatalogItem>,
    val eightySixedItemIds: Set<String>,
)
