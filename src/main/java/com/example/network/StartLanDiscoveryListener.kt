/*
 * Watches network service discovery for Master POS services and reports each resolved address to
 * the client. Found services whose type contains the POS marker are resolved, and the host address
 * and port go to client.onMasterTerminalDiscovered. All other callbacks, including failures and
 * lost services, are ignored.
 */
package com.example.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class StartLanDiscoveryListener(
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
                    // A resolution without a host address is skipped, so the client is not
                    // notified.
                    val host = info.host?.hostAddress ?: return
                    client.onMasterTerminalDiscovered(host, info.port)
                }
            })
        }
    }
    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
    override fun onDiscoveryStopped(serviceType: String) {}
}
