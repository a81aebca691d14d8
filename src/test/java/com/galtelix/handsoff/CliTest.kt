/*
 * Exercises Cli against the program in stubs/handsoff. Each test first wipes the HOME folder, so
 * the files the program writes there, such as state and agent folders, never carry over between
 * tests. The tests cover how failures become exception messages, the timeout on a silent child,
 * the parsing of installAll's agent list, and the event stream and answer of pair.
 */
package com.galtelix.handsoff

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Cli.kt on the stand-in program stubs/handsoff, with HOME under target/ (set by the pom). */
class CliTest {
    private val home = File(System.getenv("HOME"))
    private val cli = Cli(File("stubs/handsoff"))

    @Before
    fun freshHome() {
        // Guards the recursive delete below, so that it only ever runs on a folder under target.
        assertTrue(home.path.contains("target"))
        home.deleteRecursively()
        home.mkdirs()
    }

    @Test
    fun errorsTakeTheJsonErrorOrTheStderrLine() {
        val json = assertThrows(IllegalStateException::class.java) { cli.join("nonsense") }
        assertEquals("'nonsense' is not an invite code: it looks like XXXX-XXXX-XXXX-XXXX.", json.message)
        val stderr = assertThrows(IllegalStateException::class.java) { cli.leave() }
        assertEquals("This computer has not joined an account yet.", stderr.message)
    }

    @Test
    fun aChildThatStallsWithItsOutputOpenTimesOut() {
        // sleep 10 writes nothing and keeps its output open past the limit of 1 passed to run.
        val stalled = assertThrows(IllegalStateException::class.java) { Cli(File("/bin/sleep")).run(arrayOf("10"), 1) }
        assertEquals("Hands:Off did not answer in time.", stalled.message)
    }

    @Test
    fun installAllParsesTheAgentsArray() {
        // With no agent folders in HOME, installAll returns an empty list.
        assertEquals(emptyList<Agent>(), cli.installAll())
        File(home, ".codex").mkdirs()
        File(home, ".cursor").mkdirs()
        val agents = cli.installAll()
        assertEquals(listOf("codex", "cursor"), agents.map { it.id })
        assertTrue(agents.all { it.detected && it.state == "connected" })
        assertTrue(agents[0].note!!.contains("Restart Codex"))
    }

    @Test
    fun pairDeliversEventsAndTakesTheVerifyAnswer() {
        cli.join("AB12-CD34-EF56-GH78")
        for (answer in listOf("no", "yes")) {
            val events = LinkedBlockingQueue<Map<String, Any?>>()
            val process = cli.pair { events.put(it) }
            // poll gives null after 10 seconds without an event, which ends the sequence early.
            // The verify answer is written to the child's standard input as one line.
            val seen = generateSequence { events.poll(10, TimeUnit.SECONDS) }.onEach {
                if (it["event"] == "verify") process.outputStream.apply { write("$answer\n".toByteArray()); flush() }
            }.map { it["event"] }.take(4).toList()
            val last = if (answer == "yes") "paired" else "error"
            assertEquals(listOf("code", "connected", "verify", last), seen)
            assertEquals(answer == "yes", cli.status().paired)
        }
    }
}
