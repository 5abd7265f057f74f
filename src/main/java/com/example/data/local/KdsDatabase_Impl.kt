/*
 * Defines the Room database that owns four tables: kitchen tickets, 86'd inventory items, audit
 * log events and per-terminal station settings. Room calls createOpenDelegate to get a delegate
 * that creates the tables on a fresh database, drops them, and checks each table's live shape
 * against the expected columns. The invalidation tracker and clearAllTables name the same four
 * tables. A new table therefore has to be added to the create, drop, validate, tracker and clear
 * lists together. The single DAO is built lazily on first request and shared for the life of this
 * database object.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ArrayInDataClass"])
public class KdsDatabase_Impl : KdsDatabase() {
  /**
   * Lazy, so the DAO is built only on the first kdsDao() call and then reused. Kotlin's default
   * lazy is synchronized, so concurrent first calls still get one instance.
   */
  private val _kdsDao: Lazy<KdsDao> = lazy {
    KdsDao_Impl(this)
  }

  /**
   * Room uses the returned delegate when the database file is opened, with schema version 2 and
   * two hashes. The first hash is the same value that createAllTables writes into
   * room_master_table, so Room can read it back and compare.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate1: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "b8e9ac18054dac56c2be16b01032c2b5", "bf0b6fdb9ea6f7118d7e79b6277b5458") {
      // Runs on an empty database, and IF NOT EXISTS makes each statement a no-op for a table that
      // already exists. Column types and nullability here must stay identical to the TableInfo
      // built in onValidateSchema, or validation fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Tickets keep all their line items in one JSON text column, itemsJson, and store enums as
        // TEXT names and booleans as INTEGER flags. Only the bump, recall and display-text columns
        // may be null.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `kds_tickets` (`ticketNumber` TEXT NOT NULL, `clientOrderUuid` TEXT NOT NULL, `tableLabel` TEXT NOT NULL, `serverEmployeeId` TEXT NOT NULL, `prepStation` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `bumpedAtEpochMs` INTEGER, `recallExpiresAtEpochMs` INTEGER, `sequence` INTEGER NOT NULL, `itemsJson` TEXT NOT NULL, `bumpedAgoText` TEXT, `isRestorable` INTEGER NOT NULL, `isRecalled` INTEGER NOT NULL, `expiryNotice` TEXT, `isBufferedOffline` INTEGER NOT NULL, PRIMARY KEY(`ticketNumber`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `kds_inventory_86` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryLine` TEXT NOT NULL, `station` TEXT NOT NULL, `sku` TEXT NOT NULL, `is86ed` INTEGER NOT NULL, `eightySixedAgo` TEXT, `eightySixedBy` TEXT, `reason` TEXT, `syncedChannels` TEXT, `parRemainingOrders` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `kds_audit_logs` (`eventId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `timestampEpochMs` INTEGER NOT NULL, `actor` TEXT NOT NULL, `detail` TEXT NOT NULL, `payloadHash` TEXT NOT NULL, PRIMARY KEY(`eventId`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `kds_station_config` (`terminalId` TEXT NOT NULL, `selectedQueueStation` TEXT NOT NULL, `selectedInventoryStation` TEXT NOT NULL, `isSoundChimeEnabled` INTEGER NOT NULL, `completedTodayCount` INTEGER NOT NULL, PRIMARY KEY(`terminalId`))")
        // The master table holds the schema identity hash. INSERT OR REPLACE with a fixed id keeps
        // a single row, overwriting any earlier hash.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b8e9ac18054dac56c2be16b01032c2b5')")
      }

      // Drops only the four entity tables and leaves room_master_table in place. The drop order
      // does not matter because no foreign keys link the tables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `kds_tickets`")
        connection.execSQL("DROP TABLE IF EXISTS `kds_inventory_86`")
        connection.execSQL("DROP TABLE IF EXISTS `kds_audit_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `kds_station_config`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on each open, so observers of the tables listed in
      // createInvalidationTracker are notified when rows change.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before a migration runs. No table here is
      // full-text, which is also why the shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the four tables in a fixed order and returns at the first mismatch, so a failure
      // report names only one table even if several differ. Success means every table matched
      // column for column.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keys are column names. Each Column gives the SQL type, the not-null flag, the position
        // in the primary key (0 means not part of it), the default value (none here) and the
        // origin.
        val _columnsKdsTickets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // ticketNumber is the sole primary-key column, so its position is 1; a composite key would
        // number its columns 1, 2 and so on.
        _columnsKdsTickets.put("ticketNumber", TableInfo.Column("ticketNumber", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("clientOrderUuid", TableInfo.Column("clientOrderUuid", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("tableLabel", TableInfo.Column("tableLabel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("serverEmployeeId", TableInfo.Column("serverEmployeeId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("prepStation", TableInfo.Column("prepStation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks bumpedAtEpochMs as nullable, matching its CREATE TABLE definition, which has
        // no NOT NULL.
        _columnsKdsTickets.put("bumpedAtEpochMs", TableInfo.Column("bumpedAtEpochMs", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("recallExpiresAtEpochMs",
            TableInfo.Column("recallExpiresAtEpochMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("itemsJson", TableInfo.Column("itemsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("bumpedAgoText", TableInfo.Column("bumpedAgoText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("isRestorable", TableInfo.Column("isRestorable", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("isRecalled", TableInfo.Column("isRecalled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("expiryNotice", TableInfo.Column("expiryNotice", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsTickets.put("isBufferedOffline", TableInfo.Column("isBufferedOffline", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the table declares no foreign keys or indices. The live
        // table must have none either for equals to succeed.
        val _foreignKeysKdsTickets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKdsTickets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKdsTickets: TableInfo = TableInfo("kds_tickets", _columnsKdsTickets,
            _foreignKeysKdsTickets, _indicesKdsTickets)
        // read inspects the actual table on this connection, so the comparison reflects what
        // creation or migration really produced.
        val _existingKdsTickets: TableInfo = read(connection, "kds_tickets")
        if (!_infoKdsTickets.equals(_existingKdsTickets)) {
          // The message starts with the table name and its entity class, then shows the expected
          // TableInfo followed by the one found. This makes a schema that drifted after a
          // migration easy to diagnose.
          return RoomOpenDelegate.ValidationResult(false, """
              |kds_tickets(com.example.data.local.KitchenTicketEntity).
              | Expected:
              |""".trimMargin() + _infoKdsTickets + """
              |
              | Found:
              |""".trimMargin() + _existingKdsTickets)
        }
        // Same check for kds_inventory_86: id is the primary key, and every column after is86ed is
        // nullable, as in CREATE TABLE.
        val _columnsKdsInventory86: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKdsInventory86.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("categoryLine", TableInfo.Column("categoryLine", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("station", TableInfo.Column("station", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("sku", TableInfo.Column("sku", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("is86ed", TableInfo.Column("is86ed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("eightySixedAgo", TableInfo.Column("eightySixedAgo", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("eightySixedBy", TableInfo.Column("eightySixedBy", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("syncedChannels", TableInfo.Column("syncedChannels", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsInventory86.put("parRemainingOrders",
            TableInfo.Column("parRemainingOrders", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKdsInventory86: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKdsInventory86: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKdsInventory86: TableInfo = TableInfo("kds_inventory_86", _columnsKdsInventory86,
            _foreignKeysKdsInventory86, _indicesKdsInventory86)
        val _existingKdsInventory86: TableInfo = read(connection, "kds_inventory_86")
        if (!_infoKdsInventory86.equals(_existingKdsInventory86)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kds_inventory_86(com.example.data.local.Inventory86Entity).
              | Expected:
              |""".trimMargin() + _infoKdsInventory86 + """
              |
              | Found:
              |""".trimMargin() + _existingKdsInventory86)
        }
        // In kds_audit_logs all six columns are NOT NULL, with eventId as the primary key.
        val _columnsKdsAuditLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKdsAuditLogs.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsAuditLogs.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsAuditLogs.put("timestampEpochMs", TableInfo.Column("timestampEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsAuditLogs.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsAuditLogs.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsAuditLogs.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKdsAuditLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKdsAuditLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKdsAuditLogs: TableInfo = TableInfo("kds_audit_logs", _columnsKdsAuditLogs,
            _foreignKeysKdsAuditLogs, _indicesKdsAuditLogs)
        val _existingKdsAuditLogs: TableInfo = read(connection, "kds_audit_logs")
        if (!_infoKdsAuditLogs.equals(_existingKdsAuditLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kds_audit_logs(com.example.data.local.AuditLogEntity).
              | Expected:
              |""".trimMargin() + _infoKdsAuditLogs + """
              |
              | Found:
              |""".trimMargin() + _existingKdsAuditLogs)
        }
        // Keyed by terminalId, so each terminal has at most one settings row. The boolean flag and
        // the counter are stored as INTEGER.
        val _columnsKdsStationConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKdsStationConfig.put("terminalId", TableInfo.Column("terminalId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsStationConfig.put("selectedQueueStation",
            TableInfo.Column("selectedQueueStation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsStationConfig.put("selectedInventoryStation",
            TableInfo.Column("selectedInventoryStation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsStationConfig.put("isSoundChimeEnabled",
            TableInfo.Column("isSoundChimeEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKdsStationConfig.put("completedTodayCount",
            TableInfo.Column("completedTodayCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKdsStationConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKdsStationConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKdsStationConfig: TableInfo = TableInfo("kds_station_config",
            _columnsKdsStationConfig, _foreignKeysKdsStationConfig, _indicesKdsStationConfig)
        val _existingKdsStationConfig: TableInfo = read(connection, "kds_station_config")
        if (!_infoKdsStationConfig.equals(_existingKdsStationConfig)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kds_station_config(com.example.data.local.StationConfigEntity).
              | Expected:
              |""".trimMargin() + _infoKdsStationConfig + """
              |
              | Found:
              |""".trimMargin() + _existingKdsStationConfig)
        }
        // Reached only when all four tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate1
  }

  /**
   * Both maps are empty: there are no full-text shadow tables and no views that depend on these
   * tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // These names must match the CREATE TABLE names exactly; a table left off this list would not
    // be observed for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "kds_tickets",
        "kds_inventory_86", "kds_audit_logs", "kds_station_config")
  }

  /**
   * Deletes all rows from the four tables but keeps the tables and their schema. false tells Room
   * there are no foreign keys to handle while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(false, "kds_tickets", "kds_inventory_86", "kds_audit_logs",
        "kds_station_config")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation requires, so Room can check
   * that each one was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(KdsDao::class, KdsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so a version change must be covered by manually added migrations
   * or a destructive fallback.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance from the lazy field.
   */
  public override fun kdsDao(): KdsDao = _kdsDao.value
}
