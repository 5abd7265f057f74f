/*
 * One ticket line with its quantity, seat number and optional modifier text.
 */
package com.example.network

data class InboundKdsTicketItemDto(
    val instanceId: String,
    val name: String,
    val quantity: Int,
    val seatNumber: Int,
    val modifier: String? = null
)
