/*
 * Holds one record object per class name for a variant, created on first request; concurrent first
 * requests for a name get the same object.
 */
package io.heap.gradle.services

import io.heap.gradle.util.ClassTransformMetadata
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import java.util.concurrent.ConcurrentHashMap

/** Hands the inspectors' records to the instrumentor. */
abstract class TransformDataService : BuildService<BuildServiceParameters.None> {
    private val metadata = ConcurrentHashMap<String, ClassTransformMetadata>()

    fun getClassTransformMetadata(className: String) = metadata.computeIfAbsent(className) { ClassTransformMetadata() }
}
