/*
 * Unit tests of the spec pipeline without a full build: text-format specs are parsed into an
 * InstrumentationSpecsContainer and checked for capture slot arithmetic, grouping, a round trip
 * through the Gradle property types, and the choice of replacement spec per call. The replacement
 * test drives ReplacementClassInspector directly with a fake ClassContext and reads what it
 * records in ClassTransformMetadata.
 */
package io.heap.gradle

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.*
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspector
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import io.heap.gradle.services.InstrumentationSpecsService.ContainerView
import io.heap.gradle.util.*
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.cache.toGradle
import io.heap.gradle.util.specs.cache.toProtoView
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.tree.*

private const val ALL_CASES = """
instrumentation_specs { name: "n" description: "d" instrumentation_spec_group: "g" class_prefix_allowlist: "La/"
  target { method { class_name: "La/A;" name: "f" return_type: "V" parameter_types: "I" method_annotations: "La/N;" } }
  call { class_name: "La/H;" name: "h" return_type: "V" } captures { arg_index: 1 } captures { string_literal: "s" }
  captures { instrumented_class_name {} } captures { instrumented_method_name {} }
  captures { field_info { getfield {} owner: "La/A;" name: "x" field_descriptor: "I" } }
  captures { field_info { getfield_loadthis {} } } captures { field_info { getstatic {} } } }
instrumentation_specs { call {} target { implementations { class_name: "La/I;" } } }
instrumentation_specs { call {} target { overrides { class_name: "La/B;" } } }
instrumentation_specs { call {} target { highest_overrides { class_name: "La/B;" } } }
instrumentation_specs { call {} target { all_methods {} } }
instrumentation_specs { call {} target { all_ordinary_methods {} } }
invocation_replacement_specs { name: "r" description: "d" precedence_order: 3 class_prefix_blocklist: "Lb/"
  target { class_name: "La/A;" name: "g" return_type: "V" parameter_types: "J" } replacement { name: "h" }
  extra_argument_captures { arg_index: 0 }
  spec_application_rule { any_or_all: ANY filters { caller_class_regex: "a" } filters { caller_class_superclass_name: "b" }
    filters { caller_class_interface_name: "c" } filters { caller_method_regex: "d" }
    filters { caller_method_descriptor: "e" } filters { caller_method_annotation: "f" } } }
class_prefix_blocklist: "Lx/" caller_class_prefix_invocation_blocklist: "y/"
"""

/** For app.Base.run: ANY of two filters, and ALL of three at a lower precedence. */
private const val RULES = """
invocation_replacement_specs { name: "any" precedence_order: 2 target { class_name: "Lapp/Base;" name: "run" return_type: "V" }
  spec_application_rule { any_or_all: ANY filters { caller_method_regex: "on.*" } filters { caller_method_annotation: "Lapp/T;" } } }
invocation_replacement_specs { name: "all" precedence_order: 1 target { class_name: "Lapp/Base;" name: "run" return_type: "V" }
  spec_application_rule { filters { caller_class_regex: "app\\..*" } filters { caller_class_superclass_name: "app.Screen" }
    filters { caller_method_descriptor: "()V" } } }
"""

class SpecRulesTest {
    /**
     * Parses text-format protobuf into the spec list, throwing on a syntax error.
     */
    private fun specs(text: String) = InstrumentationSpecsContainer(TextFormat.parse(text, InstrumentationSpecList::class.java))

    @Test
    fun `slots count the receiver and two for a long, and an injection's arg index skips the receiver`() {
        // Non-static, so its parameters are the receiver a.Listener, a long and a View.
        val visited = Method.fromParts(Type.fromClassDataName("a.Listener")!!, "onClick", "(JLandroid/view/View;)V")
        val code = MethodNode()
        val argIndex1 = Capture.newBuilder().setArgIndex(1).build()
        CaptureInstructionEmitter(visited, code).run {
            // A spec's method: declared parameters (J, View) only.
            emitInstructionInjectionCapture(Method.from(visited.toMethodRef()), argIndex1)
            // A replacement capture counts the receiver, so arg index 1 is the long at slot 1,
            // loaded with LLOAD.
            emitInvocationReplacementCapture(argIndex1)
        }
        // Both loads, in emission order.
        assertEquals(listOf(ALOAD to 3, LLOAD to 1), code.instructions.map { (it as VarInsnNode).opcode to it.`var` })
    }

    @Test
    fun `specs are grouped by target class and by name and descriptor, and survive the round trip`() {
        val container = specs(ALL_CASES)
        val list = container.instrumentationSpecList
        val grouped = container.injectionSpecsGroupedByTargetNameMap
        // La/A; comes from the method target, La/I; from implementations, La/B; from overrides and
        // highest overrides, and "" from the two kinds naming no method.
        assertEquals(mapOf("La/A;" to 1, "La/I;" to 1, "La/B;" to 2, "" to 2), grouped.mapValues { it.value.size })
        // Target g with one long parameter returning void gives the key g(J)V.
        assertEquals(setOf("g(J)V"), container.replacementSpecsGroupedByNameAndDescriptor.keys)
        // Converting to Gradle types and back must keep both groupings and both blocklists.
        assertEquals(
            ContainerView(
                grouped, container.replacementSpecsGroupedByNameAndDescriptor,
                list.classPrefixBlocklistList, list.callerClassPrefixInvocationBlocklistList
            ),
            container.toGradle(ProjectBuilder.builder().build()).toProtoView()
        )
    }

    /**
     * A class with no interfaces whose super classes are the given one and java.lang.Object.
     */
    private fun classData(name: String, superClasses: String) = object : ClassData {
        override val className = name
        override val classAnnotations = emptyList<String>()
        override val interfaces = emptyList<String>()
        override val superClasses = listOf(superClasses, "java.lang.Object")
    }

    @Test
    fun `a call on the target or its subclass gets the lowest precedence spec whose rule accepts the caller`() {
        val metadata = ClassTransformMetadata()
        val context = object : ClassContext {
            // The caller app.Main extends app.Screen, which the ALL rule's superclass filter
            // needs.
            override val currentClassData = classData("app.Main", "app.Screen")
            // Only app.Child loads, as a subclass of app.Base; any other owner, such as app.Other,
            // is unknown and never a target.
            override fun loadClassData(className: String) = classData(className, "app.Base").takeIf { className == "app.Child" }
        }
        val view = ContainerView(emptyMap(), specs(RULES).replacementSpecsGroupedByNameAndDescriptor, emptyList(), emptyList())
        val inspector = ReplacementClassInspector(ASM9, ClassNode(), metadata, view, context)
        // Visits one method through the inspector: its annotation first, then one run()V call per
        // owner.
        fun method(name: String, descriptor: String, annotation: String?, vararg calls: Pair<Int, String>) {
            val mv = inspector.visitMethod(ACC_PUBLIC, name, descriptor, null, null)
            annotation?.let { mv.visitAnnotation(it, false) }
            calls.forEach { (opcode, owner) -> mv.visitMethodInsn(opcode, owner, "run", "()V", false) }
        }
        // ALL holds for onCreate; ANY's name filter for onStart, its annotation filter for tracked.
        method("onCreate", "()V", null, INVOKEVIRTUAL to "app/Base", INVOKESPECIAL to "app/Child")
        // The (I)V descriptor fails ALL, but the name matches ANY; the owner app/Child counts as a
        // subclass of the target.
        method("onStart", "(I)V", null, INVOKEVIRTUAL to "app/Child")
        // The annotation satisfies ANY for the app/Base call; app/Other fails the target check.
        method("tracked", "(I)V", "Lapp/T;", INVOKEVIRTUAL to "app/Base", INVOKEVIRTUAL to "app/Other")
        // helper fails both rules, so it has no entry at all.
        method("helper", "(I)V", null, INVOKEVIRTUAL to "app/Base")
        // One entry per caller that recorded a call, each listing owner and chosen spec.
        assertEquals(
            mapOf("onCreate" to setOf("app/Base all"), "onStart" to setOf("app/Child any"), "tracked" to setOf("app/Base any")),
            metadata.invocationReplacements.entries.associate { (caller, calls) ->
                caller.name to calls.map { (call, spec) -> "${call.methodOwner} ${spec.name}" }.toSet()
            }
        )
    }
}
