/*
 * Immutable line item on a ticket. Each instance gets a fresh random UUID unless one is supplied,
 * so otherwise identical items compare unequal by default.
 */
package com.example.data.model

import java.util.UUID

data class TicketItem(
    val itemInstanceUuid: String = UUID.randomUUID().toString(),
    val itemId: String = "menu-item",
    val name: String,
    val quantity: Int,
    val prepStation: Station = Station.GRILL,
    val modifier: String? = null,
    val isModifierAlert: Boolean = false,
    val isStrikethrough: Boolean = false,
    val seatNumber: Int = 1,
    /** The course the item is fired with (1 = first course). */
    val courseIndex: Int = 1
)
