package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.util.Method
import io.heap.gradle.util.methodRef

/** The specs grouped by the inspectors' lookup keys. */
class InstrumentationSpecsContainer(val instrumentationSpecList: InstrumentationSpecList) {
    /** By the target's class descriptor; kinds that name no method under "". */
    val injectionSpecsGroupedByTargetNameMap = instrumentationSpecList.instrumentationSpecsList
        .groupBy { it.target.methodRef?.className ?: "" }

    /** By the target's `name(params)return`. */
    val replacementSpecsGroupedByNameAndDescriptor = instrumentationSpecList.invocationReplacementSpecsList
        .groupBy { Method.from(it.target).let { method -> method.name + method.descriptor } }
}
