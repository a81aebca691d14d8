/*
 * Builds Status with only the fields under test named and checks the two readiness flags that the
 * screen's steps rest on.
 */
package com.galtelix.handsoff

import org.junit.Assert.assertEquals
import org.junit.Test

/** The readiness rules that every step of the screen rests on. */
class StatusTest {
    @Test
    fun accountReadyNeedsJoinedAndNoFailingAccount() {
        assertEquals(false, Status(joined = false, account_ok = true).accountReady)
        // An unknown account check (null) still counts as ready; only an explicit false blocks it.
        assertEquals(true, Status(joined = true, account_ok = null).accountReady)
        assertEquals(true, Status(joined = true, account_ok = true).accountReady)
        assertEquals(false, Status(joined = true, account_ok = false).accountReady)
    }

    @Test
    fun pairedNeedsKeyAndDevice() {
        val watch = listOf(Device("w1", "Watch", "wear-os"))
        assertEquals(true, Status(key = true, devices = watch).paired)
        assertEquals(false, Status(key = false, devices = watch).paired)
        // A missing device list and an empty one both mean not paired.
        assertEquals(false, Status(key = true, devices = null).paired)
        assertEquals(false, Status(key = true, devices = emptyList()).paired)
    }
}
