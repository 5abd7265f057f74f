/*
 * Writes every emitted ConnectionStatus straight into the repository's _connectionStatus, with no
 * filtering.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStatusCollector(
    private val repository: KdsRepository
) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(value: ConnectionStatus) {
        repository._connectionStatus.value = value
    }
}
