/*
 * Lists the event types that KdsEnvelope carries and AuditLogEntry records; ordinals follow
 * declaration order, so reordering the entries changes them.
 */
package com.example.data.model

/**
 * KDS event types
 */
enum class KdsEventType {
    SYS_DISCOVERY,
    HEARTBEAT,
    ORDER_CREATE,
    ORDER_UPDATED,
    ORDER_CANCELLED,
    COURSE_FIRED,
    TICKET_RECEIVED,
    TICKET_BUMPED,
    TICKET_RECALLED,
    ITEM_86ED,
    MENU_SYNC,
    ORDER_PAID,
    ONLINE_ORDER_CREATED,
    ORDER_STATUS_UPDATE,
    ORDER_ACK,
    SYNC_ACK
}
