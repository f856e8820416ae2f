package com.example.noti

import java.net.HttpURLConnection
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Stands in for Android's HttpURLConnection, which accepts PATCH (the payment requests API sends
 * one): the JDK's, on which the app runs under Robolectric, refuses it until PATCH is added to its
 * method list. Registered in surefire's configuration, so it holds for every run in this host.
 */
class HttpPatchListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        // The method list is a static field, so the class is initialised before it is read.
        val field = Class.forName(HttpURLConnection::class.java.name).getDeclaredField("methods")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), methods + "PATCH")
    }
}
