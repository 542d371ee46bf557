package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.util.Method
import io.heap.gradle.util.methodRef

/**
 * The loaded specs, grouped by the keys the class inspectors look them up by.
 */
class InstrumentationSpecsContainer(val instrumentationSpecList: InstrumentationSpecList) {
    /** Injection specs by their target's class descriptor; kinds without a method under "". */
    val injectionSpecsGroupedByTargetNameMap: Map<String, List<InstrumentationSpec>> =
        instrumentationSpecList.instrumentationSpecsList.groupBy { spec ->
            spec.target.methodRef?.className ?: ""
        }

    /** Replacement specs by their target's name and descriptor, as `name(params)return`. */
    val replacementSpecsGroupedByNameAndDescriptor: Map<String, List<InvocationReplacementSpec>> =
        instrumentationSpecList.invocationReplacementSpecsList.groupBy { spec ->
            Method.from(spec.target).let { it.name + it.descriptor }
        }
}
