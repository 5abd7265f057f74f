package com.example.data.model

/**
 * Audit log data class
 */
data class AuditLogEntry(
    val eventId: String,
    val eventType: KdsEventType,
    val timestampEpochMs: Long,
    val actor: String,
    val detail: String,
    val payloadHash: String
)
