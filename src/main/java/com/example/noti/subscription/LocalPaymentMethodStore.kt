/*
 * Keeps each user's payment methods in an on-device Room database and returns them as
 * LocalPaymentMethodRecord values. init must run first, because every query checks the initialized
 * flag. All reads and writes run on Dispatchers.IO. saveMethod does the single upsert; the Yape,
 * wallet and delete helpers each change one method and then return the list read again.
 */
package com.example.noti.subscription

import android.content.Context
import androidx.room.Room
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LocalPaymentMethodStore {
    private lateinit var database: LocalPaymentMethodDatabase
    private var initialized = false

    /**
     * Later calls return at once, and the database is built from the application context rather
     * than the caller's context.
     */
    fun init(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        database = Room.databaseBuilder(
            appContext,
            LocalPaymentMethodDatabase::class.java,
            "noti_payment_methods.db"
        )
            .addMigrations(LocalPaymentMethodDatabase.MIGRATION_1_2)
            .build()
        initialized = true
    }

    suspend fun listMethods(userId: String): List<LocalPaymentMethodRecord> = withContext(Dispatchers.IO) {
        ensureInitialized()
        database.dao().getMethodsForUser(userId.trim()).map { it.toRecord() }
    }

    suspend fun saveMethod(
        userId: String,
        methodId: String?,
        firstName: String,
        lastName: String,
        phoneLast3: String,
        walletAddress: String
    ): LocalPaymentMethodRecord = withContext(Dispatchers.IO) {
        ensureInitialized()
        val now = System.currentTimeMillis()
        // A blank id, or one not found for this trimmed user, gets a fresh UUID and a creation
        // time of now; a method that is found keeps its id and createdAtMillis.
        val existing = methodId
            ?.takeIf { it.isNotBlank() }
            ?.let { database.dao().getMethodForUser(it, userId.trim()) }
        val stableMethodId = existing?.id ?: UUID.randomUUID().toString()
        // The phone keeps only digits and the first three of them, so "98-7 65" becomes "987".
        val entity = LocalPaymentMethodEntity(
            id = stableMethodId,
            userId = userId.trim(),
            firstName = normalizeName(firstName),
            lastName = normalizeName(lastName),
            phoneLast3 = phoneLast3.filter { it.isDigit() }.take(3),
            walletAddress = CryptoUsdtConfig.normalizeWalletAddress(walletAddress),
            createdAtMillis = existing?.createdAtMillis ?: now,
            updatedAtMillis = now
        )
        database.dao().upsert(entity)
        entity.toRecord()
    }

    // The page's Yape form edits the first method that has both names, so that one is updated.
    suspend fun saveYapeProfile(
        userId: String,
        firstName: String,
        lastName: String,
        phoneLast3: String?
    ): List<LocalPaymentMethodRecord> {
        // If no method matches, a new method is created with an empty wallet; otherwise the
        // matched method's wallet is carried over unchanged.
        val current = listMethods(userId).firstOrNull(::hasYapeData)
        saveMethod(userId, current?.id, firstName, lastName, phoneLast3.orEmpty(), current?.walletAddress.orEmpty())
        return listMethods(userId)
    }

    // Likewise the wallet form edits the first method with a valid wallet.
    suspend fun saveWalletAddress(userId: String, walletAddress: String): List<LocalPaymentMethodRecord> {
        // The matched method's names and phone are kept; if none matches, the new method holds
        // only the wallet.
        val current = listMethods(userId).firstOrNull(::hasWalletData)
        saveMethod(
            userId, current?.id, current?.firstName.orEmpty(), current?.lastName.orEmpty(),
            current?.phoneLast3.orEmpty(), walletAddress
        )
        return listMethods(userId)
    }

    // Returns the user's remaining methods.
    suspend fun deleteMethod(userId: String, methodId: String): List<LocalPaymentMethodRecord> = withContext(Dispatchers.IO) {
        ensureInitialized()
        database.dao().delete(methodId.trim(), userId.trim())
        // The list is read after the delete, so the returned methods no longer include the deleted
        // one.
        listMethods(userId)
    }

    private fun ensureInitialized() {
        check(initialized) { "LocalPaymentMethodStore.init(context) must be called first." }
    }

    private fun normalizeName(value: String): String {
        // Runs of whitespace collapse to one space and the result is capped at 48 characters, so "
        // Ana   María " becomes "Ana María".
        return value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ").take(48)
    }

    /**
     * The record leaves out userId.
     */
    private fun LocalPaymentMethodEntity.toRecord(): LocalPaymentMethodRecord = LocalPaymentMethodRecord(
        id = id,
        firstName = firstName,
        lastName = lastName,
        phoneLast3 = phoneLast3,
        walletAddress = walletAddress,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis
    )
}
