/*
 * Carries one inbound ticket frame with its items. When omitted, status defaults to NEW_TICKET,
 * items to an empty list and coursingTag to null.
 */
package com.example.network.model

data class InboundTicketFrameDto(
    val eventId: String,
    val eventType: String,
    val timestampMs: Long,
    val ticketNumber: Int,
    val orderUuid: String,
    val tableLabel: String,
    val serverName: String,
    val prepStation: String,
    val status: String = "NEW_TICKET",
    val items: List<InboundTicketItemDto> = emptyList(),
    val coursingTag: String? = null
)
