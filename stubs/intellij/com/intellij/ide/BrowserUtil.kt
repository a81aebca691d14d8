/*
 * Stands in for the IntelliJ Platform: there is no browser here, so the URL is printed on standard
 * output.
 */
package com.intellij.ide

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = println(url)
}
