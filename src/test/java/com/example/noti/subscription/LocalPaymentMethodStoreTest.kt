/*
 * Tests the local payment method store per user. It covers saving a Yape profile and a wallet,
 * updating the single Yape entry in place, editing and deleting by id, and keeping users apart. It
 * also checks that migrating the Room database from version 1 adds walletAddress as an empty
 * value. The migration test builds the version-1 table with raw SQL in a uniquely named file.
 */
package com.example.noti.subscription

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPaymentMethodStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A 0x prefix followed by 40 mixed-case hex characters.
     */
    private val wallet = "0x" + "aB12".repeat(10)

    @Test fun methodsAreSavedUpdatedListedAndDeletedPerUser() = runBlocking {
        val userId = UUID.randomUUID().toString()
        LocalPaymentMethodStore.init(context)
        LocalPaymentMethodStore.saveYapeProfile(userId, "Ana  Maria", "Lopez", null)
        // The surrounding spaces are trimmed, so the stored address equals the bare wallet.
        val saved = LocalPaymentMethodStore.saveWalletAddress(userId, " $wallet ")
        assertEquals(2, saved.size)
        // The wallet entry is the one with a valid address, so the Yape entry's address must not
        // validate.
        val walletMethod = saved.single { CryptoUsdtConfig.isValidWalletAddress(it.walletAddress) }
        assertEquals(wallet, walletMethod.walletAddress)

        // A second Yape save updates the Yape method instead of adding one.
        val updated = LocalPaymentMethodStore.saveYapeProfile(userId, "Ana", "Lopez Ruiz", "123")
        val yape = updated.single { it.id != walletMethod.id }
        assertEquals(listOf("Ana", "Lopez Ruiz", "123"), listOf(yape.firstName, yape.lastName, yape.phoneLast3))
        assertTrue(LocalPaymentMethodStore.listMethods("someone-else").isEmpty())

        // The phone value 9a87 keeps only its digits, 987, and the id stays the same.
        val edited = LocalPaymentMethodStore.saveMethod(userId, yape.id, "Eva", "Diaz", "9a87", "")
        assertEquals(yape.id to "987", edited.id to edited.phoneLast3)
        // Delete returns the user's remaining methods, here only the wallet.
        assertEquals(listOf(walletMethod.id), LocalPaymentMethodStore.deleteMethod(userId, yape.id).map { it.id })
    }

    @Test fun aVersion1DatabaseKeepsItsMethodsWithABlankWallet() = runBlocking {
        val name = "v1-${UUID.randomUUID()}.db"
        // The databases directory may not exist yet, so it is created before the raw file is
        // opened.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE local_payment_methods (id TEXT NOT NULL, userId TEXT NOT NULL, firstName TEXT NOT NULL, " +
                    "lastName TEXT NOT NULL, phoneLast3 TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, " +
                    "updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(id))"
            )
            db.execSQL("INSERT INTO local_payment_methods VALUES ('m1', 'u1', 'Ana', 'Lopez', '123', 1, 2)")
            // Setting version 1 makes Room run MIGRATION_1_2. The raw connection closes when use
            // ends, before Room opens the file.
            db.version = 1
        }
        val database = Room.databaseBuilder(context, LocalPaymentMethodDatabase::class.java, name)
            .addMigrations(LocalPaymentMethodDatabase.MIGRATION_1_2)
            .build()
        // Room opens the database lazily, so the migration runs on this first query.
        val migrated = database.dao().getMethodsForUser("u1").single()
        assertEquals(listOf("m1", "Ana", ""), listOf(migrated.id, migrated.firstName, migrated.walletAddress))
        database.close()
    }
}
