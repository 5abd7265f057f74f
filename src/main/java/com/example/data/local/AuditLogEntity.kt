/*
 * Room row for one audit event, keyed by eventId; KdsDao only inserts these and never replaces
 * them.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_logs")
data class AuditLogEntity(
    @PrimaryKey val eventId: String,
    val eventType: String,
    val timestampEpochMs: Long,
    val actor: String,
    val detail: String,
    val payloadHash: String
)
