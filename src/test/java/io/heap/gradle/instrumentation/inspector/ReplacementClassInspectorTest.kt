package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.services.InstrumentationSpecsService.ContainerView
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

private const val SPECS = """
invocation_replacement_specs {
  name: "any" precedence_order: 2
  target { class_name: "Lapp/Base;" name: "run" return_type: "V" }
  spec_application_rule {
    any_or_all: ANY
    filters { caller_method_regex: "on.*" } filters { caller_method_annotation: "Lapp/Tracked;" }
  }
}
invocation_replacement_specs {
  name: "all" precedence_order: 1
  target { class_name: "Lapp/Base;" name: "run" return_type: "V" }
  spec_application_rule {
    filters { caller_class_regex: "app\\..*" } filters { caller_class_superclass_name: "app.Screen" }
    filters { caller_method_descriptor: "()V" }
  }
}
"""

class ReplacementClassInspectorTest {
    private fun classData(name: String, superClasses: List<String>) = object : ClassData {
        override val className = name
        override val classAnnotations = emptyList<String>()
        override val interfaces = emptyList<String>()
        override val superClasses = superClasses
    }

    @Test
    fun `a call on the target or its subclass gets the lowest precedence spec whose rule accepts the caller`() {
        val metadata = ClassTransformMetadata()
        val context = object : ClassContext {
            override val currentClassData = classData("app.Main", listOf("app.Screen", "java.lang.Object"))
            override fun loadClassData(className: String) =
                classData(className, listOf("app.Base", "java.lang.Object")).takeIf { className == "app.Child" }
        }
        val specs = InstrumentationSpecsContainer(TextFormat.parse(SPECS, InstrumentationSpecList::class.java))
        val view = ContainerView(emptyMap(), specs.replacementSpecsGroupedByNameAndDescriptor, emptyList(), emptyList())
        val inspector = ReplacementClassInspector(Opcodes.ASM9, ClassNode(), metadata, view, context)
        fun method(name: String, descriptor: String, annotation: String?, vararg calls: Pair<Int, String>) {
            val mv = inspector.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null)!!
            annotation?.let { mv.visitAnnotation(it, false) }
            calls.forEach { (opcode, owner) -> mv.visitMethodInsn(opcode, owner, "run", "()V", false) }
        }
        // ALL holds for onCreate; only ANY's name filter for onStart, its annotation filter for tracked.
        method("onCreate", "()V", null, Opcodes.INVOKEVIRTUAL to "app/Base", Opcodes.INVOKESPECIAL to "app/Child")
        method("onStart", "(I)V", null, Opcodes.INVOKEVIRTUAL to "app/Child")
        method("tracked", "(I)V", "Lapp/Tracked;", Opcodes.INVOKEVIRTUAL to "app/Base", Opcodes.INVOKEVIRTUAL to "app/Other")
        method("helper", "(I)V", null, Opcodes.INVOKEVIRTUAL to "app/Base")

        assertEquals(
            mapOf(
                "onCreate" to setOf("app/Base all"),
                "onStart" to setOf("app/Child any"),
                "tracked" to setOf("app/Base any")
            ),
            metadata.invocationReplacements.entries.associate { (caller, calls) ->
                caller.name to calls.map { (call, spec) -> "${call.methodOwner} ${spec.name}" }.toSet()
            }
        )
    }
}
