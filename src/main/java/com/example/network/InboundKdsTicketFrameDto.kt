/*
 * Inbound kitchen ticket holding order metadata and its item lines, with no defaults, so every
 * field must be supplied.
 */
package com.example.network

data class InboundKdsTicketFrameDto(
    val eventId: String,
    val eventType: String,
    val timestampMs: Long,
    val ticketNumber: Int,
    val orderUuid: String,
    val tableLabel: String,
    val serverName: String,
    val prepStation: String,
    val items: List<InboundKdsTicketItemDto>
)
