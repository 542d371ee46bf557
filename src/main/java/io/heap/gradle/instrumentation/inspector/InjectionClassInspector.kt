/*
 * Walks one class's methods as an ASM visitor and records which candidate instrumentation specs
 * target each method, while leaving the bytecode as it is. Each visited method is matched to specs
 * by name and descriptor, and any matches are stored in the shared class transform metadata under
 * that method's reference. The next visitor in the chain still gets every method.
 */
package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class InjectionClassInspector(
    apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    private val currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata,
    private val candidateInstrumentationSpecs: List<InstrumentationSpecProtos.InstrumentationSpec>
) : ClassVisitor(apiLevel, nextClassVisitor) {
    private val currentClass = Type.fromClassDataName(currentClassName)

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // Delegating first keeps the visitor chain intact, and this visitor is returned on every
        // path.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (name == null) return mv
        // If the class name cannot be parsed into a type, no method of the class gets recorded
        // specs.
        if (currentClass == null) return mv

        val isStatic = (access and Opcodes.ACC_STATIC) != 0
        val method = Method.fromParts(currentClass, name, descriptor, isStatic)

        val instrumentationSpecsForMethod = candidateInstrumentationSpecs.filter { spec ->
            val targetMethod = Method.from(spec.target)
            // The owner is not compared, since candidates may target an interface or superclass
            // method that this class implements or overrides.
            targetMethod.descriptor == method.descriptor && targetMethod.name == method.name
        }
        if (instrumentationSpecsForMethod.isNotEmpty()) {
            // Methods with no match leave no entry; an assignment replaces any list already stored
            // under the same reference.
            classTransformMetadata.injectionSpecs[method.toMethodRef()] =
                instrumentationSpecsForMethod
        }
        return mv
    }
}
