/*
 * Plan levels, persisted by constant name, so renaming invalidates cached entries.
 */
package com.example.noti.subscription

enum class SubscriptionTier {
    FREE,
    BETA,
    PRO,
}
