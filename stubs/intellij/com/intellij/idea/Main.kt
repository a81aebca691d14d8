/*
 * Stands in for the IntelliJ Platform: the host's part. It reads META-INF/plugin.xml from the
 * classpath, creates the declared tool window factory and shows the tool window's content in a
 * window titled with its id, for a stand-in Project. Closing the window disposes the tool window.
 */
package com.intellij.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import org.w3c.dom.Element

/** Opens the plugin's tool window; call on the Swing event thread. */
fun openToolWindow(): JFrame {
    val declared = ToolWindowFactory::class.java.getResourceAsStream("/META-INF/plugin.xml")!!
        .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        .getElementsByTagName("toolWindow").item(0) as Element
    val factory = Class.forName(declared.getAttribute("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory
    val frame = JFrame(declared.getAttribute("id"))
    val toolWindow = object : ToolWindow {
        override val disposable = object : Disposable { override fun dispose() {} }
        override val contentManager = object : ContentManager {
            override fun addContent(content: Content) { frame.contentPane.add(content.component) }
        }
    }
    factory.createToolWindowContent(object : Project {}, toolWindow)
    frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = Disposer.dispose(toolWindow.disposable)
    })
    frame.setSize(560, 820)
    frame.isVisible = true
    return frame
}

fun main() = SwingUtilities.invokeLater {
    openToolWindow().addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = exitProcess(0)
    })
}
