package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.InventoryItem
import com.example.data.model.Station
import com.example.ui.components.StationChipRow
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsSuccess
import com.example.ui.theme.KdsSurfaceContainerLow

/** The 86 board: the 86'd items of the chosen station with Restore, and the quick-risk menu items. */
@Composable
fun Inventory86Screen(
    filtered86List: List<InventoryItem>,
    quickRiskItems: List<InventoryItem>,
    selectedStation: Station,
    searchQuery: String,
    onStationSelected: (Station) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onOpenActionSheet: (InventoryItem) -> Unit,
    onResolveRestore: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        StationChipRow(selectedStation, onStationSelected, tagPrefix = "inventory_station_")
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChanged,
            label = { Text("Search 86 items") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text("86'D ITEMS (${filtered86List.size})", color = KdsAlert, fontWeight = FontWeight.Bold)
        if (filtered86List.isEmpty()) {
            Text("Nothing 86'd for this station", color = KdsMutedMid)
        }
        filtered86List.forEach { item ->
            ItemRow(item) {
                item.reason?.let { Text("Reason: $it", color = KdsIvory, fontSize = 13.sp) }
                Text(
                    listOfNotNull(item.eightySixedBy?.let { "By $it" }, item.eightySixedAgo).joinToString(" • "),
                    color = KdsMutedMid,
                    fontSize = 12.sp
                )
                item.syncedChannels?.let { Text(it, color = KdsSuccess, fontSize = 12.sp) }
            }
            Button(
                onClick = { onResolveRestore(item.id) },
                colors = ButtonDefaults.buttonColors(containerColor = KdsSuccess, contentColor = KdsIvory),
                modifier = Modifier.testTag("restore_${item.id}")
            ) { Text("Restore") }
        }
        Text("QUICK-RISK MENU ITEMS (${quickRiskItems.size})", color = KdsAmber, fontWeight = FontWeight.Bold)
        quickRiskItems.forEach { item ->
            ItemRow(item) {
                item.parRemainingOrders?.let { Text("$it orders left at par", color = KdsMutedMid, fontSize = 12.sp) }
            }
            Button(
                onClick = { onOpenActionSheet(item) },
                colors = ButtonDefaults.buttonColors(containerColor = KdsAlert, contentColor = KdsIvory),
                modifier = Modifier.testTag("eighty_six_${item.id}")
            ) { Text("86 ${item.name}") }
        }
    }
}

@Composable
private fun ItemRow(item: InventoryItem, details: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(KdsSurfaceContainerLow)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = KdsIvory, fontWeight = FontWeight.Bold)
            Text("${item.categoryLine} • SKU ${item.sku}", color = KdsMutedMid, fontSize = 12.sp)
            details()
        }
    }
}
