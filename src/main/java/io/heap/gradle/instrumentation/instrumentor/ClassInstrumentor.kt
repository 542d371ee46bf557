package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

/** Buffers the class until the inspectors have recorded all of it, then replays it instrumented. */
class ClassInstrumentor(
    apiVersion: Int,
    private val nextClassVisitor: ClassVisitor,
    private val metadata: ClassTransformMetadata
) : ClassNode(apiVersion) {
    override fun visitEnd() {
        val owner = Type.fromDescriptor("L$name;")
        accept(object : ClassVisitor(api, nextClassVisitor) {
            override fun visitMethod(
                access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?
            ): MethodVisitor? {
                val mv = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
                val method = Method.fromParts(owner, name, descriptor, (access and Opcodes.ACC_STATIC) != 0)
                val isLambda = (access and Opcodes.ACC_SYNTHETIC) != 0 && name.contains("lambda$")
                // Replacement outermost, so the injected calls are not replaced.
                val injecting = metadata.injectionSpecs[method.toMethodRef()]
                    ?.let { InjectionMethodInstrumentor(api, mv, method, it, isLambda) } ?: mv
                return metadata.invocationReplacements[method.toMethodRef()]
                    ?.let { ReplacementMethodInstrumentor(api, injecting, method, it, isLambda) } ?: injecting
            }
        })
    }
}
