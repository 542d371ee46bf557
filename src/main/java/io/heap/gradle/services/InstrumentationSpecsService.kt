package io.heap.gradle.services

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.util.specs.cache.InstrumentationSpecsContainerCache
import io.heap.gradle.util.specs.cache.toProtoView
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

abstract class InstrumentationSpecsService : BuildService<InstrumentationSpecsService.Params> {

    abstract class Params : BuildServiceParameters {
        /** The cached container of [InstrumentationSpec]s. */
        @get:Input abstract val instrumentationSpecsContainer: Property<InstrumentationSpecsContainerCache>
    }

    /**
     * A read-only view of the cached container. Specs are pre-grouped by key so lookups during
     * instrumentation avoid scanning every spec.
     */
    data class ContainerView(
        /** A [Map] of [InstrumentationSpec]s grouped (and mapped) by target name. */
        val injectionSpecsGroupedByTargetNameMap: Map<String, List<InstrumentationSpec>>,
        /** A [Map] of [InvocationReplacementSpec]s grouped (and mapped) by name and descriptor. */
        val replacementSpecsGroupedByNameAndDescriptor: Map<String, List<InvocationReplacementSpec>>,
        /** A [List] of blocklisted class prefixes. */
        val classPrefixBlocklist: List<String>,
        /** A [List] of blocklisted caller class prefixes for invocations. */
        val callerClassPrefixInvocationBlocklist: List<String>
    )

    /** Transforms the [InstrumentationSpecsContainerCache] to a proto-view of it. */
    private val containerViewLazy = lazy {
        /**
         * orNull makes a missing container give a null view instead of failing. The conversion
         * runs once, on first access.
         */
        parameters.instrumentationSpecsContainer.orNull
            ?.toProtoView()
    }

    /**
     * Callers must handle null, which means no instrumentation specs container was supplied.
     */
    @get:Synchronized
    val containerView: ContainerView? by containerViewLazy
}
