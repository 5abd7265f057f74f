/*
 * Renders the kitchen display's pairing form and hands the entered values to the caller rather
 * than doing any networking itself. The caller supplies the discovered terminals, the in-progress
 * flag and any error text, and it decides what scanning and pairing actually do. The form fields
 * live in remembered local state, and tapping a discovered terminal copies its host and port into
 * them. While isPairing is true, every input, the scan button and each tappable row is disabled,
 * and the submit button shows a spinner instead of its label.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Station
import com.example.network.DiscoveredMasterPos
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsInk
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsOnyx
import com.example.ui.theme.KdsSlate
import com.example.ui.theme.KdsSurfaceContainer
import com.example.ui.theme.KdsSurfaceContainerHigh
import com.example.ui.theme.KdsSurfaceContainerLow
import kotlin.text.take
import kotlin.text.toIntOrNull

/**
 * Setup wizard for the Kitchen Display System.
 * Lets the kitchen staff discover/pair with a Master POS using a 6-digit pairing code.
 */
@Composable
fun KdsPairingScreen(
    discoveredMasters: List<DiscoveredMasterPos>,
    isPairing: Boolean,
    pairingError: String?,
    onScanNetwork: () -> Unit,
    onPairWithMaster: (host: String, port: Int, code: String, station: Station, deviceName: String) -> Unit
) {
    // Host starts empty, so the pair button stays disabled until the user types an address or taps
    // a discovered terminal.
    var host by remember { mutableStateOf("") }
    // The port is held as text so the field can be empty while the user edits it. It is converted
    // to an Int only when the pair button is clicked.
    var portText by remember { mutableStateOf("8080") }
    // This field holds digits only, at most six. Its onValueChange filter enforces that, and
    // canPair relies on it.
    var pairingCode by remember { mutableStateOf("") }
    // This default name is sent as-is if the user never edits the field. The name is not trimmed
    // or checked for blank before it is sent.
    var deviceName by remember { mutableStateOf("Kitchen Display 1") }
    // GRILL is preselected, so a station is always passed to onPairWithMaster even if the user
    // never taps a chip.
    var selectedStation by remember { mutableStateOf(Station.GRILL) }

    // The list is built once per composition and not rebuilt on recomposition. Its order sets the
    // left-to-right order of the station chips.
    val allStations = remember {
        listOf(Station.GRILL, Station.FRY, Station.SALAD, Station.PASTRY, Station.BAR, Station.EXPO, Station.COUNTER)
    }

    // All four text fields share this one color set, so changing it restyles the whole form.
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = KdsIvory,
        unfocusedTextColor = KdsIvory,
        cursorColor = KdsAmber,
        focusedBorderColor = KdsAmber,
        unfocusedBorderColor = KdsSlate,
        focusedLabelColor = KdsAmber,
        unfocusedLabelColor = KdsMutedMid
    )

    // The status and navigation bar padding keeps the centered form clear of system bars on
    // edge-to-edge layouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KdsOnyx)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Because widthIn comes before fillMaxWidth, the column fills the available width but
        // never exceeds 620dp. For example, a 1000dp-wide tablet gets a 620dp column, while a
        // 360dp phone gets 360dp. The scroll is applied before the padding, so the 24dp inset
        // scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(KdsAmber),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.RestaurantMenu, contentDescription = "KDS Setup", modifier = Modifier.size(26.dp), tint = KdsInk)
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = "DINEVIQUE KDS", color = KdsAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Text(text = "Connect Kitchen Display to Master POS", color = KdsIvory, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }

            Text(
                text = "Select a discovered Master POS terminal on this Wi-Fi network or enter its LAN IP and 6-digit pairing code shown on the Master POS lock screen.",
                color = KdsMutedMid,
                fontSize = 14.sp
            )

            // The banner appears only when the error is non-null and has non-whitespace
            // characters. An empty or blank string shows nothing. The isNullOrBlank contract
            // smart-casts pairingError to String, which is why it can be passed to Text directly.
            if (!pairingError.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(KdsAlert.copy(alpha = 0.16f))
                        .border(1.dp, KdsAlert, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = pairingError, color = KdsIvory, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            // Discovery card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(KdsSurfaceContainerLow)
                    .border(1.dp, KdsSurfaceContainerHigh, RoundedCornerShape(12.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Default.Radar, contentDescription = null, modifier = Modifier.size(18.dp), tint = KdsAmber)
                        Text(text = "Discovered Master POS Terminals", color = KdsIvory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // This button only invokes the caller's callback. Results arrive later through
                    // discoveredMasters on recomposition.
                    OutlinedButton(onClick = onScanNetwork, enabled = !isPairing) {
                        Text("Scan Network", color = KdsAmber)
                    }
                }

                // This hint is shown whenever the caller's list is empty, whether or not a scan is
                // still running.
                if (discoveredMasters.isEmpty()) {
                    Text(
                        text = "Searching local Wi-Fi for _dinevique-pos._tcp. You can also enter the Master POS IP below.",
                        color = KdsMutedMid,
                        fontSize = 13.sp
                    )
                } else {
                    discoveredMasters.forEach { pos ->
                        // Tapping a discovered terminal fills in its host and port
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(KdsSurfaceContainer)
                                .border(1.dp, KdsAmber.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                .clickable(enabled = !isPairing) {
                                    // Both fields are overwritten, replacing anything the user
                                    // typed. The pairing code, device name and station are left
                                    // unchanged.
                                    host = pos.host
                                    portText = pos.port.toString()
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(pos.serviceName, color = KdsIvory, fontWeight = FontWeight.SemiBold)
                                // Showing host and port lets the user tell apart terminals that
                                // share a service name.
                                Text("${pos.host}:${pos.port}", color = KdsMutedMid, fontSize = 12.sp)
                            }
                            Text("Use", color = KdsAmber, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Connection setup card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(KdsSurfaceContainerLow)
                    .border(1.dp, KdsSurfaceContainerHigh, RoundedCornerShape(12.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The host is free text with no format check. The only requirement before
                    // pairing is that it is not blank.
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it },
                        modifier = Modifier.weight(2f),
                        enabled = !isPairing,
                        label = { Text("Master POS IP") },
                        placeholder = { Text("LAN IP address") },
                        leadingIcon = { Icon(Icons.Default.Wifi, contentDescription = null) },
                        singleLine = true,
                        colors = textFieldColors
                    )
                    // Non-digits are stripped, so pasting "80a80" yields "8080". There is no
                    // length limit: an empty value, or one too large for Int such as
                    // "99999999999", makes toIntOrNull return null in the click handler and falls
                    // back to 8080. In-range numbers of any size, such as 70000, pass through
                    // unchanged.
                    OutlinedTextField(
                        value = portText,
                        onValueChange = { portText = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.weight(1f),
                        enabled = !isPairing,
                        label = { Text("Port") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = textFieldColors
                    )
                }

                // Filtering happens before truncation, so pasting "12-34-567" becomes "1234567"
                // and then "123456". A seventh typed digit is silently dropped.
                OutlinedTextField(
                    value = pairingCode,
                    onValueChange = { pairingCode = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isPairing,
                    label = { Text("Pairing Code") },
                    placeholder = { Text("6-digit code") },
                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = textFieldColors
                )

                // The device name is not filtered or length-limited and is passed through exactly
                // as typed.
                OutlinedTextField(
                    value = deviceName,
                    onValueChange = { deviceName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isPairing,
                    label = { Text("Device Name") },
                    singleLine = true,
                    colors = textFieldColors
                )

                Text(text = "Assigned Kitchen Station", color = KdsIvory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Horizontal scrolling lets the chips run past the card edge on narrow screens
                // instead of wrapping or being clipped.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip compares itself with selectedStation on every recomposition.
                    // Tapping a chip sets the new selection, which recolors the old chip and the
                    // new one, so exactly one chip is highlighted at a time.
                    allStations.forEach { station ->
                        val selected = station == selectedStation
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) KdsAmber else KdsSlate)
                                .clickable(enabled = !isPairing) { selectedStation = station }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = station.displayName,
                                color = if (selected) KdsInk else KdsIvory,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                val canPair = !isPairing && host.isNotBlank() && pairingCode.length == 6
                Button(
                    onClick = { onPairWithMaster(host, portText.toIntOrNull() ?: 8080, pairingCode, selectedStation, deviceName) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canPair,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = KdsAmber, contentColor = KdsInk)
                ) {
                    // canPair already includes !isPairing, so the button is disabled whenever the
                    // spinner shows. The spinner only signals progress; the button cannot be
                    // clicked again.
                    if (isPairing) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = KdsInk, strokeWidth = 2.dp)
                    } else {
                        Text("Pair Display & Connect", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
