/*
 * Stands in for the IntelliJ Platform: an open project.
 */
package com.intellij.openapi.project

interface Project
