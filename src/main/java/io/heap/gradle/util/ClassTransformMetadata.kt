/*
 * Shared by the inspectors that fill it and the instrumentor that reads it; both maps are
 * concurrent and keyed by the caller's MethodRef.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import java.util.concurrent.ConcurrentHashMap

/** What the inspectors recorded for a class, by caller. */
class ClassTransformMetadata {
    val injectionSpecs: MutableMap<MethodRef, List<InstrumentationSpec>> = ConcurrentHashMap()
    /**
     * Inner map: one call instruction to the replacement spec chosen for it.
     */
    val invocationReplacements =
        ConcurrentHashMap<MethodRef, MutableMap<InvocationInstruction, InvocationReplacementSpec>>()
}
