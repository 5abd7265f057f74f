/*
 * Holds one outbound action event. Only eventType, sequence and payload lack defaults, so callers
 * must supply just those three.
 */
package com.example.network

import java.util.UUID

data class OutboundKdsActionDto(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val tenantId: String = "tenant-acme-prod",
    val locationId: String = "loc-acme-downtown",
    val sourceTerminalId: String = "kds-node-01",
    val sequence: Int,
    val payload: Map<String, Any>
)
