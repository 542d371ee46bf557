/*
 * A GradleException carrying only a message, e.g. for a target naming no method.
 */
package io.heap.gradle.util

import org.gradle.api.GradleException

class HeapGradleException(message: String) : GradleException(message)
