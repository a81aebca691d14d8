/*
 * Stands in for the IntelliJ Platform: the IDE's scroll pane.
 */
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component) : JScrollPane(view)
