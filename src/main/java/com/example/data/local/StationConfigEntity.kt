package com.example.data.local

/**
 * Station configurations and terminal options.
 */
data class StationConfigEntity(
    val terminalId: String = "kds-node-01",
    val selectedQueueStation: String = "GRILL",
    val selectedInventoryStation: String = "GRILL",
    val isSoundChimeEnabled: Boolean = true,
    val completedTodayCount: Int = 47
)
