/*
 * An Exception subclass that only passes its message on to Exception.
 */
package com.example.noti.auth

class SupabaseAuthException(message: String) : Exception(message)
