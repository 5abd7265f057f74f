/*
 * Renders the settings tab as a scrolling column of cards covering connection state, the paired
 * terminal, sound, the offline buffer and the audit log. All actions go out through no-argument
 * callbacks, so the caller owns every piece of state and passes it back in as parameters. One
 * infinite transition drives two animations: a rotation shared by both sync-style button icons and
 * a pulsing alpha on the connection dot. SettingsCard and SettingsButton give each section the
 * same framing and button styling, and formatTime renders every timestamp with one pattern.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.KdsTerminalConfig
import com.example.data.model.AuditLogEntry
import com.example.data.model.Ticket
import com.example.data.repository.ConnectionStatus
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsSlate
import com.example.ui.theme.KdsSuccess
import com.example.ui.theme.KdsSurfaceContainerLow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the animated State at the call site, so the calling composable recomposes on each
 * animation frame while the value is being read.
 */
private fun syncRotationValue(syncRotation: androidx.compose.runtime.State<Float>): Float = syncRotation.value

private fun pingAlphaValue(pingAlpha: androidx.compose.runtime.State<Float>): Float = pingAlpha.value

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
            tint = KdsIvory
        )
        Text(
            text = "Force Sync Now",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Calls the no-argument callback and does not pass on the switch's new checked value, so the
 * callback has to flip the stored chime flag itself.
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
            tint = KdsIvory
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
    bufferedOfflineTicket: Ticket,
    isSyncing: Boolean,
    isRefreshingQueue: Boolean,
    connectionStatus: ConnectionStatus,
    auditLogs: List<AuditLogEntry>,
    isSoundChimeEnabled: Boolean,
    pairedConfig: KdsTerminalConfig,
    onToggleSoundChime: () -> Unit,
    onForceSyncClicked: () -> Unit,
    onRefreshQueueRequested: () -> Unit,
    onClearBufferClicked: () -> Unit,
    onResetPairing: () -> Unit,
    onSelectMidScreenStation: () -> Unit,
    onSaveManualConfig: () -> Unit,
    onClearStatusMessage: () -> Unit
) {
    // The non-null Ticket widens to SettingsScreen's Ticket? parameter, so through this path the
    // "No buffered offline ticket" branch is never shown.
    SettingsScreen(
        bufferedOfflineTicket, isSyncing, isRefreshingQueue, connectionStatus, auditLogs, isSoundChimeEnabled, pairedConfig,
        onToggleSoundChime, onForceSyncClicked, onRefreshQueueRequested, onClearBufferClicked, onResetPairing,
        onSelectMidScreenStation, onSaveManualConfig, onClearStatusMessage
    )
}

/**
 * Builds a new formatter on every call and uses the device's default time zone, with a 24-hour
 * clock. For example, 0L shows as "1970-01-01 00:00:00" on a UTC device.
 */
private fun formatTime(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(epochMs))

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    // The modifier order matters: clip comes before background so the fill gets rounded corners,
    // and padding comes after background so the fill reaches the card edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(KdsSurfaceContainerLow)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = KdsAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun SettingsButton(text: String, onClick: () -> Unit, color: androidx.compose.ui.graphics.Color = KdsSlate) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = KdsIvory)) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** Tune tab: connection, paired terminal, sync and queue refresh, chime, offline buffer, pairing, audit log. */
@Composable
fun SettingsScreen(
    bufferedOfflineTicket: Ticket?,
    isSyncing: Boolean,
    isRefreshingQueue: Boolean,
    connectionStatus: ConnectionStatus,
    auditLogs: List<AuditLogEntry>,
    isSoundChimeEnabled: Boolean,
    pairedConfig: KdsTerminalConfig,
    onToggleSoundChime: () -> Unit,
    onForceSyncClicked: () -> Unit,
    onRefreshQueueRequested: () -> Unit,
    onClearBufferClicked: () -> Unit,
    onResetPairing: () -> Unit,
    onSelectMidScreenStation: () -> Unit,
    onSaveManualConfig: () -> Unit,
    onClearStatusMessage: () -> Unit
) {
    // A single transition hosts both animations, and they run for as long as this screen stays in
    // composition, whatever the sync or connection state.
    val transition = rememberInfiniteTransition(label = "settings")
    // Linear tween from 0 to 360 over 1000 ms in the default restart mode, so 250 ms in gives 90°.
    // The jump from 360 back to 0 looks seamless because the two angles are the same.
    val syncRotation = transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "sync"
    )
    // The reverse repeat mode fades from 1 to 0.3 over 900 ms and then back again, so one full
    // pulse takes 1800 ms.
    val pingAlpha = transition.animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "ping"
    )
    // Only CONNECTED counts as connected, so every other status is drawn in the alert colour.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // verticalScroll comes before padding, so the 16 dp inset scrolls along with the content
    // instead of staying fixed around it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SettingsCard("CONNECTION") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dot pulses in both states; only its colour reflects the connection.
                Box(
                    Modifier.size(12.dp).alpha(pingAlphaValue(pingAlpha)).clip(CircleShape)
                        .background(if (isConnected) KdsSuccess else KdsAlert)
                )
                // Shows the enum constant's name exactly as declared.
                Text(connectionStatus.name, color = if (isConnected) KdsSuccess else KdsAlert, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button is disabled while a sync is running, which blocks repeated taps until
                // the caller clears isSyncing. The test tag gives UI tests a fixed handle on it.
                Button(onClick = onForceSyncClicked, enabled = !isSyncing, modifier = Modifier.testTag("force_sync")) {
                    ForceSyncButtonContent(isSyncing, syncRotation)
                }
                // Disabled while isRefreshingQueue is true, in the same way as the sync button.
                Button(onClick = onRefreshQueueRequested, enabled = !isRefreshingQueue, modifier = Modifier.testTag("refresh_queue")) {
                    RefreshQueueButtonContent(isRefreshingQueue, syncRotation)
                }
            }
        }
        SettingsCard("PAIRED TERMINAL") {
            Text("${pairedConfig.venueName} • ${pairedConfig.locationName}", color = KdsIvory, fontWeight = FontWeight.Bold)
            Text("${pairedConfig.terminalName} (${pairedConfig.terminalId})", color = KdsIvory)
            Text("Master POS ${pairedConfig.masterHost}:${pairedConfig.masterPort}", color = KdsMutedMid)
            // The pairing time goes through formatTime, so it uses the same pattern and time zone
            // as the audit log entries.
            Text("Station ${pairedConfig.assignedStation} • Paired ${formatTime(pairedConfig.pairedAtEpochMs)}", color = KdsMutedMid)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingsButton("Reset Pairing", onResetPairing, KdsAlert)
                // The label always reads GRILL, and the callback receives no station value.
                SettingsButton("Mid-Screen Station: GRILL", onSelectMidScreenStation)
                SettingsButton("Save Config", onSaveManualConfig, KdsAmber)
            }
        }
        SettingsCard("SOUND") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("New ticket chime", color = KdsIvory)
                // The switch is controlled: it only shows isSoundChimeEnabled, so it stays where
                // it is until the caller passes back a changed flag.
                Switch(
                    checked = isSoundChimeEnabled,
                    onCheckedChange = { onToggleSoundChimeAdapter(onToggleSoundChime, it) },
                    modifier = Modifier.testTag("chime_switch")
                )
            }
        }
        SettingsCard("OFFLINE BUFFER") {
            // A null ticket means there is nothing buffered. In that case only the hint is shown,
            // and the Clear Buffer button is left out.
            if (bufferedOfflineTicket == null) {
                Text("No buffered offline ticket", color = KdsMutedMid)
            } else {
                Text("Ticket #${bufferedOfflineTicket.ticketNumber} • ${bufferedOfflineTicket.tableLabel}", color = KdsIvory, fontWeight = FontWeight.Bold)
                // Each line item becomes one row; for example, quantity 2 with name Fries shows
                // "2× Fries".
                bufferedOfflineTicket.items.forEach { Text("${it.quantity}× ${it.name}", color = KdsMutedMid) }
                SettingsButton("Clear Buffer", onClearBufferClicked, KdsAmber)
            }
        }
        // The count is part of the title, so an empty list shows "AUDIT LOG (0)" with no rows
        // beneath it.
        SettingsCard("AUDIT LOG (${auditLogs.size})") {
            // Every entry is composed at once inside the scrolling column and shown in list order;
            // no lazy list is used here.
            auditLogs.forEach { entry ->
                Column {
                    Text("${entry.eventType.name} • ${entry.actor}", color = KdsIvory, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(entry.detail, color = KdsIvory, fontSize = 13.sp)
                    // The entry's payloadHash is shown exactly as stored, after a # sign and next
                    // to the formatted time.
                    Text("${formatTime(entry.timestampEpochMs)} • #${entry.payloadHash}", color = KdsMutedMid, fontSize = 11.sp)
                }
            }
        }
    }
}
