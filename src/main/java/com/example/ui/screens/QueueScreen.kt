package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Ticket
import com.example.data.model.TicketItem
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsInfo
import com.example.ui.theme.KdsInk
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsPendingOchre
import com.example.ui.theme.KdsSlate
import com.example.ui.theme.KdsSuccess
import com.example.ui.theme.KdsSurfaceContainerLow
import kotlinx.coroutines.launch

/** Under 5 minutes on time, under 10 aging, then late; the label is the elapsed mm:ss. */
fun agingPillStyle(elapsedSeconds: Long): AgingPillStyle {
    val label = "%d:%02d".format(elapsedSeconds / 60, elapsedSeconds % 60)
    return when {
        elapsedSeconds < 5 * 60 -> AgingPillStyle(label, KdsSuccess, KdsIvory)
        elapsedSeconds < 10 * 60 -> AgingPillStyle(label, KdsPendingOchre, KdsInk)
        else -> AgingPillStyle(label, KdsAlert, KdsIvory)
    }
}

/** The live queue: a summary line and one card per active ticket, in the repository's order (newest first). */
@Composable
fun QueueScreen(
    activeTickets: List<Ticket>,
    completedToday: Int,
    activeEightySixesCount: Int,
    currentTimeEpochMs: Long,
    onBumpClicked: (Ticket) -> Unit,
    onMarkReadyClicked: (Ticket) -> Unit,
    onReportIssueClicked: (TicketItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.testTag("queue_summary")) {
            Text("ACTIVE ${activeTickets.size}", color = KdsIvory, fontWeight = FontWeight.Bold)
            Text("COMPLETED TODAY $completedToday", color = KdsSuccess, fontWeight = FontWeight.Bold)
            Text("86'D $activeEightySixesCount", color = KdsAlert, fontWeight = FontWeight.Bold)
        }
        if (activeTickets.isEmpty()) {
            Text("No active tickets for this station", color = KdsMutedMid, fontSize = 18.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            activeTickets.forEach { ticket ->
                TicketCard(ticket, currentTimeEpochMs, onBumpClicked, onMarkReadyClicked, onReportIssueClicked)
            }
        }
    }
}

@Composable
private fun TicketCard(
    ticket: Ticket,
    currentTimeEpochMs: Long,
    onBumpClicked: (Ticket) -> Unit,
    onMarkReadyClicked: (Ticket) -> Unit,
    onReportIssueClicked: (TicketItem) -> Unit
) {
    val scope = rememberCoroutineScope()
    val isFlashing = remember { mutableStateOf(false) }
    val pill = agingPillStyle(ticket.getElapsedSeconds(currentTimeEpochMs))
    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFlashing.value) KdsAmber else KdsSurfaceContainerLow)
            .border(2.dp, if (ticket.isRecalled) KdsInfo else KdsSlate, RoundedCornerShape(10.dp))
            .clickable {
                // Start prep and mark ready both go through onMarkReadyClicked; READY bumps.
                scope.launch {
                    runKdsTicketCardTap(
                        ticket = ticket,
                        onStartPrep = { onMarkReadyClicked(ticket) },
                        onMarkReady = { onMarkReadyClicked(ticket) },
                        onBump = { onBumpClicked(ticket) },
                        isFlashing = isFlashing
                    )
                }
            }
            .padding(12.dp)
            .testTag("ticket_${ticket.ticketNumber}"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("#${ticket.ticketNumber}", color = KdsIvory, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(pill.background)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text(pill.label, color = pill.foreground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            if (ticket.isRecalled) {
                Text("RECALLED", color = KdsInfo, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text("${ticket.tableLabel} • Server ${ticket.serverEmployeeId}", color = KdsMutedMid, fontSize = 13.sp)
        Text(ticket.status.name, color = KdsAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        ticket.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = (if (item.isModifierAlert) "⚠ " else "") + "${item.quantity}× ${item.name}",
                        color = if (item.isModifierAlert) KdsAlert else KdsIvory,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = if (item.isStrikethrough) TextDecoration.LineThrough else null
                    )
                    item.modifier?.let {
                        Text(it, color = if (item.isModifierAlert) KdsAlert else KdsMutedMid, fontSize = 12.sp)
                    }
                }
                IconButton(onClick = { onReportIssueClicked(item) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.ReportProblem, contentDescription = "Report issue ${item.name}", tint = KdsMutedMid)
                }
            }
        }
    }
}
