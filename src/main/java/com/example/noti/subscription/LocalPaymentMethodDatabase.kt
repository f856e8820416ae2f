package com.example.noti.subscription

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 1 kept Yape methods only; version 2 adds the USDT wallet address, blank for old rows.
 */
@Database(
    entities = [LocalPaymentMethodEntity::class],
    version = 2,
    exportSchema = false
)
internal abstract class LocalPaymentMethodDatabase : RoomDatabase() {
    abstract fun dao(): LocalPaymentMethodDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_payment_methods ADD COLUMN walletAddress TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
