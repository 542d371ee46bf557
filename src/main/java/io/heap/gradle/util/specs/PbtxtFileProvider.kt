package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList

/** A source of the client's .pbtxt instrumentation specs. */
interface PbtxtFileProvider<T> {
    /** Where the .pbtxt files come from. */
    val pbtxtFileProvider: T?

    fun loadInstrumentationSpecs(): InstrumentationSpecList
}
