/*
 * Holds the Supabase project URL and publishable key as compile-time constants.
 */
package com.example.noti.auth

object SupabaseConfig {
    const val PROJECT_URL = "https://backend-project.example"

    const val PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
}
