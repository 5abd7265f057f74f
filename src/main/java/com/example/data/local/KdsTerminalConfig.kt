/*
 * Holds one terminal's pairing and connection settings as an immutable value; the defaults
 * describe an unpaired terminal on port 8080 at station GRILL.
 */
package com.example.data.local

data class KdsTerminalConfig(
    val isPaired: Boolean = false,
    val masterHost: String = "",
    val masterPort: Int = 8080,
    val tenantId: String = "",
    val locationId: String = "",
    val venueName: String = "",
    val locationName: String = "",
    val terminalId: String = "",
    val terminalName: String = "Kitchen Display",
    val lanSharedSecret: String = "",
    val assignedStation: String = "GRILL",
    val pairedAtEpochMs: Long = 0L
)
