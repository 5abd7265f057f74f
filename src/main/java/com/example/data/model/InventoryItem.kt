/*
 * Holds a menu item's 86 status, its routing station and its remaining par orders. The sku
 * defaults to SKU- plus the last four characters of the uppercased id, so id "burger01" gives
 * "SKU-ER01".
 */
package com.example.data.model

import java.util.Locale

/**
 * Inventory 86 menu item data class
 */
data class InventoryItem(
    val id: String,
    val name: String,
    val categoryLine: String,
    val station: Station,
    val sku: String = "SKU-${id.uppercase(Locale.ROOT).takeLast(4)}",
    val is86ed: Boolean = false,
    val eightySixedAgo: String? = null,
    val eightySixedBy: String? = null,
    val reason: String? = null,
    val syncedChannels: String? = "Synced across POS 1, POS 2, POS Expo, Handheld 04, Storefront",
    val parRemainingOrders: Int? = null
) {
    /**
     * Builds an item that is not 86ed, with a required par count and the same derived sku.
     */
    constructor(
        id: String,
        name: String,
        parRemainingOrders: Int,
        categoryLine: String,
        station: Station
    ) : this(
        id = id,
        name = name,
        categoryLine = categoryLine,
        station = station,
        sku = "SKU-${id.uppercase(Locale.ROOT).takeLast(4)}",
        is86ed = false,
        parRemainingOrders = parRemainingOrders
    )
}
