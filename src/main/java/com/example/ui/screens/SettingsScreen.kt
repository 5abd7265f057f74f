package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.KdsTerminalConfig
import com.example.data.model.Ticket
import com.example.data.repository.ConnectionStatus
import com.example.ui.theme.kdsIvory

/**
 * Reading .value here, during composition, makes the calling composable recompose on every change
 * of the animated angle.
 */
private fun syncRotationValue(syncRotation: androidx.compose.runtime.State<Float>): Float = syncRotation.value

private fun pingAlphaValue(pingAlpha: androidx.compose.runtime.State<Float>): Float = pingAlpha.value

/**
 * Declared on RowScope so it can be passed as button content; the inner Row still sets its own
 * spacing and alignment.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.ForceSyncButtonContent(
    isSyncing: Boolean,
    syncRotation: androidx.compose.runtime.State<Float>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = "Sync",
            modifier = Modifier.size(20.dp)
                .rotate(if (isSyncing) syncRotationValue(syncRotation) else 0f),
            tint = kdsIvory
        )
        Text(
            text = "Force Sync Now",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The checked value is ignored and every call toggles, so the result depends only on how many
 * times this runs.
 */
fun onToggleSoundChimeAdapter(onToggleSoundChime: () -> Unit, checked: Boolean) {
    onToggleSoundChime()
}

@Composable
fun androidx.compose.foundation.layout.RowScope.RefreshQueueButtonContent(
    isRefreshingQueue: Boolean,
    syncRotation: androidx.compose.runtime.State<Float>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            modifier = Modifier.size(24.dp)
                .rotate(if (isRefreshingQueue) syncRotationValue(syncRotation) else 0f),
            tint = kdsIvory
        )
        Text(
            text = "Refresh Queue",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

fun emptyAction0() {}

fun emptyAction1() {}

fun emptyAction2() {}

// Re-invokes SettingsScreen with the same arguments.
@Composable
fun SettingsScreenCall(
    ticket: Ticket,
    showSoundChime: Boolean,
    isOnline: Boolean,
    connectionStatus: ConnectionStatus,
    queue: List<Ticket>,
    isRefreshingQueue: Boolean,
    kdsConfig: KdsTerminalConfig,
    onToggleSoundChime: () -> Unit,
    onSyncNow: () -> Unit,
    onRefreshQueue: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit
) {
    // Arguments are positional, and the seven lambdas share one type, so a change in
    // SettingsScreen's parameter order would swap handlers without a compile error.
    SettingsScreen(
        ticket, showSoundChime, isOnline, connectionStatus, queue, isRefreshingQueue, kdsConfig,
        onToggleSoundChime, onSyncNow, onRefreshQueue, onAction3, onAction4,
        onAction5, onAction6, onAction7
    )
}
