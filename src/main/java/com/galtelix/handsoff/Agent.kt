package com.galtelix.handsoff

/**
 * One agent row from the `handsoff` CLI's JSON output (e.g. `handsoff install --all --json`).
 * Fields are kept as the raw strings the CLI reports.
 */
data class Agent(
    val id: String = "",
    val name: String = "",
    val detected: Boolean = false,
    val state: String = "",
    val note: String? = null,
)
