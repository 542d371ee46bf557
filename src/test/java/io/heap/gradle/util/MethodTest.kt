package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class MethodTest {
    private val owner = Type.fromClassDataName("a.Listener")!!

    @Test
    fun `parameter slots count the receiver, and two slots for long and double`() {
        val instance = Method.fromParts(owner, "f", "(JLjava/lang/String;D)V")
        assertEquals(listOf(0, 1, 3, 4), (0..3).map { instance.getLocalsSlotForParameter(it) })
        assertEquals(Opcodes.LLOAD, instance.getTypeForParameter(1)?.varLoadOpcode)
        val static = Method.fromParts(owner, "f", "(JLjava/lang/String;D)V", isStatic = true)
        assertEquals(listOf(0, 2, 3), (0..2).map { static.getLocalsSlotForParameter(it) })
        // A spec's method has the declared parameters only, as toMethodRef gives them.
        assertEquals(instance.toMethodRef(), Method.from(instance.toMethodRef()).toMethodRef())
        assertEquals(listOf("J", "Ljava/lang/String;", "D"), instance.toMethodRef().parameterTypesList)
    }

    @Test
    fun `an injection's arg index is shifted past the receiver, a replacement's is not`() {
        val visited = Method.fromParts(owner, "onClick", "(JLandroid/view/View;)V")
        val target = Method.from(
            MethodRef.newBuilder().setClassName("La/Listener;").setName("onClick").setReturnType("V")
                .addParameterTypes("J").addParameterTypes("Landroid/view/View;").build()
        )
        val code = MethodNode()
        val argIndex1 = Capture.newBuilder().setArgIndex(1).build()
        CaptureInstructionEmitter(visited, code).run {
            emitInstructionInjectionCapture(target, argIndex1)
            emitInvocationReplacementCapture(argIndex1)
        }
        assertEquals(
            listOf(Opcodes.ALOAD to 3, Opcodes.LLOAD to 1),
            code.instructions.map { (it as VarInsnNode).opcode to it.`var` }
        )
    }
}
