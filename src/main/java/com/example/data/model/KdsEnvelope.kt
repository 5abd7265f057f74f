package com.example.data.model

import java.util.UUID

/**
 * KDS envelope wrapping an event payload
 */
data class KdsEnvelope<T>(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: KdsEventType,
    val timestampEpochMs: Long = System.currentTimeMillis(),
    val tenantId: String = "tenant-acme-prod",
    val locationId: String = "loc-sample-cafe",
    val sourceTerminalId: String = "kds-node-01",
    val sequence: Int,
    val payload: T
)
