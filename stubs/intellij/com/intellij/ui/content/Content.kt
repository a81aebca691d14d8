/*
 * Stands in for the IntelliJ Platform: the contents of a tool window.
 */
package com.intellij.ui.content

import javax.swing.JComponent

class Content internal constructor(val component: JComponent)

interface ContentManager {
    fun addContent(content: Content)
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
