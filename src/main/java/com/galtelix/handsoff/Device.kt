/*
 * Holds a device's id, name and platform, each defaulting to an empty string.
 */
package com.galtelix.handsoff

data class Device(
    val id: String = "",
    val name: String = "",
    val platform: String = "",
)
