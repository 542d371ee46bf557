package io.heap.gradle.services

import io.heap.gradle.util.ClassTransformMetadata
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands what the inspectors record about a class to the instrumentor that rewrites it.
 */
abstract class TransformDataService : BuildService<BuildServiceParameters.None> {
    private val metadataByClassName = ConcurrentHashMap<String, ClassTransformMetadata>()

    /** The one metadata object of the class with this (dotted) name. */
    fun getClassTransformMetadata(className: String): ClassTransformMetadata =
        metadataByClassName.computeIfAbsent(className) { ClassTransformMetadata() }
}
