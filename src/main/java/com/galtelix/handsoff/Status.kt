/*
 * Holds a status snapshot whose defaults describe an unreachable, unjoined, keyless state, and
 * derives two readiness flags from its raw fields.
 */
package com.galtelix.handsoff

data class Status(
    val version: String = "",
    val relay: String = "",
    val reachable: Boolean = false,
    val joined: Boolean = false,
    val account_ok: Boolean? = null,
    val key: Boolean = false,
    val devices: List<Device>? = null,
    val agents: List<Agent> = emptyList(),
) {
    /** Joined, and the account is not reported as failing (an unknown state counts as ready). */
    val accountReady: Boolean get() = joined && account_ok != false
    /** The key is present and at least one device is listed. */
    val paired: Boolean get() = key && !devices.isNullOrEmpty()
}
