/*
 * Holds one ticket line item. seatNumber defaults to 1, and modifier and prepStation default to
 * null.
 */
package com.example.network.model

data class InboundTicketItemDto(
    val instanceId: String,
    val name: String,
    val quantity: Int,
    val seatNumber: Int = 1,
    val modifier: String? = null,
    val prepStation: String? = null
)
