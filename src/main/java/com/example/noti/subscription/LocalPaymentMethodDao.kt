package com.example.noti.subscription

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface LocalPaymentMethodDao {
    @Query("SELECT * FROM local_payment_methods WHERE userId = :userId ORDER BY updatedAtMillis DESC")
    suspend fun getMethodsForUser(userId: String): List<LocalPaymentMethodEntity>

    @Query("SELECT * FROM local_payment_methods WHERE id = :id AND userId = :userId")
    suspend fun getMethodForUser(id: String, userId: String): LocalPaymentMethodEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LocalPaymentMethodEntity)

    @Query("DELETE FROM local_payment_methods WHERE id = :id AND userId = :userId")
    suspend fun delete(id: String, userId: String)
}
