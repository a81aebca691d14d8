/*
 * Stands in for the IntelliJ Platform: a tool window, and the factory that a plugin.xml names to
 * fill it.
 */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

interface ToolWindow {
    /** Disposed when the tool window goes away. */
    val disposable: Disposable
    val contentManager: ContentManager
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
