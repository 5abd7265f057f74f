/*
 * Fixed set of six ticket states; ordinals follow declaration order.
 */
package com.example.data.model

enum class TicketStatus {
    NEW_TICKET, IN_PROGRESS, READY, PAID, BUMPED, CANCELLED
}
