/*
 * Stands in for the IntelliJ Platform: HTTP downloads, made with java.net.
 */
package com.intellij.util.io

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

object HttpRequests {
    @JvmStatic
    fun request(url: String) = RequestBuilder(url)

    class RequestBuilder internal constructor(private val url: String) {
        // Zero means no timeout to HttpURLConnection, while the platform's builder starts from
        // nonzero defaults.
        private var connectTimeout = 0
        private var readTimeout = 0

        fun connectTimeout(millis: Int) = apply { connectTimeout = millis }

        fun readTimeout(millis: Int) = apply { readTimeout = millis }

        /** Saves the response body to [file]; [indicator] (the IDE's progress bar) is not used here. */
        fun saveToFile(file: File, indicator: Any?): File {
            try {
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                connection.connectTimeout = connectTimeout
                connection.readTimeout = readTimeout
                try {
                    if (connection.responseCode !in 200..299) throw IOException("the server answered HTTP ${connection.responseCode}")
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                throw IOException("Could not download $url: ${e.message}", e)
            }
            return file
        }
    }
}
