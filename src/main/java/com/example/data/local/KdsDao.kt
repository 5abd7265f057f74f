/*
 * Declares the Room queries for tickets, 86ed items, audit logs and station config. The observe
 * methods return Flows that re-emit when their table changes, and the get methods read once on the
 * calling thread. Ticket, item and config writes replace on conflict, while audit writes ignore
 * conflicts.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KdsDao {
    // --- TICKET QUERIES ---

    // Queries non-recalled tickets with status ACTIVE, ELAPSED, or MERGED, ordered by priority and elapsed time
    @Query("""
        SELECT * FROM kds_tickets 
        WHERE status IN ('ACTIVE', 'ELAPSED', 'MERGED') AND isRecalled = 0
        ORDER BY 
            CASE priorityClass 
                WHEN 'ALLERGY' THEN 0 
                WHEN 'VIP' THEN 1 
                ELSE 2 
            END ASC, 
            elapsedTimeSeconds DESC
    """)
    /**
     * For example, an ALLERGY ticket at 60 s comes before a VIP ticket at 900 s, because the
     * priority rank is compared before elapsed time.
     */
    fun observeActiveTickets(): Flow<List<KitchenTicketEntity>>

    // Queries recalled tickets
    @Query("SELECT * FROM kds_tickets WHERE isRecalled = 1 AND status IN ('BUMPED', 'RECALLED') ORDER BY lastRecallTimeEpochMs DESC")
    fun observeRecallTickets(): Flow<List<KitchenTicketEntity>>

    // Queries the first ticket buffered while offline
    @Query("SELECT * FROM kds_tickets WHERE status = 'OFFLINE_BUFFERED' ORDER BY priorityWeight ASC, arrivalTimeEpochMs ASC")
    fun observeBufferedOfflineTicket(): Flow<KitchenTicketEntity?>

    /**
     * Returns tickets of every status, recalled or not, in a single synchronous read.
     */
    @Query("SELECT * FROM kds_tickets")
    fun getAllTickets(): List<KitchenTicketEntity>

    /**
     * Returns null when no ticket has this number; LIMIT 1 keeps only one row if several match.
     */
    @Query("SELECT * FROM kds_tickets WHERE ticketNumber = :ticketNumber LIMIT 1")
    fun getTicketByNumber(ticketNumber: String): KitchenTicketEntity?

    @Query("DELETE FROM kds_tickets WHERE ticketNumber = :ticketNumber")
    fun deleteTicket(ticketNumber: String)

    /**
     * REPLACE deletes the row with the same primary key and inserts this whole object, so no
     * fields from the old row are kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTicket(ticket: KitchenTicketEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTickets(tickets: List<KitchenTicketEntity>)

    /**
     * Empties only the ticket table; 86 items, audit logs and config stay.
     */
    @Query("DELETE FROM kds_tickets")
    fun clearAllTickets()


    // --- 86'D ITEM QUERIES ---

    @Query("SELECT * FROM inventory_86 ORDER BY categoryLine ASC, name ASC")
    fun observeInventory86(): Flow<List<Inventory86Entity>>

    @Query("SELECT * FROM inventory_86")
    fun getAll86Items(): List<Inventory86Entity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert86Item(item: Inventory86Entity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert86Items(items: List<Inventory86Entity>)

    /**
     * Deleting an id that is not present changes nothing.
     */
    @Query("DELETE FROM inventory_86 WHERE id = :id")
    fun delete86Item(id: String)

    @Query("DELETE FROM inventory_86")
    fun clearAll86Items()


    // --- AUDIT LOG ---

    @Query("SELECT * FROM audit_logs ORDER BY timestampEpochMs DESC")
    fun observeAuditLogs(): Flow<List<AuditLogEntity>>

    @Query("SELECT * FROM audit_logs")
    fun getAllAuditLogs(): List<AuditLogEntity>

    /**
     * IGNORE keeps the stored entry when an eventId repeats, so the same event is never written
     * twice.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAuditLog(log: AuditLogEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAuditLogs(logs: List<AuditLogEntity>)

    @Query("DELETE FROM audit_logs")
    fun clearAllAuditLogs()


    // --- CONFIGURATIONS ---

    @Query("SELECT * FROM station_config WHERE id = :terminalId LIMIT 1")
    fun getStationConfig(terminalId: String = "kds-node-01"): StationConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertStationConfig(config: StationConfigEntity)

    /**
     * Removes the config rows of every terminal, not only the default one.
     */
    @Query("DELETE FROM station_config")
    fun clearStationConfig()
}
