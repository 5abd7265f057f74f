package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Station
import com.example.data.repository.ConnectionStatus
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsInk
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsOnyx
import com.example.ui.theme.KdsSlate
import com.example.ui.theme.KdsSuccess
import com.example.ui.theme.KdsSurfaceContainerLow

/**
 * Top bar of every tab: title, active count, connection status and a sync button; optionally the
 * station chips of the queue filter and a back button.
 */
@Composable
fun KdsHeader(
    title: String,
    subtitle: String,
    activeCount: Int,
    connectionStatus: ConnectionStatus,
    onSyncRequested: () -> Unit,
    showStationFilter: Boolean = false,
    currentStation: Station = Station.ALL,
    onStationSelected: (Station) -> Unit = {},
    showBackButton: Boolean = false,
    onBackClicked: () -> Unit = {}
) {
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(KdsOnyx)
            .border(1.dp, Color(0x33F7F5F1))
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("kds_header"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBackButton) {
                IconButton(onClick = onBackClicked, modifier = Modifier.testTag("header_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = KdsIvory)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = KdsIvory, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(text = subtitle, color = KdsMutedMid, fontSize = 13.sp)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(KdsSlate)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(text = "$activeCount ACTIVE", color = KdsIvory, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(KdsSurfaceContainerLow)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("connection_status"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (isConnected) KdsSuccess else KdsAlert)
                )
                Text(
                    text = connectionStatus.name,
                    color = if (isConnected) KdsSuccess else KdsAlert,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            IconButton(onClick = onSyncRequested, modifier = Modifier.testTag("header_sync")) {
                Icon(Icons.Default.Sync, contentDescription = "Sync with Master POS", tint = KdsAmber)
            }
        }
        if (showStationFilter) {
            StationChipRow(currentStation, onStationSelected, tagPrefix = "station_")
        }
    }
}

/** One chip per Station, ALL included; the selected one is amber. */
@Composable
fun StationChipRow(selected: Station, onSelected: (Station) -> Unit, tagPrefix: String) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Station.entries.forEach { station ->
            val isSelected = station == selected
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) KdsAmber else KdsSlate)
                    .clickable { onSelected(station) }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag(tagPrefix + station.name)
            ) {
                Text(
                    text = station.displayName,
                    color = if (isSelected) KdsInk else KdsIvory,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
