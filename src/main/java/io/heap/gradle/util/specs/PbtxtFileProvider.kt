/*
 * Loads a spec list; its source, of type T, may be null.
 */
package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList

interface PbtxtFileProvider<T> {
    val pbtxtFileProvider: T?

    fun loadInstrumentationSpecs(): InstrumentationSpecList
}
