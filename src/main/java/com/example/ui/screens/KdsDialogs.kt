package com.example.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.data.model.InventoryItem
import com.example.data.model.Ticket
import com.example.ui.theme.KdsAlert
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsMutedMid
import com.example.ui.theme.KdsSurfaceContainerHigh

@Composable
fun RecallConfirmationDialog(
    ticket: Ticket,
    onConfirmRecall: () -> Unit,
    onDismissDialog: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissDialog,
        containerColor = KdsSurfaceContainerHigh,
        title = { Text("Recall Ticket #${ticket.ticketNumber}?", color = KdsIvory) },
        text = { Text("${ticket.tableLabel} goes back on the queue as a new ticket.", color = KdsMutedMid) },
        confirmButton = { TextButton(onClick = onConfirmRecall) { Text("Recall", color = KdsAmber) } },
        dismissButton = { TextButton(onClick = onDismissDialog) { Text("Cancel", color = KdsIvory) } }
    )
}

@Composable
fun EightySixConfirmationDialog(
    item: InventoryItem,
    selectedReason: String,
    onReasonChanged: (String) -> Unit,
    onConfirm86: () -> Unit,
    onDismiss86: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss86,
        containerColor = KdsSurfaceContainerHigh,
        title = { Text("86 ${item.name}?", color = KdsIvory) },
        text = {
            OutlinedTextField(
                value = selectedReason,
                onValueChange = onReasonChanged,
                label = { Text("Reason") },
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = onConfirm86) { Text("Confirm 86", color = KdsAlert) } },
        dismissButton = { TextButton(onClick = onDismiss86) { Text("Cancel", color = KdsIvory) } }
    )
}
