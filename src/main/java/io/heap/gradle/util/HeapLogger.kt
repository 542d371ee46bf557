/*
 * Forwards trace and debug messages to Gradle's logger named Heap.
 */
package io.heap.gradle.util

import org.gradle.api.logging.Logging

object HeapLogger {
    private val logger = Logging.getLogger("Heap")

    fun trace(message: String) = logger.trace(message)

    fun debug(message: String) = logger.debug(message)
}
