package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Ticket
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsSurfaceContainerHighest
import com.example.ui.theme.KdsSurfaceContainerLow

/** Bumped tickets in the recall window; only restorable, unexpired ones can be tapped. */
@Composable
fun RecallScreen(
    activeTickets: List<Ticket>,
    recallTickets: List<Ticket>,
    currentTimeEpochMs: Long,
    onRecallTicketClicked: (Ticket) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "RECALL BUFFER ${recallTickets.size} • ACTIVE ${activeTickets.size}",
            color = KdsIvory,
            fontWeight = FontWeight.Bold
        )
        if (recallTickets.isEmpty()) {
            Text("No bumped tickets in the recall buffer", color = KdsMutedMid, fontSize = 18.sp)
        }
        recallTickets.forEach { ticket ->
            val canRecall = ticket.isRestorable && !ticket.isExpired(currentTimeEpochMs)
            val minutesLeft = ticket.getRemainingRecallMinutes(currentTimeEpochMs)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (canRecall) KdsSurfaceContainerLow else KdsSurfaceContainerHighest)
                    .clickable(enabled = canRecall) { onRecallTicketClicked(ticket) }
                    .padding(12.dp)
                    .testTag("recall_${ticket.ticketNumber}"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (canRecall) Icons.Default.History else Icons.Default.Lock,
                    contentDescription = if (canRecall) "Recall" else "Locked",
                    tint = if (canRecall) KdsAmber else KdsMutedMid
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text("#${ticket.ticketNumber} • ${ticket.tableLabel}", color = KdsIvory, fontWeight = FontWeight.Bold)
                    ticket.bumpedAgoText?.let { Text(it, color = KdsMutedMid, fontSize = 13.sp) }
                    ticket.expiryNotice?.let { Text(it, color = KdsAlert, fontSize = 13.sp) }
                }
                Text(
                    text = if (canRecall) "${minutesLeft ?: 0} min left" else "LOCKED",
                    color = if (canRecall) KdsAmber else KdsAlert,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
