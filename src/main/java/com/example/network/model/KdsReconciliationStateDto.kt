/*
 * Network snapshot of active tickets and eighty-sixed items, with server time and sequence.
 */
package com.example.network.model

data class KdsReconciliationStateDto(
    val activeTickets: List<InboundTicketFrameDto>,
    val eightySixedItemIds: List<String>,
    val serverTimeEpochMs: Long,
    val highestSequence: Int,
)
