/*
 * Stands in for the IntelliJ Platform: notification groups declared in META-INF/plugin.xml, and
 * notifications, which are printed on standard output as "title: content".
 */
package com.intellij.notification

import com.intellij.openapi.project.Project
import javax.xml.parsers.DocumentBuilderFactory

enum class NotificationType { INFORMATION }

class Notification internal constructor(private val title: String, private val content: String) {
    fun notify(project: Project?) = println("$title: $content")
}

class NotificationGroup internal constructor() {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content)
}

class NotificationGroupManager private constructor() {
    private val declared: Set<String> by lazy {
        val xml = javaClass.getResourceAsStream("/META-INF/plugin.xml") ?: return@lazy emptySet()
        val groups = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            .getElementsByTagName("notificationGroup")
        (0 until groups.length).map { groups.item(it).attributes.getNamedItem("id")?.nodeValue }.filterNotNull().toSet()
    }

    /**
     * The IDE answers null for a group that no plugin.xml declares, and the caller's next call
     * fails; a Kotlin return type can't carry that null, so the failure is raised here.
     */
    fun getNotificationGroup(groupId: String): NotificationGroup =
        if (groupId in declared) NotificationGroup()
        else throw NullPointerException("No notificationGroup '$groupId' is declared in META-INF/plugin.xml.")

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
