package com.example.ui.viewmodel

import com.example.data.model.InventoryItem
import com.example.data.model.Station
import com.example.data.model.Ticket

enum class KdsTab { QUEUE, RECALL, INVENTORY_86, SETTINGS }

data class KdsUiState(
    val currentTab: KdsTab = KdsTab.QUEUE,
    val selectedQueueStation: Station = Station.GRILL,
    val selectedInventoryStation: Station = Station.GRILL,
    val inventorySearchQuery: String = "",
    val isSoundChimeEnabled: Boolean = true,
    val currentTimeEpochMs: Long = System.currentTimeMillis(),
    val recallDialogTicket: Ticket? = null,
    val actionSheet86Item: InventoryItem? = null,
    val actionSheet86Reason: String = "",
    val statusMessage: String? = null,
    val isSyncing: Boolean = false,
    val isRefreshingQueue: Boolean = false,
    val isPairing: Boolean = false,
    val pairingError: String? = null
)
