/*
 * Suspends to pulse a flashing flag owned by the caller, then calls one callback picked by ticket
 * status, so it must run inside a coroutine.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.Ticket
import com.example.data.model.TicketStatus
import kotlinx.coroutines.delay

// Briefly flashes the card, then advances the ticket according to its current status.
suspend fun runKdsTicketCardTap(
    ticket: Ticket,
    onStartPrep: () -> Unit,
    onMarkReady: () -> Unit,
    onBump: () -> Unit,
    isFlashing: MutableState<Boolean>,
) {
    isFlashing.value = true
    delay(100)
    isFlashing.value = false

    // READY and every status not listed here bump the ticket.
    when (ticket.status) {
        TicketStatus.NEW_TICKET -> onStartPrep()
        TicketStatus.IN_PROGRESS -> onMarkReady()
        TicketStatus.READY -> onBump()
        else -> onBump()
    }
}
