/*
 * Inbound item-86 event where only itemId is required; the defaults give a fresh random UUID event
 * id, type "ITEM_86ED", and is86ed true.
 */
package com.example.network

import java.util.UUID

data class Inbound86BroadcastFrameDto(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: String = "ITEM_86ED",
    val itemId: String,
    val itemName: String? = null,
    val is86ed: Boolean = true,
    val reason: String? = null,
    val station: String? = null
)
