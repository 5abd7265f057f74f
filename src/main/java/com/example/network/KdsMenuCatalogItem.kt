/*
 * Menu entry carrying its category, prep Station and 86ed flag.
 */
package com.example.network

import com.example.data.model.Station

data class KdsMenuCatalogItem(
    val itemId: String,
    val name: String,
    val category: String,
    val prepStation: Station,
    val is86ed: Boolean
)
