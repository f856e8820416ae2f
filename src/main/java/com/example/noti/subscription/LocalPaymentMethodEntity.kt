package com.example.noti.subscription

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_payment_methods")
data class LocalPaymentMethodEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val firstName: String,
    val lastName: String,
    val phoneLast3: String,
    val walletAddress: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
