/*
 * Stands in for the IntelliJ Platform: something that releases its resources when disposed.
 */
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
