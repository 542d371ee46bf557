package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import java.util.concurrent.ConcurrentHashMap

/**
 * What the inspectors recorded for one class, keyed by the caller method, for the instrumentor.
 */
class ClassTransformMetadata {
    /** The injection specs to apply at the start of each method. */
    val injectionSpecs: MutableMap<MethodRef, List<InstrumentationSpec>> = ConcurrentHashMap()

    /** The calls to replace in each method, with the spec that replaces each. */
    val invocationReplacements: MutableMap<MethodRef, MutableMap<InvocationInstruction, InvocationReplacementSpec>> =
        ConcurrentHashMap()
}
