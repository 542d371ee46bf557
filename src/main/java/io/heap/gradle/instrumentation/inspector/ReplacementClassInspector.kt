package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassContext
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import java.util.concurrent.ConcurrentHashMap

/**
 * Records, for each method of the class, which of its calls get which invocation replacement
 * spec; bytecode passes through unchanged.
 */
class ReplacementClassInspector(
    apiVersion: Int,
    nextClassVisitor: ClassVisitor,
    private val classData: ClassTransformMetadata,
    private val instrumentationSpecs: InstrumentationSpecsService.ContainerView,
    private val classContext: ClassContext
) : ClassVisitor(apiVersion, nextClassVisitor) {
    private val callerClass = classContext.currentClassData
    private val callerType = Type.fromClassDataName(callerClass.className)

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (name == null || callerType == null) return mv
        val caller = Method.fromParts(callerType, name, descriptor, (access and Opcodes.ACC_STATIC) != 0)
        return CallInspector(mv, caller)
    }

    private inner class CallInspector(mv: MethodVisitor?, private val caller: Method) : MethodVisitor(api, mv) {
        // Annotations are visited before the code, so they are all known at the first call.
        private val annotations = mutableListOf<String>()

        override fun visitAnnotation(descriptor: String?, visible: Boolean): AnnotationVisitor? {
            descriptor?.let { annotations += it }
            return super.visitAnnotation(descriptor, visible)
        }

        override fun visitMethodInsn(
            opcode: Int,
            owner: String?,
            name: String?,
            descriptor: String?,
            isInterface: Boolean
        ) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            // Constructor, super and private calls are never replaced.
            if (opcode == Opcodes.INVOKESPECIAL || owner == null || name == null || descriptor == null) return
            val spec = instrumentationSpecs.replacementSpecsGroupedByNameAndDescriptor[name + descriptor]
                ?.filter { isCalledOnTarget(owner, it) && isAccepted(it.specApplicationRule) }
                ?.minByOrNull { it.precedenceOrder }
                ?: return
            val instruction = InvocationInstruction.newBuilder()
                .setOpcode(opcode)
                .setMethodOwner(owner)
                .setMethodName(name)
                .setMethodDescriptor(descriptor)
                .build()
            classData.invocationReplacements
                .getOrPut(caller.toMethodRef()) { ConcurrentHashMap() }[instruction] = spec
        }

        /** The call's owner is the target class, or has it among its super classes or interfaces. */
        private fun isCalledOnTarget(owner: String, spec: InvocationReplacementSpec): Boolean {
            val targetClass = Type.fromDescriptor(spec.target.className).internalName.replace('/', '.')
            val ownerClass = owner.replace('/', '.')
            if (ownerClass == targetClass) return true
            val ownerData = classContext.loadClassData(ownerClass) ?: return false
            return targetClass in ownerData.superClasses || targetClass in ownerData.interfaces
        }

        /** No filters: the spec applies. ALL: every filter holds. ANY: one holds. */
        private fun isAccepted(rule: SpecApplicationRule): Boolean = rule.filtersList.isEmpty() ||
            if (rule.anyOrAll == SpecApplicationRule.AnyOrAll.ANY) {
                rule.filtersList.any { isAccepted(it) }
            } else {
                rule.filtersList.all { isAccepted(it) }
            }

        private fun isAccepted(filter: SpecApplicationRule.Filter): Boolean = when (filter.criterionCase) {
            CriterionCase.CALLER_CLASS_REGEX -> Regex(filter.callerClassRegex).matches(callerClass.className)
            CriterionCase.CALLER_CLASS_SUPERCLASS_NAME -> filter.callerClassSuperclassName in callerClass.superClasses
            CriterionCase.CALLER_CLASS_INTERFACE_NAME -> filter.callerClassInterfaceName in callerClass.interfaces
            CriterionCase.CALLER_METHOD_REGEX -> Regex(filter.callerMethodRegex).matches(caller.name)
            CriterionCase.CALLER_METHOD_DESCRIPTOR -> filter.callerMethodDescriptor == caller.descriptor
            CriterionCase.CALLER_METHOD_ANNOTATION -> filter.callerMethodAnnotation in annotations
            else -> false
        }
    }
}
