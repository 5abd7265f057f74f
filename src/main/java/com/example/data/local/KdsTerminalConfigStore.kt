/*
 * Persists a KdsTerminalConfig in a private SharedPreferences file, with one key per field, and
 * rebuilds it on demand. save writes all fields in one batched edit, and load reads them back
 * using the data class defaults as fallbacks. isPaired adds a completeness check on top of load.
 * clear wipes every key, so a later load returns the same values as a default, unpaired config.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences

class KdsTerminalConfigStore(context: Context) {

    /**
     * Uses the application context so the store holds no reference to a shorter-lived context
     * passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each call reads the preferences afresh. A blank stored terminal name or station falls back
     * to its default, so a terminalName saved as "" loads back as Kitchen Display, while other
     * blank strings stay blank.
     */
    fun load(): KdsTerminalConfig {
        return KdsTerminalConfig(
            isPaired = prefs.getBoolean(KEY_PAIRED, false),
            masterHost = prefs.getString(KEY_MASTER_HOST, "").orEmpty(),
            masterPort = prefs.getInt(KEY_MASTER_PORT, 8080),
            tenantId = prefs.getString(KEY_TENANT_ID, "").orEmpty(),
            locationId = prefs.getString(KEY_LOCATION_ID, "").orEmpty(),
            venueName = prefs.getString(KEY_VENUE_NAME, "").orEmpty(),
            locationName = prefs.getString(KEY_LOCATION_NAME, "").orEmpty(),
            terminalId = prefs.getString(KEY_TERMINAL_ID, "").orEmpty(),
            terminalName = prefs.getString(KEY_TERMINAL_NAME, "Kitchen Display").orEmpty().ifBlank { "Kitchen Display" },
            lanSharedSecret = prefs.getString(KEY_LAN_SHARED_SECRET, "").orEmpty(),
            assignedStation = prefs.getString(KEY_ASSIGNED_STATION, "GRILL").orEmpty().ifBlank { "GRILL" },
            pairedAtEpochMs = prefs.getLong(KEY_PAIRED_AT, 0L)
        )
    }

    /**
     * The stored flag alone is not enough: pairing counts only if host, tenant, location, terminal
     * id and shared secret are all non-blank. A config saved with isPaired true but an empty
     * secret therefore reports false.
     */
    fun isPaired(): Boolean {
        val cfg = load()
        return cfg.isPaired &&
            cfg.masterHost.isNotBlank() &&
            cfg.tenantId.isNotBlank() &&
            cfg.locationId.isNotBlank() &&
            cfg.terminalId.isNotBlank() &&
            cfg.lanSharedSecret.isNotBlank()
    }

    /**
     * Only the host is trimmed before storing. apply() updates the in-memory values at once and
     * writes to disk in the background, so a load right after save already sees the new values.
     */
    fun save(config: KdsTerminalConfig) {
        prefs.edit()
            .putBoolean(KEY_PAIRED, config.isPaired)
            .putString(KEY_MASTER_HOST, config.masterHost.trim())
            .putInt(KEY_MASTER_PORT, config.masterPort)
            .putString(KEY_TENANT_ID, config.tenantId)
            .putString(KEY_LOCATION_ID, config.locationId)
            .putString(KEY_VENUE_NAME, config.venueName)
            .putString(KEY_LOCATION_NAME, config.locationName)
            .putString(KEY_TERMINAL_ID, config.terminalId)
            .putString(KEY_TERMINAL_NAME, config.terminalName)
            .putString(KEY_LAN_SHARED_SECRET, config.lanSharedSecret)
            .putString(KEY_ASSIGNED_STATION, config.assignedStation)
            .putLong(KEY_PAIRED_AT, config.pairedAtEpochMs)
            .apply()
    }

    /**
     * Removes every key in this preferences file, including the shared secret.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "dinevique_kds_terminal_config"
        private const val KEY_PAIRED = "is_paired"
        private const val KEY_MASTER_HOST = "master_host"
        private const val KEY_MASTER_PORT = "master_port"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_LOCATION_ID = "location_id"
        private const val KEY_VENUE_NAME = "venue_name"
        private const val KEY_LOCATION_NAME = "location_name"
        private const val KEY_TERMINAL_ID = "terminal_id"
        private const val KEY_TERMINAL_NAME = "terminal_name"
        private const val KEY_LAN_SHARED_SECRET = "lan_shared_secret"
        private const val KEY_ASSIGNED_STATION = "assigned_station"
        private const val KEY_PAIRED_AT = "paired_at_epoch_ms"
    }
}
