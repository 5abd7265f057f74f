/*
 * Persists kitchen tickets, inventory items, audit log entries and per-terminal station settings
 * in four SQLite tables through Room, and maps the rows back into entity objects. Writes go
 * through one insert adapter per table. Each adapter binds entity fields to the positional
 * parameters of an INSERT OR REPLACE, so an upsert overwrites a whole row when it hits a key
 * conflict. Reads come in two forms: one-shot methods that block on a read-only connection, and
 * observe methods that return Flows which Room re-runs whenever a write touches the named table.
 * Every query prepares a statement, resolves column positions by name, steps through the rows and
 * closes the statement in a finally block.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements KdsDao over the given RoomDatabase and holds no cached rows, so every call reads or
 * writes the database directly. Write methods run on a writable connection inside a transaction.
 * Blocking reads use a read-only connection without a transaction. Observe methods pass their
 * query to createFlow, so results are recomputed after changes to the listed table.
 */
@Suppress("ClassName", "EXPECT_ACTUAL_CLASSIFIERS_ARE_IN_BETA_WARNING", "REDUNDANT_NULLABLE", "UNCHECKED_CAST")
public class KdsDao_Impl(
  __db: RoomDatabase,
) : KdsDao {
  /**
   * The database that every adapter call, blocking block and Flow in this class runs against; it
   * is set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Upserts KitchenTicketEntity rows. With INSERT OR REPLACE, when the new row collides with an
   * existing one on a unique or primary key, SQLite deletes the old row and inserts the new one,
   * so no column of the old row survives. Fields left null in the entity become NULL rather than
   * keeping earlier values.
   */
  private val __insertAdapterOfKitchenTicketEntity: EntityInsertAdapter<KitchenTicketEntity> =
      object : EntityInsertAdapter<KitchenTicketEntity>() {
      // Sixteen columns paired with sixteen placeholders; the bind indexes 1 to 16 below must
      // follow this exact column order.
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `kds_tickets` (`ticketNumber`,`clientOrderUuid`,`tableLabel`,`serverEmployeeId`,`prepStation`,`status`,`createdAtEpochMs`,`bumpedAtEpochMs`,`recallExpiresAtEpochMs`,`sequence`,`itemsJson`,`bumpedAgoText`,`isRestorable`,`isRecalled`,`expiryNotice`,`isBufferedOffline`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each field to the 1-based placeholder whose position matches its column in
      // createQuery. The column list and these indexes must change together, or a shifted index
      // would silently store a value in the wrong column.
      public override fun bind(statement: SQLiteStatement, entity: KitchenTicketEntity) {
        statement.bindText(1, entity.ticketNumber)
        statement.bindText(2, entity.clientOrderUuid)
        statement.bindText(3, entity.tableLabel)
        statement.bindText(4, entity.serverEmployeeId)
        statement.bindText(5, entity.prepStation)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.createdAtEpochMs)
        // Nullable columns are bound with bindNull when absent, because bindLong takes a non-null
        // Long; a ticket with no bump time therefore stores NULL here, not 0.
        val _tmpBumpedAtEpochMs: Long? = entity.bumpedAtEpochMs
        if (_tmpBumpedAtEpochMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpBumpedAtEpochMs)
        }
        val _tmpRecallExpiresAtEpochMs: Long? = entity.recallExpiresAtEpochMs
        if (_tmpRecallExpiresAtEpochMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpRecallExpiresAtEpochMs)
        }
        // sequence is an Int, but SQLite integers are bound as Long; the readers convert back with
        // toInt, so 42 is stored as 42L and returned as 42.
        statement.bindLong(10, entity.sequence.toLong())
        statement.bindText(11, entity.itemsJson)
        val _tmpBumpedAgoText: String? = entity.bumpedAgoText
        if (_tmpBumpedAgoText == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpBumpedAgoText)
        }
        // SQLite has no Boolean type, so true is stored as 1 and false as 0; the readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isRestorable) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRecalled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmpExpiryNotice: String? = entity.expiryNotice
        if (_tmpExpiryNotice == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpExpiryNotice)
        }
        // isBufferedOffline is the flag the ticket queries filter on. Active and recall lists
        // require 0 and the buffered query requires 1, so only the exact values written here match
        // those filters.
        val _tmp_2: Int = if (entity.isBufferedOffline) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
      }
    }

  /**
   * Upserts Inventory86Entity rows with the same replace-on-conflict behaviour as the ticket
   * adapter. An item written with is86ed false stays in the table but drops out of
   * observeInventory86 and getAll86Items, which both filter on is86ed = 1.
   */
  private val __insertAdapterOfInventory86Entity: EntityInsertAdapter<Inventory86Entity> = object :
      EntityInsertAdapter<Inventory86Entity>() {
      // Eleven columns paired with eleven placeholders, bound in the same order as indexes 1 to 11
      // below.
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `kds_inventory_86` (`id`,`name`,`categoryLine`,`station`,`sku`,`is86ed`,`eightySixedAgo`,`eightySixedBy`,`reason`,`syncedChannels`,`parRemainingOrders`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: Inventory86Entity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.categoryLine)
        statement.bindText(4, entity.station)
        statement.bindText(5, entity.sku)
        val _tmp: Int = if (entity.is86ed) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The four optional text columns and parRemainingOrders map null to SQL NULL, so
        // re-upserting an item with these fields cleared erases whatever was stored before.
        val _tmpEightySixedAgo: String? = entity.eightySixedAgo
        if (_tmpEightySixedAgo == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEightySixedAgo)
        }
        val _tmpEightySixedBy: String? = entity.eightySixedBy
        if (_tmpEightySixedBy == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEightySixedBy)
        }
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReason)
        }
        val _tmpSyncedChannels: String? = entity.syncedChannels
        if (_tmpSyncedChannels == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSyncedChannels)
        }
        // parRemainingOrders is widened to Long for binding and narrowed back with toInt on read;
        // null stays NULL rather than becoming 0.
        val _tmpParRemainingOrders: Int? = entity.parRemainingOrders
        if (_tmpParRemainingOrders == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpParRemainingOrders.toLong())
        }
      }
    }

  /**
   * Writes AuditLogEntity rows, and every column is non-null, so no NULL branches are needed.
   * Because this also uses INSERT OR REPLACE, an entry whose key matches a stored entry replaces
   * that entry instead of failing.
   */
  private val __insertAdapterOfAuditLogEntity: EntityInsertAdapter<AuditLogEntity> = object :
      EntityInsertAdapter<AuditLogEntity>() {
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `kds_audit_logs` (`eventId`,`eventType`,`timestampEpochMs`,`actor`,`detail`,`payloadHash`) VALUES (?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: AuditLogEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.eventType)
        // timestampEpochMs is the sort key for both audit log reads, which return the newest
        // entries first.
        statement.bindLong(3, entity.timestampEpochMs)
        statement.bindText(4, entity.actor)
        statement.bindText(5, entity.detail)
        statement.bindText(6, entity.payloadHash)
      }
    }

  /**
   * Upserts a StationConfigEntity row. getStationConfig later looks rows up by terminalId, and
   * clearStationConfig removes every terminal's row at once.
   */
  private val __insertAdapterOfStationConfigEntity: EntityInsertAdapter<StationConfigEntity> =
      object : EntityInsertAdapter<StationConfigEntity>() {
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `kds_station_config` (`terminalId`,`selectedQueueStation`,`selectedInventoryStation`,`isSoundChimeEnabled`,`completedTodayCount`) VALUES (?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: StationConfigEntity) {
        statement.bindText(1, entity.terminalId)
        statement.bindText(2, entity.selectedQueueStation)
        statement.bindText(3, entity.selectedInventoryStation)
        // The chime flag is stored as 1 or 0 and completedTodayCount as a Long; getStationConfig
        // reverses both conversions.
        val _tmp: Int = if (entity.isSoundChimeEnabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.completedTodayCount.toLong())
      }
    }

  /**
   * Inserts or replaces one ticket and blocks the calling thread until done. The two flags ask
   * Room for a writable connection inside a transaction, and Flows observing kds_tickets re-query
   * after the write.
   */
  public override fun upsertTicket(ticket: KitchenTicketEntity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfKitchenTicketEntity.insert(_connection, ticket)
  }

  /**
   * Writes the whole list inside one transaction. If any row fails, the transaction is rolled back
   * and none of the rows are kept; an empty list writes nothing.
   */
  public override fun upsertTickets(tickets: List<KitchenTicketEntity>): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfKitchenTicketEntity.insert(_connection, tickets)
  }

  /**
   * Single-item form of upsert86Items; a matching row is replaced in full, including its nullable
   * columns.
   */
  public override fun upsert86Item(item: Inventory86Entity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfInventory86Entity.insert(_connection, item)
  }

  /**
   * All items go in one transaction, so a failure part-way leaves the table as it was before the
   * call.
   */
  public override fun upsert86Items(items: List<Inventory86Entity>): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfInventory86Entity.insert(_connection, items)
  }

  /**
   * Adds one audit entry in its own transaction; observeAuditLogs subscribers then re-query and
   * receive the updated list.
   */
  public override fun insertAuditLog(log: AuditLogEntity): Unit = performBlocking(__db, false, true)
      { _connection ->
    __insertAdapterOfAuditLogEntity.insert(_connection, log)
  }

  /**
   * Batch form of insertAuditLog; the list is written atomically in a single transaction.
   */
  public override fun insertAuditLogs(logs: List<AuditLogEntity>): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAuditLogEntity.insert(_connection, logs)
  }

  /**
   * Stores the settings carried in config, replacing whatever row the insert collides with.
   */
  public override fun upsertStationConfig(config: StationConfigEntity): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfStationConfigEntity.insert(_connection, config)
  }

  /**
   * Emits the kitchen queue: tickets not buffered offline whose status is neither BUMPED nor
   * CANCELLED, oldest createdAtEpochMs first. Any other status string, including an unexpected
   * one, counts as active. The false argument to createFlow means no transaction; the array names
   * the tables whose changes trigger a fresh query and emission.
   */
  public override fun observeActiveTickets(): Flow<List<KitchenTicketEntity>> {
    val _sql: String =
        "SELECT * FROM kds_tickets WHERE isBufferedOffline = 0 AND status NOT IN ('BUMPED', 'CANCELLED') ORDER BY createdAtEpochMs ASC"
    // This block runs again for each emission. It must read the full result into a list before
    // returning, because the statement is closed in finally.
    return createFlow(__db, false, arrayOf("kds_tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, not per row. getColumnIndexOrThrow
        // throws if the table lacks a column, so a schema missing any of these names fails the
        // Flow instead of yielding partial entities.
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientOrderUuid: Int = getColumnIndexOrThrow(_stmt, "clientOrderUuid")
        val _columnIndexOfTableLabel: Int = getColumnIndexOrThrow(_stmt, "tableLabel")
        val _columnIndexOfServerEmployeeId: Int = getColumnIndexOrThrow(_stmt, "serverEmployeeId")
        val _columnIndexOfPrepStation: Int = getColumnIndexOrThrow(_stmt, "prepStation")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfBumpedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "bumpedAtEpochMs")
        val _columnIndexOfRecallExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "recallExpiresAtEpochMs")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfBumpedAgoText: Int = getColumnIndexOrThrow(_stmt, "bumpedAgoText")
        val _columnIndexOfIsRestorable: Int = getColumnIndexOrThrow(_stmt, "isRestorable")
        val _columnIndexOfIsRecalled: Int = getColumnIndexOrThrow(_stmt, "isRecalled")
        val _columnIndexOfExpiryNotice: Int = getColumnIndexOrThrow(_stmt, "expiryNotice")
        val _columnIndexOfIsBufferedOffline: Int = getColumnIndexOrThrow(_stmt, "isBufferedOffline")
        val _result: MutableList<KitchenTicketEntity> = mutableListOf()
        // step advances to the next row and returns false after the last one, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: KitchenTicketEntity
          val _tmpTicketNumber: String
          _tmpTicketNumber = _stmt.getText(_columnIndexOfTicketNumber)
          val _tmpClientOrderUuid: String
          _tmpClientOrderUuid = _stmt.getText(_columnIndexOfClientOrderUuid)
          val _tmpTableLabel: String
          _tmpTableLabel = _stmt.getText(_columnIndexOfTableLabel)
          val _tmpServerEmployeeId: String
          _tmpServerEmployeeId = _stmt.getText(_columnIndexOfServerEmployeeId)
          val _tmpPrepStation: String
          _tmpPrepStation = _stmt.getText(_columnIndexOfPrepStation)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          // Nullable columns are checked with isNull before reading, since getLong on a NULL
          // column gives 0 and would make an unbumped ticket look bumped at epoch zero.
          val _tmpBumpedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfBumpedAtEpochMs)) {
            _tmpBumpedAtEpochMs = null
          } else {
            _tmpBumpedAtEpochMs = _stmt.getLong(_columnIndexOfBumpedAtEpochMs)
          }
          val _tmpRecallExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfRecallExpiresAtEpochMs)) {
            _tmpRecallExpiresAtEpochMs = null
          } else {
            _tmpRecallExpiresAtEpochMs = _stmt.getLong(_columnIndexOfRecallExpiresAtEpochMs)
          }
          val _tmpSequence: Int
          // sequence is read as a Long and narrowed with toInt; values written by the ticket
          // adapter always fit, because they came from an Int.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpBumpedAgoText: String?
          if (_stmt.isNull(_columnIndexOfBumpedAgoText)) {
            _tmpBumpedAgoText = null
          } else {
            _tmpBumpedAgoText = _stmt.getText(_columnIndexOfBumpedAgoText)
          }
          val _tmpIsRestorable: Boolean
          val _tmp: Int
          // Any nonzero integer reads as true: a stored 1 or 2 both give true, and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfIsRestorable).toInt()
          _tmpIsRestorable = _tmp != 0
          val _tmpIsRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRecalled).toInt()
          _tmpIsRecalled = _tmp_1 != 0
          val _tmpExpiryNotice: String?
          if (_stmt.isNull(_columnIndexOfExpiryNotice)) {
            _tmpExpiryNotice = null
          } else {
            _tmpExpiryNotice = _stmt.getText(_columnIndexOfExpiryNotice)
          }
          val _tmpIsBufferedOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBufferedOffline).toInt()
          _tmpIsBufferedOffline = _tmp_2 != 0
          // Arguments are positional, so their order must follow the KitchenTicketEntity
          // constructor's parameter order.
          _item =
              KitchenTicketEntity(_tmpTicketNumber,_tmpClientOrderUuid,_tmpTableLabel,_tmpServerEmployeeId,_tmpPrepStation,_tmpStatus,_tmpCreatedAtEpochMs,_tmpBumpedAtEpochMs,_tmpRecallExpiresAtEpochMs,_tmpSequence,_tmpItemsJson,_tmpBumpedAgoText,_tmpIsRestorable,_tmpIsRecalled,_tmpExpiryNotice,_tmpIsBufferedOffline)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits bumped tickets that are not buffered offline, most recently bumped first. SQLite sorts
   * NULL below every value, so a BUMPED ticket with no bumpedAtEpochMs lands at the end of this
   * DESC order. Upserting a ticket's status to or from BUMPED moves it between this list and the
   * active queue, and both Flows re-run on that write. CANCELLED tickets appear in neither list.
   */
  public override fun observeRecallTickets(): Flow<List<KitchenTicketEntity>> {
    val _sql: String =
        "SELECT * FROM kds_tickets WHERE isBufferedOffline = 0 AND status = 'BUMPED' ORDER BY bumpedAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("kds_tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientOrderUuid: Int = getColumnIndexOrThrow(_stmt, "clientOrderUuid")
        val _columnIndexOfTableLabel: Int = getColumnIndexOrThrow(_stmt, "tableLabel")
        val _columnIndexOfServerEmployeeId: Int = getColumnIndexOrThrow(_stmt, "serverEmployeeId")
        val _columnIndexOfPrepStation: Int = getColumnIndexOrThrow(_stmt, "prepStation")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfBumpedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "bumpedAtEpochMs")
        val _columnIndexOfRecallExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "recallExpiresAtEpochMs")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfBumpedAgoText: Int = getColumnIndexOrThrow(_stmt, "bumpedAgoText")
        val _columnIndexOfIsRestorable: Int = getColumnIndexOrThrow(_stmt, "isRestorable")
        val _columnIndexOfIsRecalled: Int = getColumnIndexOrThrow(_stmt, "isRecalled")
        val _columnIndexOfExpiryNotice: Int = getColumnIndexOrThrow(_stmt, "expiryNotice")
        val _columnIndexOfIsBufferedOffline: Int = getColumnIndexOrThrow(_stmt, "isBufferedOffline")
        val _result: MutableList<KitchenTicketEntity> = mutableListOf()
        // Rows are appended in the order SQLite returns them, so the list keeps the ORDER BY.
        while (_stmt.step()) {
          val _item: KitchenTicketEntity
          val _tmpTicketNumber: String
          _tmpTicketNumber = _stmt.getText(_columnIndexOfTicketNumber)
          val _tmpClientOrderUuid: String
          _tmpClientOrderUuid = _stmt.getText(_columnIndexOfClientOrderUuid)
          val _tmpTableLabel: String
          _tmpTableLabel = _stmt.getText(_columnIndexOfTableLabel)
          val _tmpServerEmployeeId: String
          _tmpServerEmployeeId = _stmt.getText(_columnIndexOfServerEmployeeId)
          val _tmpPrepStation: String
          _tmpPrepStation = _stmt.getText(_columnIndexOfPrepStation)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpBumpedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfBumpedAtEpochMs)) {
            _tmpBumpedAtEpochMs = null
          } else {
            _tmpBumpedAtEpochMs = _stmt.getLong(_columnIndexOfBumpedAtEpochMs)
          }
          val _tmpRecallExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfRecallExpiresAtEpochMs)) {
            _tmpRecallExpiresAtEpochMs = null
          } else {
            _tmpRecallExpiresAtEpochMs = _stmt.getLong(_columnIndexOfRecallExpiresAtEpochMs)
          }
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpBumpedAgoText: String?
          if (_stmt.isNull(_columnIndexOfBumpedAgoText)) {
            _tmpBumpedAgoText = null
          } else {
            _tmpBumpedAgoText = _stmt.getText(_columnIndexOfBumpedAgoText)
          }
          val _tmpIsRestorable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRestorable).toInt()
          _tmpIsRestorable = _tmp != 0
          val _tmpIsRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRecalled).toInt()
          _tmpIsRecalled = _tmp_1 != 0
          val _tmpExpiryNotice: String?
          if (_stmt.isNull(_columnIndexOfExpiryNotice)) {
            _tmpExpiryNotice = null
          } else {
            _tmpExpiryNotice = _stmt.getText(_columnIndexOfExpiryNotice)
          }
          val _tmpIsBufferedOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBufferedOffline).toInt()
          _tmpIsBufferedOffline = _tmp_2 != 0
          // Same row-to-entity mapping as the other ticket readers; a column added to
          // KitchenTicketEntity has to be added to every copy.
          _item =
              KitchenTicketEntity(_tmpTicketNumber,_tmpClientOrderUuid,_tmpTableLabel,_tmpServerEmployeeId,_tmpPrepStation,_tmpStatus,_tmpCreatedAtEpochMs,_tmpBumpedAtEpochMs,_tmpRecallExpiresAtEpochMs,_tmpSequence,_tmpItemsJson,_tmpBumpedAgoText,_tmpIsRestorable,_tmpIsRecalled,_tmpExpiryNotice,_tmpIsBufferedOffline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most one ticket flagged as buffered offline, or null when none exists. There is no
   * ORDER BY, so if several rows carry the flag, SQL does not say which one LIMIT 1 returns. The
   * Flow re-runs on any kds_tickets change, including changes to tickets that are not buffered.
   */
  public override fun observeBufferedOfflineTicket(): Flow<KitchenTicketEntity?> {
    val _sql: String = "SELECT * FROM kds_tickets WHERE isBufferedOffline = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("kds_tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientOrderUuid: Int = getColumnIndexOrThrow(_stmt, "clientOrderUuid")
        val _columnIndexOfTableLabel: Int = getColumnIndexOrThrow(_stmt, "tableLabel")
        val _columnIndexOfServerEmployeeId: Int = getColumnIndexOrThrow(_stmt, "serverEmployeeId")
        val _columnIndexOfPrepStation: Int = getColumnIndexOrThrow(_stmt, "prepStation")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfBumpedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "bumpedAtEpochMs")
        val _columnIndexOfRecallExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "recallExpiresAtEpochMs")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfBumpedAgoText: Int = getColumnIndexOrThrow(_stmt, "bumpedAgoText")
        val _columnIndexOfIsRestorable: Int = getColumnIndexOrThrow(_stmt, "isRestorable")
        val _columnIndexOfIsRecalled: Int = getColumnIndexOrThrow(_stmt, "isRecalled")
        val _columnIndexOfExpiryNotice: Int = getColumnIndexOrThrow(_stmt, "expiryNotice")
        val _columnIndexOfIsBufferedOffline: Int = getColumnIndexOrThrow(_stmt, "isBufferedOffline")
        val _result: KitchenTicketEntity?
        if (_stmt.step()) {
          val _tmpTicketNumber: String
          _tmpTicketNumber = _stmt.getText(_columnIndexOfTicketNumber)
          val _tmpClientOrderUuid: String
          _tmpClientOrderUuid = _stmt.getText(_columnIndexOfClientOrderUuid)
          val _tmpTableLabel: String
          _tmpTableLabel = _stmt.getText(_columnIndexOfTableLabel)
          val _tmpServerEmployeeId: String
          _tmpServerEmployeeId = _stmt.getText(_columnIndexOfServerEmployeeId)
          val _tmpPrepStation: String
          _tmpPrepStation = _stmt.getText(_columnIndexOfPrepStation)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpBumpedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfBumpedAtEpochMs)) {
            _tmpBumpedAtEpochMs = null
          } else {
            _tmpBumpedAtEpochMs = _stmt.getLong(_columnIndexOfBumpedAtEpochMs)
          }
          val _tmpRecallExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfRecallExpiresAtEpochMs)) {
            _tmpRecallExpiresAtEpochMs = null
          } else {
            _tmpRecallExpiresAtEpochMs = _stmt.getLong(_columnIndexOfRecallExpiresAtEpochMs)
          }
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpBumpedAgoText: String?
          if (_stmt.isNull(_columnIndexOfBumpedAgoText)) {
            _tmpBumpedAgoText = null
          } else {
            _tmpBumpedAgoText = _stmt.getText(_columnIndexOfBumpedAgoText)
          }
          val _tmpIsRestorable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRestorable).toInt()
          _tmpIsRestorable = _tmp != 0
          val _tmpIsRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRecalled).toInt()
          _tmpIsRecalled = _tmp_1 != 0
          val _tmpExpiryNotice: String?
          if (_stmt.isNull(_columnIndexOfExpiryNotice)) {
            _tmpExpiryNotice = null
          } else {
            _tmpExpiryNotice = _stmt.getText(_columnIndexOfExpiryNotice)
          }
          val _tmpIsBufferedOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBufferedOffline).toInt()
          _tmpIsBufferedOffline = _tmp_2 != 0
          _result =
              KitchenTicketEntity(_tmpTicketNumber,_tmpClientOrderUuid,_tmpTableLabel,_tmpServerEmployeeId,_tmpPrepStation,_tmpStatus,_tmpCreatedAtEpochMs,_tmpBumpedAtEpochMs,_tmpRecallExpiresAtEpochMs,_tmpSequence,_tmpItemsJson,_tmpBumpedAgoText,_tmpIsRestorable,_tmpIsRecalled,_tmpExpiryNotice,_tmpIsBufferedOffline)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-off snapshot of every ticket row, with no filter and no ORDER BY. Buffered,
   * bumped and cancelled tickets are all included, in whatever order SQLite produces. The flags
   * request a read-only connection with no transaction, and the call blocks its thread.
   */
  public override fun getAllTickets(): List<KitchenTicketEntity> {
    val _sql: String = "SELECT * FROM kds_tickets"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientOrderUuid: Int = getColumnIndexOrThrow(_stmt, "clientOrderUuid")
        val _columnIndexOfTableLabel: Int = getColumnIndexOrThrow(_stmt, "tableLabel")
        val _columnIndexOfServerEmployeeId: Int = getColumnIndexOrThrow(_stmt, "serverEmployeeId")
        val _columnIndexOfPrepStation: Int = getColumnIndexOrThrow(_stmt, "prepStation")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfBumpedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "bumpedAtEpochMs")
        val _columnIndexOfRecallExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "recallExpiresAtEpochMs")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfBumpedAgoText: Int = getColumnIndexOrThrow(_stmt, "bumpedAgoText")
        val _columnIndexOfIsRestorable: Int = getColumnIndexOrThrow(_stmt, "isRestorable")
        val _columnIndexOfIsRecalled: Int = getColumnIndexOrThrow(_stmt, "isRecalled")
        val _columnIndexOfExpiryNotice: Int = getColumnIndexOrThrow(_stmt, "expiryNotice")
        val _columnIndexOfIsBufferedOffline: Int = getColumnIndexOrThrow(_stmt, "isBufferedOffline")
        val _result: MutableList<KitchenTicketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KitchenTicketEntity
          val _tmpTicketNumber: String
          _tmpTicketNumber = _stmt.getText(_columnIndexOfTicketNumber)
          val _tmpClientOrderUuid: String
          _tmpClientOrderUuid = _stmt.getText(_columnIndexOfClientOrderUuid)
          val _tmpTableLabel: String
          _tmpTableLabel = _stmt.getText(_columnIndexOfTableLabel)
          val _tmpServerEmployeeId: String
          _tmpServerEmployeeId = _stmt.getText(_columnIndexOfServerEmployeeId)
          val _tmpPrepStation: String
          _tmpPrepStation = _stmt.getText(_columnIndexOfPrepStation)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpBumpedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfBumpedAtEpochMs)) {
            _tmpBumpedAtEpochMs = null
          } else {
            _tmpBumpedAtEpochMs = _stmt.getLong(_columnIndexOfBumpedAtEpochMs)
          }
          val _tmpRecallExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfRecallExpiresAtEpochMs)) {
            _tmpRecallExpiresAtEpochMs = null
          } else {
            _tmpRecallExpiresAtEpochMs = _stmt.getLong(_columnIndexOfRecallExpiresAtEpochMs)
          }
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpBumpedAgoText: String?
          if (_stmt.isNull(_columnIndexOfBumpedAgoText)) {
            _tmpBumpedAgoText = null
          } else {
            _tmpBumpedAgoText = _stmt.getText(_columnIndexOfBumpedAgoText)
          }
          val _tmpIsRestorable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRestorable).toInt()
          _tmpIsRestorable = _tmp != 0
          val _tmpIsRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRecalled).toInt()
          _tmpIsRecalled = _tmp_1 != 0
          val _tmpExpiryNotice: String?
          if (_stmt.isNull(_columnIndexOfExpiryNotice)) {
            _tmpExpiryNotice = null
          } else {
            _tmpExpiryNotice = _stmt.getText(_columnIndexOfExpiryNotice)
          }
          val _tmpIsBufferedOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBufferedOffline).toInt()
          _tmpIsBufferedOffline = _tmp_2 != 0
          _item =
              KitchenTicketEntity(_tmpTicketNumber,_tmpClientOrderUuid,_tmpTableLabel,_tmpServerEmployeeId,_tmpPrepStation,_tmpStatus,_tmpCreatedAtEpochMs,_tmpBumpedAtEpochMs,_tmpRecallExpiresAtEpochMs,_tmpSequence,_tmpItemsJson,_tmpBumpedAgoText,_tmpIsRestorable,_tmpIsRecalled,_tmpExpiryNotice,_tmpIsBufferedOffline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one ticket by number and returns null when no row matches; LIMIT 1 stops after the
   * first match.
   */
  public override fun getTicketByNumber(ticketNumber: String): KitchenTicketEntity? {
    val _sql: String = "SELECT * FROM kds_tickets WHERE ticketNumber = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite placeholders are numbered from 1, and this query has exactly one.
      var _argIndex: Int = 1
      try {
        // The number is bound as a parameter rather than spliced into the SQL, so quotes or other
        // characters in it are compared literally.
        _stmt.bindText(_argIndex, ticketNumber)
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientOrderUuid: Int = getColumnIndexOrThrow(_stmt, "clientOrderUuid")
        val _columnIndexOfTableLabel: Int = getColumnIndexOrThrow(_stmt, "tableLabel")
        val _columnIndexOfServerEmployeeId: Int = getColumnIndexOrThrow(_stmt, "serverEmployeeId")
        val _columnIndexOfPrepStation: Int = getColumnIndexOrThrow(_stmt, "prepStation")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfBumpedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "bumpedAtEpochMs")
        val _columnIndexOfRecallExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "recallExpiresAtEpochMs")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfBumpedAgoText: Int = getColumnIndexOrThrow(_stmt, "bumpedAgoText")
        val _columnIndexOfIsRestorable: Int = getColumnIndexOrThrow(_stmt, "isRestorable")
        val _columnIndexOfIsRecalled: Int = getColumnIndexOrThrow(_stmt, "isRecalled")
        val _columnIndexOfExpiryNotice: Int = getColumnIndexOrThrow(_stmt, "expiryNotice")
        val _columnIndexOfIsBufferedOffline: Int = getColumnIndexOrThrow(_stmt, "isBufferedOffline")
        val _result: KitchenTicketEntity?
        if (_stmt.step()) {
          val _tmpTicketNumber: String
          _tmpTicketNumber = _stmt.getText(_columnIndexOfTicketNumber)
          val _tmpClientOrderUuid: String
          _tmpClientOrderUuid = _stmt.getText(_columnIndexOfClientOrderUuid)
          val _tmpTableLabel: String
          _tmpTableLabel = _stmt.getText(_columnIndexOfTableLabel)
          val _tmpServerEmployeeId: String
          _tmpServerEmployeeId = _stmt.getText(_columnIndexOfServerEmployeeId)
          val _tmpPrepStation: String
          _tmpPrepStation = _stmt.getText(_columnIndexOfPrepStation)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpBumpedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfBumpedAtEpochMs)) {
            _tmpBumpedAtEpochMs = null
          } else {
            _tmpBumpedAtEpochMs = _stmt.getLong(_columnIndexOfBumpedAtEpochMs)
          }
          val _tmpRecallExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfRecallExpiresAtEpochMs)) {
            _tmpRecallExpiresAtEpochMs = null
          } else {
            _tmpRecallExpiresAtEpochMs = _stmt.getLong(_columnIndexOfRecallExpiresAtEpochMs)
          }
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpBumpedAgoText: String?
          if (_stmt.isNull(_columnIndexOfBumpedAgoText)) {
            _tmpBumpedAgoText = null
          } else {
            _tmpBumpedAgoText = _stmt.getText(_columnIndexOfBumpedAgoText)
          }
          val _tmpIsRestorable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRestorable).toInt()
          _tmpIsRestorable = _tmp != 0
          val _tmpIsRecalled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRecalled).toInt()
          _tmpIsRecalled = _tmp_1 != 0
          val _tmpExpiryNotice: String?
          if (_stmt.isNull(_columnIndexOfExpiryNotice)) {
            _tmpExpiryNotice = null
          } else {
            _tmpExpiryNotice = _stmt.getText(_columnIndexOfExpiryNotice)
          }
          val _tmpIsBufferedOffline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBufferedOffline).toInt()
          _tmpIsBufferedOffline = _tmp_2 != 0
          _result =
              KitchenTicketEntity(_tmpTicketNumber,_tmpClientOrderUuid,_tmpTableLabel,_tmpServerEmployeeId,_tmpPrepStation,_tmpStatus,_tmpCreatedAtEpochMs,_tmpBumpedAtEpochMs,_tmpRecallExpiresAtEpochMs,_tmpSequence,_tmpItemsJson,_tmpBumpedAgoText,_tmpIsRestorable,_tmpIsRecalled,_tmpExpiryNotice,_tmpIsBufferedOffline)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only items flagged with is86ed = 1, in no specified order; rows written with the flag
   * false stay stored but never appear here. Any write to kds_inventory_86 re-runs the query, even
   * one that only touches unflagged rows.
   */
  public override fun observeInventory86(): Flow<List<Inventory86Entity>> {
    val _sql: String = "SELECT * FROM kds_inventory_86 WHERE is86ed = 1"
    return createFlow(__db, false, arrayOf("kds_inventory_86")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are resolved once before the loop; a missing column name throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategoryLine: Int = getColumnIndexOrThrow(_stmt, "categoryLine")
        val _columnIndexOfStation: Int = getColumnIndexOrThrow(_stmt, "station")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfIs86ed: Int = getColumnIndexOrThrow(_stmt, "is86ed")
        val _columnIndexOfEightySixedAgo: Int = getColumnIndexOrThrow(_stmt, "eightySixedAgo")
        val _columnIndexOfEightySixedBy: Int = getColumnIndexOrThrow(_stmt, "eightySixedBy")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfSyncedChannels: Int = getColumnIndexOrThrow(_stmt, "syncedChannels")
        val _columnIndexOfParRemainingOrders: Int = getColumnIndexOrThrow(_stmt,
            "parRemainingOrders")
        val _result: MutableList<Inventory86Entity> = mutableListOf()
        while (_stmt.step()) {
          val _item: Inventory86Entity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategoryLine: String
          _tmpCategoryLine = _stmt.getText(_columnIndexOfCategoryLine)
          val _tmpStation: String
          _tmpStation = _stmt.getText(_columnIndexOfStation)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpIs86ed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIs86ed).toInt()
          _tmpIs86ed = _tmp != 0
          val _tmpEightySixedAgo: String?
          if (_stmt.isNull(_columnIndexOfEightySixedAgo)) {
            _tmpEightySixedAgo = null
          } else {
            _tmpEightySixedAgo = _stmt.getText(_columnIndexOfEightySixedAgo)
          }
          val _tmpEightySixedBy: String?
          if (_stmt.isNull(_columnIndexOfEightySixedBy)) {
            _tmpEightySixedBy = null
          } else {
            _tmpEightySixedBy = _stmt.getText(_columnIndexOfEightySixedBy)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpSyncedChannels: String?
          if (_stmt.isNull(_columnIndexOfSyncedChannels)) {
            _tmpSyncedChannels = null
          } else {
            _tmpSyncedChannels = _stmt.getText(_columnIndexOfSyncedChannels)
          }
          val _tmpParRemainingOrders: Int?
          if (_stmt.isNull(_columnIndexOfParRemainingOrders)) {
            _tmpParRemainingOrders = null
          } else {
            // parRemainingOrders stays null when the column is NULL, and only a present value is
            // narrowed to Int, so 0 and absent remain distinguishable.
            _tmpParRemainingOrders = _stmt.getLong(_columnIndexOfParRemainingOrders).toInt()
          }
          _item =
              Inventory86Entity(_tmpId,_tmpName,_tmpCategoryLine,_tmpStation,_tmpSku,_tmpIs86ed,_tmpEightySixedAgo,_tmpEightySixedBy,_tmpReason,_tmpSyncedChannels,_tmpParRemainingOrders)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking snapshot with the same filter as observeInventory86, for callers that need the
   * current list once rather than a stream.
   */
  public override fun getAll86Items(): List<Inventory86Entity> {
    val _sql: String = "SELECT * FROM kds_inventory_86 WHERE is86ed = 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategoryLine: Int = getColumnIndexOrThrow(_stmt, "categoryLine")
        val _columnIndexOfStation: Int = getColumnIndexOrThrow(_stmt, "station")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfIs86ed: Int = getColumnIndexOrThrow(_stmt, "is86ed")
        val _columnIndexOfEightySixedAgo: Int = getColumnIndexOrThrow(_stmt, "eightySixedAgo")
        val _columnIndexOfEightySixedBy: Int = getColumnIndexOrThrow(_stmt, "eightySixedBy")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfSyncedChannels: Int = getColumnIndexOrThrow(_stmt, "syncedChannels")
        val _columnIndexOfParRemainingOrders: Int = getColumnIndexOrThrow(_stmt,
            "parRemainingOrders")
        val _result: MutableList<Inventory86Entity> = mutableListOf()
        while (_stmt.step()) {
          val _item: Inventory86Entity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategoryLine: String
          _tmpCategoryLine = _stmt.getText(_columnIndexOfCategoryLine)
          val _tmpStation: String
          _tmpStation = _stmt.getText(_columnIndexOfStation)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpIs86ed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIs86ed).toInt()
          _tmpIs86ed = _tmp != 0
          val _tmpEightySixedAgo: String?
          if (_stmt.isNull(_columnIndexOfEightySixedAgo)) {
            _tmpEightySixedAgo = null
          } else {
            _tmpEightySixedAgo = _stmt.getText(_columnIndexOfEightySixedAgo)
          }
          val _tmpEightySixedBy: String?
          if (_stmt.isNull(_columnIndexOfEightySixedBy)) {
            _tmpEightySixedBy = null
          } else {
            _tmpEightySixedBy = _stmt.getText(_columnIndexOfEightySixedBy)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpSyncedChannels: String?
          if (_stmt.isNull(_columnIndexOfSyncedChannels)) {
            _tmpSyncedChannels = null
          } else {
            _tmpSyncedChannels = _stmt.getText(_columnIndexOfSyncedChannels)
          }
          val _tmpParRemainingOrders: Int?
          if (_stmt.isNull(_columnIndexOfParRemainingOrders)) {
            _tmpParRemainingOrders = null
          } else {
            _tmpParRemainingOrders = _stmt.getLong(_columnIndexOfParRemainingOrders).toInt()
          }
          _item =
              Inventory86Entity(_tmpId,_tmpName,_tmpCategoryLine,_tmpStation,_tmpSku,_tmpIs86ed,_tmpEightySixedAgo,_tmpEightySixedBy,_tmpReason,_tmpSyncedChannels,_tmpParRemainingOrders)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all audit entries, newest first by timestampEpochMs; entries sharing a timestamp have no
   * defined relative order. There is no LIMIT, so every change re-reads and maps the entire table.
   */
  public override fun observeAuditLogs(): Flow<List<AuditLogEntity>> {
    val _sql: String = "SELECT * FROM kds_audit_logs ORDER BY timestampEpochMs DESC"
    return createFlow(__db, false, arrayOf("kds_audit_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTimestampEpochMs: Int = getColumnIndexOrThrow(_stmt, "timestampEpochMs")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _result: MutableList<AuditLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AuditLogEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpTimestampEpochMs: Long
          // No NULL check is needed because timestampEpochMs maps to a non-null Long.
          _tmpTimestampEpochMs = _stmt.getLong(_columnIndexOfTimestampEpochMs)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          _item =
              AuditLogEntity(_tmpEventId,_tmpEventType,_tmpTimestampEpochMs,_tmpActor,_tmpDetail,_tmpPayloadHash)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking counterpart of observeAuditLogs, with the same query and ordering.
   */
  public override fun getAllAuditLogs(): List<AuditLogEntity> {
    val _sql: String = "SELECT * FROM kds_audit_logs ORDER BY timestampEpochMs DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfTimestampEpochMs: Int = getColumnIndexOrThrow(_stmt, "timestampEpochMs")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _result: MutableList<AuditLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AuditLogEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpTimestampEpochMs: Long
          _tmpTimestampEpochMs = _stmt.getLong(_columnIndexOfTimestampEpochMs)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          _item =
              AuditLogEntity(_tmpEventId,_tmpEventType,_tmpTimestampEpochMs,_tmpActor,_tmpDetail,_tmpPayloadHash)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the settings row for one terminal, or null when that terminal has none yet; LIMIT 1
   * means only the first match is read.
   */
  public override fun getStationConfig(terminalId: String): StationConfigEntity? {
    val _sql: String = "SELECT * FROM kds_station_config WHERE terminalId = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // terminalId is bound at the single 1-based placeholder.
        _stmt.bindText(_argIndex, terminalId)
        val _columnIndexOfTerminalId: Int = getColumnIndexOrThrow(_stmt, "terminalId")
        val _columnIndexOfSelectedQueueStation: Int = getColumnIndexOrThrow(_stmt,
            "selectedQueueStation")
        val _columnIndexOfSelectedInventoryStation: Int = getColumnIndexOrThrow(_stmt,
            "selectedInventoryStation")
        val _columnIndexOfIsSoundChimeEnabled: Int = getColumnIndexOrThrow(_stmt,
            "isSoundChimeEnabled")
        val _columnIndexOfCompletedTodayCount: Int = getColumnIndexOrThrow(_stmt,
            "completedTodayCount")
        val _result: StationConfigEntity?
        if (_stmt.step()) {
          val _tmpTerminalId: String
          _tmpTerminalId = _stmt.getText(_columnIndexOfTerminalId)
          val _tmpSelectedQueueStation: String
          _tmpSelectedQueueStation = _stmt.getText(_columnIndexOfSelectedQueueStation)
          val _tmpSelectedInventoryStation: String
          _tmpSelectedInventoryStation = _stmt.getText(_columnIndexOfSelectedInventoryStation)
          val _tmpIsSoundChimeEnabled: Boolean
          val _tmp: Int
          // Reverses the config adapter's 1/0 encoding; any nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsSoundChimeEnabled).toInt()
          _tmpIsSoundChimeEnabled = _tmp != 0
          val _tmpCompletedTodayCount: Int
          // completedTodayCount is narrowed from Long back to Int, the type the adapter wrote it
          // from.
          _tmpCompletedTodayCount = _stmt.getLong(_columnIndexOfCompletedTodayCount).toInt()
          _result =
              StationConfigEntity(_tmpTerminalId,_tmpSelectedQueueStation,_tmpSelectedInventoryStation,_tmpIsSoundChimeEnabled,_tmpCompletedTodayCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this ticket number inside a write transaction. A number that matches
   * nothing deletes nothing and raises no error. step runs the DELETE once, and its return value
   * is not needed.
   */
  public override fun deleteTicket(ticketNumber: String) {
    val _sql: String = "DELETE FROM kds_tickets WHERE ticketNumber = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ticketNumber)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes an inventory row by id. Upserting with is86ed false keeps the row but hides it from
   * the filtered reads; this call takes it out of the table entirely.
   */
  public override fun delete86Item(id: String) {
    val _sql: String = "DELETE FROM kds_inventory_86 WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties kds_tickets with one statement in one transaction. Each clear method commits
   * separately, so calling several in a row is not atomic across tables. Observers of the cleared
   * table then receive an empty result.
   */
  public override fun clearAllTickets() {
    val _sql: String = "DELETE FROM kds_tickets"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every inventory row, whether flagged or not.
   */
  public override fun clearAll86Items() {
    val _sql: String = "DELETE FROM kds_inventory_86"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every audit entry; observeAuditLogs then emits an empty list.
   */
  public override fun clearAllAuditLogs() {
    val _sql: String = "DELETE FROM kds_audit_logs"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the settings rows of all terminals, not just one, so getStationConfig returns null for
   * any terminal until upsertStationConfig runs again.
   */
  public override fun clearStationConfig() {
    val _sql: String = "DELETE FROM kds_station_config"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converter classes are required, because every Boolean, Int and nullable
   * field is converted inline in the adapters and readers above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
