/*
 * Stands in for the IntelliJ Platform: a tree of disposables, where disposing a parent disposes
 * what was registered under it first.
 */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    /** Disposes the children in reverse order of registration, then [disposable] itself. */
    @JvmStatic
    fun dispose(disposable: Disposable) {
        val registered = synchronized(children) { children.remove(disposable) } ?: mutableListOf()
        registered.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
