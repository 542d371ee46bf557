package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.services.InstrumentationSpecsService.ContainerView
import io.heap.gradle.util.specs.cache.toGradle
import io.heap.gradle.util.specs.cache.toProtoView
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Every oneof case of the specs, in an injection or a replacement spec. */
private const val ALL_CASES = """
instrumentation_specs {
  name: "method" description: "d" instrumentation_spec_group: "g" class_prefix_allowlist: "La/"
  target { method { class_name: "La/A;" name: "f" return_type: "V" parameter_types: "I" method_annotations: "La/N;" } }
  call { class_name: "La/H;" name: "h" return_type: "V" }
  captures { arg_index: 1 } captures { string_literal: "s" } captures { instrumented_class_name {} }
  captures { instrumented_method_name {} }
  captures { field_info { getfield {} owner: "La/A;" name: "x" field_descriptor: "I" } }
  captures { field_info { getfield_loadthis {} owner: "La/A;" name: "x" field_descriptor: "I" } }
  captures { field_info { getstatic {} owner: "La/A;" name: "y" field_descriptor: "J" } }
}
instrumentation_specs { call {} target { implementations { class_name: "La/I;" name: "f" return_type: "V" } } }
instrumentation_specs { call {} target { overrides { class_name: "La/B;" name: "f" return_type: "V" } } }
instrumentation_specs { call {} target { highest_overrides { class_name: "La/B;" name: "g" return_type: "V" } } }
instrumentation_specs { call {} target { all_methods {} } }
instrumentation_specs { call {} target { all_ordinary_methods {} } }
invocation_replacement_specs {
  name: "r" description: "d" precedence_order: 3 class_prefix_blocklist: "Lb/"
  target { class_name: "La/A;" name: "g" return_type: "V" parameter_types: "J" }
  replacement { class_name: "La/H;" name: "g" return_type: "V" parameter_types: "La/A;" parameter_types: "J" }
  extra_argument_captures { arg_index: 0 }
  spec_application_rule {
    any_or_all: ANY
    filters { caller_class_regex: "a" } filters { caller_class_superclass_name: "b" }
    filters { caller_class_interface_name: "c" } filters { caller_method_regex: "d" }
    filters { caller_method_descriptor: "e" } filters { caller_method_annotation: "f" }
  }
}
class_prefix_blocklist: "Lx/"
caller_class_prefix_invocation_blocklist: "y/"
"""

class SpecsTest {
    private val specs = TextFormat.parse(ALL_CASES, InstrumentationSpecList::class.java)
    private val container = InstrumentationSpecsContainer(specs)

    @Test
    fun `specs are grouped by target class descriptor, and by name and descriptor`() {
        assertEquals(
            mapOf("La/A;" to 1, "La/I;" to 1, "La/B;" to 2, "" to 2),
            container.injectionSpecsGroupedByTargetNameMap.mapValues { it.value.size }
        )
        assertEquals(setOf("g(J)V"), container.replacementSpecsGroupedByNameAndDescriptor.keys)
    }

    @Test
    fun `every oneof case survives the round trip through Gradle objects`() {
        val view = container.toGradle(ProjectBuilder.builder().build()).toProtoView()
        assertEquals(
            ContainerView(
                container.injectionSpecsGroupedByTargetNameMap,
                container.replacementSpecsGroupedByNameAndDescriptor,
                specs.classPrefixBlocklistList,
                specs.callerClassPrefixInvocationBlocklistList
            ),
            view
        )
    }
}
