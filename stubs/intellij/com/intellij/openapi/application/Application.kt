/*
 * Stands in for the IntelliJ Platform: the application's threads (background daemon threads and the
 * Swing event thread) and its folders.
 */
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application internal constructor() {
    private val pool = Executors.newCachedThreadPool { task -> Thread(task, "pooled").apply { isDaemon = true } }

    fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

    fun invokeLater(action: Runnable) = SwingUtilities.invokeLater(action)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

object PathManager {
    /** The folder named by `idea.system.path`, as in the IDE; by default one under user.home. */
    @JvmStatic
    fun getSystemPath(): String =
        System.getProperty("idea.system.path") ?: "${System.getProperty("user.home")}/.intellij-stand-in/system"
}
