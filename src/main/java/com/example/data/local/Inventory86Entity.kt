/*
 * Room row for one inventory_86 item, keyed by id; KdsDao lists these by categoryLine, then name,
 * and replaces rows with a matching id.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "inventory_86")
data class Inventory86Entity(
    @PrimaryKey val id: String,
    val name: String,
    val categoryLine: String,
    val station: String,
    val sku: String,
    val is86ed: Boolean,
    val eightySixedAgo: String?,
    val eightySixedBy: String?,
    val reason: String?,
    val syncedChannels: String?,
    val parRemainingOrders: Int?
)
