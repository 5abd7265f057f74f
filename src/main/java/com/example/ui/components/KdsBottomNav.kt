/*
 * Draws a full-width bottom bar with three labelled tabs on the left, and a connection status
 * panel plus an icon-only settings tab on the right. It keeps no state of its own. The caller
 * passes the selected KdsTab and the recall count, and a tap only reports the tapped tab through
 * onTabSelect. The highlight therefore moves only when the caller recomposes with a new
 * currentTab. Each tab gets its active flag by comparing currentTab with its own KdsTab value, and
 * that one flag switches its border, tint and font weight together.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewKanban
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.KdsAmber
import com.example.ui.theme.KdsIvory
import com.example.ui.theme.KdsInk
import com.example.ui.theme.KdsOnyx
import com.example.ui.theme.KdsSlate
import com.example.ui.theme.KdsSuccess
import com.example.ui.theme.KdsSurfaceContainerLow
import com.example.ui.theme.KdsTertiary
import com.example.ui.viewmodel.KdsTab

/**
 * Tapping an already selected tab still calls onTabSelect with the same value, so the caller
 * decides whether a repeat tap does anything. If currentTab matches none of QUEUE, RECALL,
 * INVENTORY_86 or SETTINGS, every tab draws in its inactive style.
 */
@Composable
fun KdsBottomNav(
    currentTab: KdsTab,
    recallCount: Int,
    onTabSelect: (KdsTab) -> Unit
) {
    // The background and border come before navigationBarsPadding, so they also cover the system
    // navigation bar inset. Only the content is pushed up above that inset and then padded by 16dp
    // horizontally and 8dp vertically.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(KdsOnyx.copy(alpha = 0.98f))
            .border(1.dp, Color(0x33F7F5F1))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("kds_bottom_nav"),
        contentAlignment = Alignment.TopStart
    ) {
        // The row is 68dp tall and each tab is 64dp, which leaves 2dp above and below a centred
        // tab. SpaceBetween pins the tab group to the left edge and the status and settings group
        // to the right edge, with all spare width between them.
        Row(
            modifier = Modifier.fillMaxWidth().height(68.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tab group
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Queue Tab
                val isQueueActive = currentTab == KdsTab.QUEUE
                // Modifier order matters here. clip comes before background and clickable, so the
                // fill and the tap ripple follow the 8dp rounded corners. clickable comes before
                // padding, so the 16dp side padding is part of the tappable area. When the tab is
                // inactive, the border is 0dp wide and transparent, which keeps the same chain in
                // both states while drawing no outline.
                Row(
                    modifier = Modifier
                        .height(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(KdsSlate)
                        .border(
                            width = if (isQueueActive) 2.dp else 0.dp,
                            color = if (isQueueActive) KdsAmber else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onTabSelect(KdsTab.QUEUE) }
                        .padding(horizontal = 16.dp)
                        .testTag("tab_queue"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon tint follows the same active flag as the label, so icon and text
                    // always switch colour together.
                    Icon(
                        imageVector = Icons.Default.ViewKanban,
                        contentDescription = "Queue",
                        modifier = Modifier.size(26.dp),
                        tint = if (isQueueActive) KdsAmber else KdsIvory
                    )
                    // The label changes both colour and weight with the active flag: Bold in amber
                    // when selected, SemiBold in ivory otherwise.
                    Text(
                        text = "QUEUE",
                        color = if (isQueueActive) KdsAmber else KdsIvory,
                        fontSize = 17.sp,
                        fontWeight = if (isQueueActive) FontWeight.Bold else FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                }

                // Recall Tab
                val isRecallActive = currentTab == KdsTab.RECALL
                // This tab follows the same modifier pattern as the queue tab, but it compares
                // against KdsTab.RECALL and reports KdsTab.RECALL on tap.
                Row(
                    modifier = Modifier
                        .height(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(KdsSlate)
                        .border(
                            width = if (isRecallActive) 2.dp else 0.dp,
                            color = if (isRecallActive) KdsAmber else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onTabSelect(KdsTab.RECALL) }
                        .padding(horizontal = 16.dp)
                        .testTag("tab_recall"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icons.Default is the filled icon set, matching the filled imports above.
                    Icon(
                        imageVector = Icons.Default.History,
                        contentDescription = "Recall",
                        modifier = Modifier.size(26.dp),
                        tint = if (isRecallActive) KdsAmber else KdsIvory
                    )
                    // The badge after this label sits inside the same clickable row, so tapping
                    // the count also selects the recall tab.
                    Text(
                        text = "RECALL",
                        color = if (isRecallActive) KdsAmber else KdsIvory,
                        fontSize = 17.sp,
                        fontWeight = if (isRecallActive) FontWeight.Bold else FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                    // Badge pill showing recall count
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(KdsAmber)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The count is printed as given with toString, with no clamping or hiding.
                        // A count of 0 shows "0", a negative value shows its minus sign, and a
                        // large value such as 1234 widens the pill by four digits.
                        Text(
                            text = recallCount.toString(),
                            color = KdsInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // 86 Items Tab
                val is86Active = currentTab == KdsTab.INVENTORY_86
                // This tab works like the other two labelled tabs and reports KdsTab.INVENTORY_86.
                // Its test tag is "tab_86_items".
                Row(
                    modifier = Modifier
                        .height(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(KdsSlate)
                        .border(
                            width = if (is86Active) 2.dp else 0.dp,
                            color = if (is86Active) KdsAmber else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onTabSelect(KdsTab.INVENTORY_86) }
                        .padding(horizontal = 16.dp)
                        .testTag("tab_86_items"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description "86 Items" is the label read out by accessibility
                    // services for this icon.
                    Icon(
                        imageVector = Icons.Default.Block,
                        contentDescription = "86 Items",
                        modifier = Modifier.size(26.dp),
                        tint = if (is86Active) KdsAmber else KdsIvory
                    )
                    // This label has no badge, so the row holds only the icon and the text.
                    Text(
                        text = "86 ITEMS",
                        color = if (is86Active) KdsAmber else KdsIvory,
                        fontSize = 17.sp,
                        fontWeight = if (is86Active) FontWeight.Bold else FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }

            // Connection / Settings Group
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Connection status display
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(KdsSurfaceContainerLow)
                        .border(1.dp, Color(0x33F7F5F1), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Status indicator dot
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(KdsSuccess)
                    )
                    // Stacked status details
                    Column {
                        // The node name is fixed text. No parameter of this function changes it,
                        // and the status dot's colour is always KdsSuccess.
                        Text(
                            text = "KDS NODE 01",
                            color = KdsIvory,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The status line is also fixed text. It uses a monospace font at 10sp in
                        // the tertiary colour, below the 12sp bold node name.
                        Text(
                            text = "STABLE • 12ms",
                            color = KdsTertiary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // Settings Tab
                val isSettingsActive = currentTab == KdsTab.SETTINGS
                // Unlike the labelled tabs, this is a fixed 64 by 64dp square with no inner
                // padding, and its icon is centred. It uses the same clip, background, conditional
                // border and clickable order, so its rounded outline and tap area match the other
                // tabs.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(KdsSlate)
                        .border(
                            width = if (isSettingsActive) 2.dp else 0.dp,
                            color = if (isSettingsActive) KdsAmber else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onTabSelect(KdsTab.SETTINGS) }
                        .testTag("tab_settings"),
                    contentAlignment = Alignment.Center
                ) {
                    // There is no visible text on this tab, so the content description "Routing
                    // Settings" is its only accessible label. The icon is 28dp, slightly larger
                    // than the 26dp icons on the labelled tabs.
                    Icon(
                        imageVector = Icons.Default.Tune,
                        contentDescription = "Routing Settings",
                        modifier = Modifier.size(28.dp),
                        tint = if (isSettingsActive) KdsAmber else KdsIvory
                    )
                }
            }
        }
    }
}
