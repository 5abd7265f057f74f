/*
 * Has the same shape as OutboundKdsActionDto but names its time field timestampEpochMs and has no
 * defaults, so every field must be passed.
 */
package com.example.network.model

data class KdsOutboundActionDto(
    val eventId: String,
    val eventType: String,
    val timestampEpochMs: Long,
    val tenantId: String,
    val locationId: String,
    val sourceTerminalId: String,
    val sequence: Int,
    val payload: Map<String, Any>
)
