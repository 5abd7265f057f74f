/*
 * Immutable ticket record. Its timing helpers take the current epoch milliseconds as a parameter,
 * defaulting to the system clock, so a caller can pass one fixed instant to all of them.
 */
package com.example.data.model

import java.util.UUID

data class Ticket(
    val ticketNumber: String,
    val clientOrderUuid: String = UUID.randomUUID().toString(),
    val tableLabel: String,
    val serverEmployeeId: String = "EMP-304",
    val prepStation: Station,
    val status: TicketStatus,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val bumpedAtEpochMs: Long? = null,
    val recallExpiresAtEpochMs: Long? = null,
    val sequence: Int = 1,
    val items: List<TicketItem>,
    val bumpedAgoText: String? = null,
    val isRestorable: Boolean = true,
    val isRecalled: Boolean = false,
    val expiryNotice: String? = null
) {
    // Shorthand accessors for the underlying fields
    val id: String get() = ticketNumber
    /**
     * For tableLabel "12", this yields "12 • " followed by the station's displayName.
     */
    val table: String get() = "$tableLabel • ${prepStation.displayName}"
    val station: Station get() = prepStation

    fun getElapsedSeconds(nowEpochMs: Long = System.currentTimeMillis()): Long {
        val elapsedMs = nowEpochMs - createdAtEpochMs
        // Truncates to whole seconds, so 1,999 ms gives 1. A current time earlier than creation
        // gives 0 rather than a negative value.
        return (elapsedMs / 1000).coerceAtLeast(0L)
    }

    fun isExpired(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        // A null expiry is never expired, and a time exactly equal to the expiry still counts as
        // live.
        return recallExpiresAtEpochMs != null && nowEpochMs > recallExpiresAtEpochMs
    }

    fun getRemainingRecallMinutes(nowEpochMs: Long = System.currentTimeMillis()): Int? {
        // Returns null when there is no expiry. For example, 61,000 ms left gives (61000 + 59999)
        // / 60000 = 2 minutes.
        return recallExpiresAtEpochMs?.let { expiry ->
            val remMs = expiry - nowEpochMs
            // Rounds up so a partial minute still counts as one
            if (remMs > 0) ((remMs + (1000 * 60) - 1) / (1000 * 60)).toInt() else 0
        }
    }
}
