/*
 * Room database over four tables. getInstance hands out one shared file-backed instance, while
 * createInMemory builds a separate empty one. Schema version 2 is reached from version 1 by adding
 * the isRecalled column.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        KitchenTicketEntity::class, 
        Inventory86Entity::class, 
        StationConfigEntity::class,
        AuditLogEntity::class
    ], 
    version = 2, 
    exportSchema = false
)
abstract class KdsDatabase : RoomDatabase() {
    abstract fun kdsDao(): KdsDao

    companion object {
        /**
         * Volatile lets a thread see an instance written by another thread without taking the
         * lock.
         */
        @Volatile
        private var INSTANCE: KdsDatabase? = null

        /**
         * The DEFAULT 0 makes existing tickets read as not recalled, so the ticket queries that
         * filter on isRecalled still find them.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `kds_tickets` ADD COLUMN `isRecalled` INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getInstance(context: Context): KdsDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        KdsDatabase::class.java,
                        "dinevique_kds.db"
                    )
                    .addMigrations(MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration(true)
                    .build()
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Builds a new in-memory database instance.
         */
        fun createInMemory(context: Context): KdsDatabase {
            // This instance is not stored in INSTANCE, so each call returns a new, empty database.
            return Room.inMemoryDatabaseBuilder(context, KdsDatabase::class.java)
                .addMigrations(MIGRATION_1_2)
                .allowMainThreadQueries()
                .build()
        }
    }
}
