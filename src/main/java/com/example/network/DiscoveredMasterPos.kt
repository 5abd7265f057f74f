/*
 * Service name, host and port of a master POS found on the network.
 */
package com.example.network

data class DiscoveredMasterPos(
    val serviceName: String,
    val host: String,
    val port: Int
)
