/*
 * Converts between the domain models and the Room entities for tickets, inventory items and audit
 * events, in both directions. Enums are stored by name and rebuilt with valueOf, falling back to a
 * fixed constant when a stored name does not match. Ticket line items are packed into one JSON
 * string by a shared Moshi adapter. Reading never throws on bad enum names or malformed JSON; it
 * substitutes defaults instead.
 */
package com.example.data.local

import com.example.data.model.AuditLogEntry
import com.example.data.model.InventoryItem
import com.example.data.model.KdsEventType
import com.example.data.model.Station
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.data.model.TicketStatus
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object KdsEntityMapper {
    /**
     * The Kotlin reflection adapter is added last, so built-in or more specific adapters are tried
     * first. The Moshi instance is built once and shared by all calls.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    /**
     * The full List<TicketItem> type is spelled out so Moshi knows the element type despite
     * generic erasure.
     */
    private val itemListType = Types.newParameterizedType(List::class.java, TicketItem::class.java)
    private val itemListAdapter = moshi.adapter<List<TicketItem>>(itemListType)

    // Convert domain Ticket to Entity
    fun toEntity(ticket: Ticket, isBufferedOffline: Boolean = false): KitchenTicketEntity = with(ticket) {
        KitchenTicketEntity(
            ticketNumber = ticketNumber,
            clientOrderUuid = clientOrderUuid,
            tableLabel = tableLabel,
            serverEmployeeId = serverEmployeeId,
            prepStation = prepStation.name,
            status = status.name,
            createdAtEpochMs = createdAtEpochMs,
            bumpedAtEpochMs = bumpedAtEpochMs,
            recallExpiresAtEpochMs = recallExpiresAtEpochMs,
            sequence = sequence,
            itemsJson = itemListAdapter.toJson(items),
            bumpedAgoText = bumpedAgoText,
            isRestorable = isRestorable,
            isRecalled = isRecalled,
            expiryNotice = expiryNotice,
            isBufferedOffline = isBufferedOffline
        )
    }

    // Convert Entity to domain Ticket
    fun toDomain(entity: KitchenTicketEntity): Ticket = with(entity) {
        // A null parse result (a JSON literal null) and any parse exception both produce an empty
        // list. A corrupted itemsJson therefore reads back as a ticket with no items instead of a
        // failed read.
        val parsedItems = try {
            itemListAdapter.fromJson(itemsJson) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Any name that valueOf rejects becomes GRILL, so a ticket whose stored station is
        // unrecognized appears on the grill station.
        val parsedStation = try {
            Station.valueOf(prepStation)
        } catch (e: Exception) {
            Station.GRILL
        }
        // Unknown status names become NEW_TICKET, so such a ticket reappears as new.
        val parsedStatus = try {
            TicketStatus.valueOf(status)
        } catch (e: Exception) {
            TicketStatus.NEW_TICKET
        }

        Ticket(
            ticketNumber = ticketNumber,
            clientOrderUuid = clientOrderUuid,
            tableLabel = tableLabel,
            serverEmployeeId = serverEmployeeId,
            prepStation = parsedStation,
            status = parsedStatus,
            createdAtEpochMs = createdAtEpochMs,
            bumpedAtEpochMs = bumpedAtEpochMs,
            recallExpiresAtEpochMs = recallExpiresAtEpochMs,
            sequence = sequence,
            items = parsedItems,
            bumpedAgoText = bumpedAgoText,
            isRestorable = isRestorable,
            isRecalled = isRecalled,
            expiryNotice = expiryNotice
        )
    }

    // Convert domain Inventory Item to Entity
    fun toEntity(item: InventoryItem): Inventory86Entity = with(item) {
        Inventory86Entity(
            id = id,
            name = name,
            categoryLine = categoryLine,
            station = station.name,
            sku = sku,
            is86ed = is86ed,
            eightySixedAgo = eightySixedAgo,
            eightySixedBy = eightySixedBy,
            reason = reason,
            syncedChannels = syncedChannels,
            parRemainingOrders = parRemainingOrders
        )
    }

    // Convert Entity to domain Inventory
    fun toDomain(entity: Inventory86Entity): InventoryItem = with(entity) {
        // Uses the same GRILL fallback as tickets for station names that valueOf rejects.
        val parsedStation = try {
            Station.valueOf(station)
        } catch (e: Exception) {
            Station.GRILL
        }

        InventoryItem(
            id = id,
            name = name,
            categoryLine = categoryLine,
            station = parsedStation,
            sku = sku,
            is86ed = is86ed,
            eightySixedAgo = eightySixedAgo,
            eightySixedBy = eightySixedBy,
            reason = reason,
            syncedChannels = syncedChannels,
            parRemainingOrders = parRemainingOrders
        )
    }

    // Convert domain Event to Entity
    fun toEntity(entry: AuditLogEntry): AuditLogEntity = with(entry) {
        AuditLogEntity(
            eventId = eventId,
            eventType = eventType.name,
            timestampEpochMs = timestampEpochMs,
            actor = actor,
            detail = detail,
            payloadHash = payloadHash
        )
    }

    // Convert Entity to domain Event
    fun toDomain(entity: AuditLogEntity): AuditLogEntry = with(entity) {
        // Unrecognized event type names read back as ORDER_STATUS_UPDATE instead of failing the
        // whole log read.
        val parsedEventType = try {
            KdsEventType.valueOf(eventType)
        } catch (e: Exception) {
            KdsEventType.ORDER_STATUS_UPDATE
        }
        AuditLogEntry(
            eventId = eventId,
            eventType = parsedEventType,
            timestampEpochMs = timestampEpochMs,
            actor = actor,
            detail = detail,
            payloadHash = payloadHash
        )
    }
}
