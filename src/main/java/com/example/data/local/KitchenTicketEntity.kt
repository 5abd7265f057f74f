package com.example.data.local

/**
 * Kitchen queue ticket with bump, recall and offline buffering state.
 */
data class KitchenTicketEntity(
    val ticketNumber: String,
    val clientOrderUuid: String,
    val tableLabel: String,
    val serverEmployeeId: String,
    val prepStation: String,
    val status: String,
    val createdAtEpochMs: Long,
    val bumpedAtEpochMs: Long?,
    val recallExpiresAtEpochMs: Long?,
    val sequence: Int,
    val itemsJson: String,                  // Serialized ticket items
    val bumpedAgoText: String?,
    val isRestorable: Boolean,
    val isRecalled: Boolean = false,
    val expiryNotice: String?,
    val isBufferedOffline: Boolean = false
)
