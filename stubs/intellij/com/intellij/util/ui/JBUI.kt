/*
 * Stands in for the IntelliJ Platform: the IDE's font sizes and borders.
 */
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class JBFont private constructor(font: Font) : Font(font) {
    fun asBold() = JBFont(deriveFont(BOLD))

    companion object {
        /** The largest heading font. */
        @JvmStatic
        fun h0() = JBFont(UIManager.getFont("Label.font").deriveFont(25f))
    }
}

object JBUI {
    object Borders {
        @JvmStatic
        fun empty(offset: Int = 0): Border = EmptyBorder(offset, offset, offset, offset)
    }
}
