/*
 * Writes like ConnectionStatusCollector does, but drops any status emitted while the repository's
 * _isPaired is false.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class PairedConnectionStatusCollector(
    private val repository: KdsRepository
) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(value: ConnectionStatus) {
        // The check runs at each emit, and a status dropped while unpaired is not kept for later.
        if(repository._isPaired.value) {
            repository._connectionStatus.value = value
        }
    }
}
