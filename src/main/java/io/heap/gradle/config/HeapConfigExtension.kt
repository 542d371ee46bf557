/*
 * Declares a nullable enabled flag, read per build type and per product flavor.
 */
package io.heap.gradle.config

interface HeapConfigExtension {
    var enabled: Boolean?
}
