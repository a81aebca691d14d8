/*
 * Wraps one `handsoff` executable and turns its subcommands into Kotlin calls. Most methods go
 * through `run`, which captures stdout, waits with a timeout and converts a non-zero exit into an
 * exception. JSON results are taken from the last stdout line only, so any earlier progress lines
 * are ignored. `pair` instead keeps the process running and passes each parsed stdout line to a
 * callback on its own thread.
 */
package com.galtelix.handsoff

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shells out to a resolved `handsoff` binary, using the CLI's `--json` modes.
 *
 * Synchronous methods block; call them from a background thread.
 *
 * @param binary the resolved `handsoff` executable (see [Binary.ensure]).
 */
class Cli(private val binary: File) {
    /**
     * The instance is shared by the parsing methods and by the `pair` reader thread.
     */
    private val gson = Gson()

    /** Run `handsoff <args>` and return stdout, throwing on a non-zero exit. */
    fun run(args: Array<String>, timeoutSeconds: Long = 60): String {
        // Send stdout and stderr to temp files rather than pipes: an undrained pipe can fill
        // and deadlock the child, and a read from a pipe would wait past the timeout.
        val outFile = File.createTempFile("handsoff", ".out")
        val errFile = File.createTempFile("handsoff", ".err")
        // The executable path becomes argv[0], and the arguments follow in order.
        val process = ProcessBuilder(listOf(binary.path) + args)
            .redirectOutput(outFile)
            .redirectError(errFile)
            .start()
        process.outputStream.close() // these commands read no stdin
        // Any answer other than a timely exit kills the process and reports a timeout instead of
        // an exit code.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            outFile.delete()
            errFile.delete()
            throw IllegalStateException("Hands:Off did not answer in time.")
        }
        val stdout = outFile.readText()
        val stderr = errFile.readText()
        outFile.delete()
        errFile.delete()
        if (process.exitValue() != 0) {
            // Prefer the "error" field of the last JSON line on stdout; fall back to stderr.
            val fromJson = runCatching {
                // Empty output, a last line that is not a JSON object, or an "error" value that is
                // not a string all end up as null here. For example, a last line of {"error":"bad
                // invite"} gives the message "bad invite".
                JsonParser.parseString(stdout.trim().lines().last()).asJsonObject.get("error")?.asString
            }.getOrNull()
            // Without a JSON error, stderr "handsoff: no network" becomes "no network". Empty
            // stderr with exit code 2 gives "Hands:Off failed (exit 2).".
            throw IllegalStateException(
                fromJson ?: stderr.trim().removePrefix("handsoff: ")
                    .ifEmpty { "Hands:Off failed (exit ${process.exitValue()})." }
            )
        }
        return stdout
    }

    /**
     * Status is the only command given a shorter 30-second limit.
     */
    fun status(): Status =
        gson.fromJson(run(arrayOf("status", "--json"), timeoutSeconds = 30).trim().lines().last(), Status::class.java)

    fun join(invite: String): String = run(arrayOf("join", invite, "--json"))

    fun install(id: String): String = run(arrayOf("install", id, "--json"))

    /**
     * The last line must be a JSON array. Each element maps to an `Agent`.
     */
    fun installAll(): List<Agent> =
        gson.fromJson(run(arrayOf("install", "--all", "--json")).trim().lines().last(), Array<Agent>::class.java).toList()

    fun uninstall(id: String): String = run(arrayOf("uninstall", id, "--json"))

    fun uninstallAll(): String = run(arrayOf("uninstall", "--all", "--json"))

    /** Run `handsoff update-binary --json`. */
    fun updateBinary(): String = run(arrayOf("update-binary", "--json"))

    /**
     * These two commands are run without `--json`, so they return plain text.
     */
    fun leave(): String = run(arrayOf("leave"))

    /**
     * The test command gets a much longer limit than the other commands.
     */
    fun test(): String = run(arrayOf("test"), timeoutSeconds = 200).trim()

    /**
     * Start `handsoff pair --json` and stream its events — one JSON object per line —
     * to [onEvent] on a reader thread. Returns the process so the caller can use its
     * stdin and terminate it.
     */
    fun pair(onEvent: (Map<String, Any?>) -> Unit): Process {
        val process = ProcessBuilder(binary.path, "pair", "--json")
            .redirectError(ProcessBuilder.Redirect.DISCARD) // nobody reads it, so a full pipe would stall the child
            .start()
        // Lines that fail to parse as a JSON object are dropped without notice. Because Gson reads
        // into a plain Map, numbers arrive as Double.
        val reader = Thread({
            // The sequence ends once the process closes stdout, and then the thread exits.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() }.forEach { line ->
                    runCatching { @Suppress("UNCHECKED_CAST") (gson.fromJson(line, Map::class.java) as Map<String, Any?>) }
                        .getOrNull()
                        ?.let(onEvent)
                }
            }
        }, "handsoff-pair").apply { isDaemon = true }
        // The thread is a daemon, so a pairing that never ends does not keep the JVM alive.
        reader.start()
        return process
    }
}
