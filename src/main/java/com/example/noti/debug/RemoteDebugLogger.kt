/*
 * Writes debug lines to Android logcat under one shared tag, with each method adding its own
 * bracketed prefix. It also keeps named counters in a concurrent map so that callers on any thread
 * can number their events.
 */
package com.example.noti.debug

import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object RemoteDebugLogger {
    private const val TAG = "NotiRemote"
    private val counters = ConcurrentHashMap<String, AtomicInteger>()

    fun db(message: String) {
        Log.d(TAG, "[db] $message")
    }

    fun server(message: String) {
        Log.d(TAG, "[server] $message")
    }

    fun worker(message: String) {
        Log.d(TAG, "[worker] $message")
    }

    fun warn(message: String) {
        Log.w(TAG, "[warn] $message")
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (throwable == null) {
            Log.e(TAG, "[error] $message")
        } else {
            Log.e(TAG, "[error] $message", throwable)
        }
    }

    fun nextCounter(name: String): Int {
        // Counters start at 0, so the first call for a name returns 1, and incrementAndGet keeps
        // the numbers unique across threads.
        val counter = counters.getOrPut(name) { AtomicInteger(0) }
        return counter.incrementAndGet()
    }

    fun setCounter(name: String, value: Int) {
        // Overwrites the value, so setCounter("x", 5) makes the next nextCounter or bump for "x"
        // return 6.
        counters.getOrPut(name) { AtomicInteger(0) }.set(value)
        Log.d(TAG, "[counter] $name=$value")
    }

    fun bump(area: String, name: String, message: String): Int {
        // The area only labels the line, so area "db" with value 3 logs "[db#3] ...", while
        // numbering follows the counter name.
        val value = nextCounter(name)
        Log.d(TAG, "[$area#$value] $message")
        return value
    }
}
