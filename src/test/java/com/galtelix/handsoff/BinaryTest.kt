/*
 * Runs Binary.ensure against an HttpServer on a free local port that gzips whatever `served`
 * holds, with idea.system.path, user.home and handsoff.downloads set to that server and to a fresh
 * folder under target/binary-test. The request counter shows whether a file came from the server,
 * the cache or the shared copy. Swapping `served` shows what happens on a checksum mismatch. The
 * properties are put back after each test.
 */
package com.galtelix.handsoff

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

/** Binary.ensure against a download server on this machine, with its folders under target/. */
class BinaryTest {
    private val root = File("target/binary-test").absoluteFile
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address when
     * handsoff.downloads is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var served = File("stubs/handsoff").readBytes()
    private var requests = 0
    private val saved = listOf("idea.system.path", "user.home").associateWith { System.getProperty(it) }

    @Before
    fun serve() {
        // Fails at once if the environment sets HANDSOFF_BINARY.
        assertNull(System.getenv("HANDSOFF_BINARY"))
        root.deleteRecursively()
        System.setProperty("idea.system.path", "$root/system")
        System.setProperty("user.home", "$root/home")
        // Only the path for this version and target is served; the server answers 404 for any
        // other path.
        server.createContext("/${Binary.version}/${Binary.target}/handsoff.gz") { exchange ->
            requests++
            val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(served) } }.toByteArray()
            exchange.sendResponseHeaders(200, gz.size.toLong())
            exchange.responseBody.use { it.write(gz) }
        }
        server.start()
        System.setProperty("handsoff.downloads", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("handsoff.downloads")
        saved.forEach { (key, value) -> System.setProperty(key, value) }
    }

    @Test
    fun downloadsVerifiesAndCaches() {
        val file = Binary.ensure()
        assertEquals(File("$root/system/handsoff/${Binary.version}/handsoff"), file)
        assertTrue(file.canExecute())
        assertEquals(Binary.version, Cli(file).status().version)
        assertEquals(file, Binary.ensure())
        // The second ensure returned the cached file without a new request.
        assertEquals(1, requests)
    }

    @Test
    fun mismatchedDownloadIsDeleted() {
        served = "#!/bin/sh\necho tampered\n".toByteArray()
        val e = assertThrows(IllegalStateException::class.java) { Binary.ensure() }
        assertEquals("The downloaded Hands:Off program did not match its checksum and was deleted.", e.message)
        assertFalse(File("$root/system/handsoff/${Binary.version}/handsoff").exists())
    }

    @Test
    fun matchingSharedCopyIsUsedWithoutDownload() {
        val shared = File("$root/home/.handsoff/bin/handsoff")
        // This copy in ~/.handsoff/bin under the test home matches the checksum, so ensure returns
        // it as it is.
        File("stubs/handsoff").copyTo(shared)
        assertEquals(shared, Binary.ensure())
        assertEquals(0, requests)
    }
}
