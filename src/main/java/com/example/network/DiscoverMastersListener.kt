/*
 * Tracks Master POS terminals found by network service discovery and keeps the client's discovered
 * list current. Each found service whose type contains the POS marker is resolved, and the result
 * becomes a DiscoveredMasterPos written into client._discoveredMasters. The failure, lost and stop
 * callbacks do nothing, so this listener only adds or replaces entries and never removes them.
 */
package com.example.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class DiscoverMastersListener(
    private val manager: NsdManager,
    private val client: KdsMeshClient
) : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onDiscoveryStarted(regType: String) {}
    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        if (serviceInfo.serviceType.contains("_dinevique-pos")) {
            manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // A resolution without a host address is dropped, so no entry is created.
                    val host = info.host?.hostAddress ?: return
                    // A null or blank service name falls back to "Master POS".
                    val serviceName = info.serviceName?.ifBlank { null } ?: "Master POS"
                    val found = DiscoveredMasterPos(serviceName = serviceName, host = host, port = info.port)
                    // Replace any earlier entry for the same host and port
                    val next = client._discoveredMasters.value.filterNot {
                        it.host == found.host && it.port == found.port
                    } + found
                    client._discoveredMasters.value = next
                }
            })
        }
    }
    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
    override fun onDiscoveryStopped(serviceType: String) {}
}
