/*
 * Stands in for the IntelliJ Platform: the Kotlin UI DSL, building plain Swing components. Rows are
 * laid out top to bottom, a row's cells left to right, and a cell aligned with AlignX.FILL takes
 * the rest of its row's width.
 */
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import java.awt.Color
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

enum class AlignX { FILL }

/** Builds a panel; what [init] adds stays at the top. */
fun panel(init: Panel.() -> Unit): JPanel =
    Panel().apply(init).apply { add(Box.createGlue(), weighty = 1.0) }.component

class Panel internal constructor() {
    internal val component = JPanel(GridBagLayout())
    private var rows = 0

    fun row(label: String? = null, init: Row.() -> Unit) {
        val row = Row()
        label?.let { row.label(it) }
        row.init()
        add(row.layOut())
    }

    /** A titled frame around the rows that [init] adds. */
    fun group(title: String, init: Panel.() -> Unit) {
        val group = Panel().apply(init)
        group.component.border = BorderFactory.createTitledBorder(title)
        add(group.component)
    }

    internal fun add(child: java.awt.Component, weighty: Double = 0.0) {
        component.add(child, GridBagConstraints().also {
            it.gridy = rows++; it.weightx = 1.0; it.weighty = weighty
            it.fill = GridBagConstraints.HORIZONTAL; it.anchor = GridBagConstraints.NORTHWEST; it.insets = Insets(2, 0, 2, 0)
        })
    }
}

class Row internal constructor() {
    private val cells = mutableListOf<Cell<*>>()

    fun label(text: String) = cell(JLabel(text))

    fun text(text: String) = cell(html(text))

    /** Smaller grey text under the controls. */
    fun comment(text: String) = cell(html(text).apply { font = font.deriveFont(font.size2D - 1); foreground = Color.GRAY })

    fun button(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(action) })

    /** A borderless button drawn as a link. */
    fun link(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply {
        isBorderPainted = false; isContentAreaFilled = false; foreground = Color(0x2F65CA)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener(action)
    })

    fun <T : JComponent> cell(component: T) = Cell(component).also { cells += it }

    /** Read-only HTML whose links open through [BrowserUtil]; text longer than a line wraps. */
    private fun html(text: String) = JEditorPane("text/html", "<html><body${if (text.length > 70) " style='width: 380px'" else ""}>$text</body></html>").apply {
        isEditable = false; isOpaque = false; border = null
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) BrowserUtil.browse(it.description) }
    }

    internal fun layOut() = JPanel(GridBagLayout()).also { row ->
        cells.forEachIndexed { i, cell ->
            row.add(cell.component, GridBagConstraints().also {
                it.gridx = i; it.insets = Insets(0, 0, 0, 6); it.anchor = GridBagConstraints.WEST
                if (cell.fill) { it.weightx = 1.0; it.fill = GridBagConstraints.HORIZONTAL }
            })
        }
        if (cells.none { it.fill }) row.add(Box.createGlue(), GridBagConstraints().also { it.gridx = cells.size; it.weightx = 1.0 })
    }
}

class Cell<T : JComponent> internal constructor(val component: T) {
    internal var fill = false

    fun align(align: AlignX) = apply { fill = align == AlignX.FILL }

    fun enabled(isEnabled: Boolean) = apply { component.isEnabled = isEnabled }

    fun applyToComponent(task: T.() -> Unit) = apply { component.task() }
}
