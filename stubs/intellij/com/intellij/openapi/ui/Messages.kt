/*
 * Stands in for the IntelliJ Platform: modal message dialogs, drawn with Swing's JOptionPane.
 */
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
    const val OK = 0

    @JvmStatic
    fun getWarningIcon(): Icon = UIManager.getIcon("OptionPane.warningIcon")

    /** Returns [OK] only when the [okText] button is pressed; any other answer gives 2, the IDE's Cancel. */
    @JvmStatic
    fun showOkCancelDialog(
        project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?,
    ): Int {
        val choice = JOptionPane.showOptionDialog(
            null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, icon,
            arrayOf(okText, cancelText), okText,
        )
        return if (choice == 0) OK else 2
    }
}
