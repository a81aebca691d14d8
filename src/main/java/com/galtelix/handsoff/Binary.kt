/*
 * Finds or fetches the platform-specific `handsoff` executable and returns a file the caller can
 * run. The platform target, the version and the expected SHA-256 digests all come from a bundled
 * properties manifest. Every cached or downloaded copy must match the manifest digest before it is
 * returned. Both the cache path and the download path include the version, so a plugin build with
 * a new version ignores older copies.
 */
package com.galtelix.handsoff

import com.intellij.openapi.application.PathManager
import com.intellij.util.io.HttpRequests
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.GZIPInputStream

/**
 * Resolves the `handsoff` binary, fetching it on first use.
 *
 * Order: a `HANDSOFF_BINARY` env override, then this plugin's own cache, then the
 * shared CLI cache, then the download via [HttpRequests]. The version + per-target
 * checksums come from `/handsoff/binaries.properties`.
 */
object Binary {
    private const val BASE = "https://downloads.example/get/bin"
    /** The system property `handsoff.downloads`, when set, replaces [BASE]. */
    private val base get() = System.getProperty("handsoff.downloads") ?: BASE

    /**
     * Also decides the executable name and whether the unpacked file needs its execute bit set.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")
    private val fileName = if (isWindows) "handsoff.exe" else "handsoff"

    /** "darwin-arm64" / "darwin-x64" / "win32-x64" / "linux-arm64" / "linux-x64", or null when unsupported. */
    val target: String? by lazy {
        // For example, macOS with os.arch "aarch64" gives "darwin-arm64", and Linux with "amd64"
        // gives "linux-x64".
        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()
        val arm = arch == "aarch64" || arch == "arm64"
        when {
            os.contains("mac") -> if (arm) "darwin-arm64" else "darwin-x64"
            // ARM Windows maps to null, so `ensure` reports the system as unsupported.
            os.contains("win") -> if (arm) null else "win32-x64"
            os.contains("linux") -> if (arm) "linux-arm64" else "linux-x64"
            else -> null
        }
    }

    /**
     * If the resource is absent, the object stays empty, so `version` and every digest lookup
     * return null, and `ensure` throws.
     */
    private val manifest: Properties by lazy {
        Properties().also { props ->
            Binary::class.java.getResourceAsStream("/handsoff/binaries.properties")
                ?.use { props.load(it) }
        }
    }

    val version: String? get() = manifest.getProperty("version")

    /**
     * The usable `handsoff` binary, downloading it if no cached copy matches its
     * checksum. Blocking. Throws [IllegalStateException] with a user-facing reason on
     * an unsupported system, a missing manifest entry, or a checksum mismatch.
     */
    fun ensure(): File {
        // 1. Env override.
        System.getenv("HANDSOFF_BINARY")?.let { return File(it) }

        // The target and version checks come first because both are part of the digest key and the
        // cache path.
        val target = target
            ?: throw IllegalStateException(
                "Hands:Off does not support this system yet (" +
                    "${System.getProperty("os.name")} ${System.getProperty("os.arch")})."
            )
        val ver = version
            ?: throw IllegalStateException("This build of the plugin has no program list. Reinstall the plugin.")
        // The key is the target plus ".sha256", for example "linux-x64.sha256", and its value must
        // be lowercase hex to equal the output of `sha256`.
        val sha = manifest.getProperty("$target.sha256")
            ?: throw IllegalStateException("No Hands:Off program for $target in this plugin build.")

        // 2. Plugin-owned cache — verified against the checksum.
        val cached = File(PathManager.getSystemPath(), "handsoff/$ver/$fileName")
        // A file that exists but fails the digest check is not deleted here. A successful download
        // later replaces it.
        if (cached.isFile && sha256(cached) == sha) return cached

        // 3. Shared CLI cache (~/.handsoff/bin) — reuse if it matches.
        val shared = File(System.getProperty("user.home"), ".handsoff/bin/$fileName")
        // The shared copy is only read and never written.
        if (shared.isFile && sha256(shared) == sha) return shared

        // 4. Download the gzipped prebuilt, unpack it and verify it before moving it into place.
        cached.parentFile.mkdirs()
        // Both work files sit in the cache directory next to the final file, so the move at the
        // end stays on one filesystem.
        val gz = File(cached.parentFile, "$fileName.gz.part")
        try {
            // The URL is built from the version, the target and the file name with ".gz" appended.
            HttpRequests.request("$base/$ver/$target/$fileName.gz")
                .connectTimeout(15_000)
                .readTimeout(60_000)
                .saveToFile(gz, null)

            // The file is unpacked under a ".part" name so that a half-written file never has the
            // name the cache check looks for.
            val tmp = File(cached.parentFile, "$fileName.part")
            GZIPInputStream(FileInputStream(gz)).use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
            // The check runs on the unpacked bytes, so the manifest digests describe the
            // executable and not the archive.
            if (sha256(tmp) != sha) {
                tmp.delete()
                throw IllegalStateException("The downloaded Hands:Off program did not match its checksum and was deleted.")
            }
            // The arguments (true, true) set execute permission for the owner only.
            if (!isWindows) tmp.setExecutable(true, true)
            // An atomic replace means a concurrent reader sees either the old file or the complete
            // new one.
            Files.move(
                tmp.toPath(), cached.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // The compressed download is removed whether or not the download succeeded.
            gz.delete()
        }
        return cached
    }

    /**
     * Streams the file in 64 KiB chunks, so large binaries are never fully loaded into memory.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string. For example,
        // byte -12 formats as "f4".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
