/*
 * Two link states that the collectors copy into KdsRepository: connected, or offline and retrying.
 */
package com.example.data.repository

enum class ConnectionStatus {
    CONNECTED,
    OFFLINE_RETRYING
}
