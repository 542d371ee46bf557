/*
 * Watches every method call in the class being visited and, for calls whose name and descriptor
 * match replacement specs, records the spec to apply in the shared class metadata. A spec applies
 * when the call's owner is its target class or a subtype of it and its application rule accepts
 * the calling class and method; among those the lowest precedence order wins. Records are keyed by
 * the caller's MethodRef and the call instruction, the form the instrumentor later looks up. Every
 * visit is forwarded unchanged.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassContext
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.*
import io.heap.gradle.util.Type
import org.objectweb.asm.*
import java.util.concurrent.ConcurrentHashMap

/** Records which calls of each method get which replacement spec. */
class ReplacementClassInspector(
    apiVersion: Int,
    nextClassVisitor: ClassVisitor,
    private val metadata: ClassTransformMetadata,
    private val instrumentationSpecs: InstrumentationSpecsService.ContainerView,
    private val classContext: ClassContext
) : ClassVisitor(apiVersion, nextClassVisitor) {
    private val callerClass = classContext.currentClassData
    /**
     * The !! assumes a nonempty class name; e.g. app.Main becomes Lapp/Main;.
     */
    private val callerType = Type.fromClassDataName(callerClass.className)!!

    override fun visitMethod(
        access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?
    ): MethodVisitor = CallInspector(
        super.visitMethod(access, name, descriptor, signature, exceptions),
        Method.fromParts(callerType, name, descriptor, (access and Opcodes.ACC_STATIC) != 0)
    )

    private inner class CallInspector(mv: MethodVisitor?, private val caller: Method) : MethodVisitor(api, mv) {
        // Visited before the code.
        private val annotations = mutableListOf<String>()

        override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
            annotations += descriptor
            return super.visitAnnotation(descriptor, visible)
        }

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            // INVOKESPECIAL calls, such as constructors and super calls, never get a spec.
            if (opcode == Opcodes.INVOKESPECIAL) return
            // The key is name plus descriptor, e.g. run()V, matching how the container groups
            // replacement specs.
            val spec = instrumentationSpecs.replacementSpecsGroupedByNameAndDescriptor[name + descriptor]
                ?.filter { isCalledOnTarget(owner, it) && isAccepted(it.specApplicationRule) }
                ?.minByOrNull { it.precedenceOrder }
                ?: return
            val instruction = InvocationInstruction.newBuilder().setOpcode(opcode).setMethodOwner(owner)
                .setMethodName(name).setMethodDescriptor(descriptor).build()
            // Two identical calls in one method share one key, so they map to a single entry.
            metadata.invocationReplacements.getOrPut(caller.toMethodRef()) { ConcurrentHashMap() }[instruction] = spec
        }

        /** The owner is the target or has it among its super classes or interfaces. */
        private fun isCalledOnTarget(owner: String, spec: InvocationReplacementSpec): Boolean {
            // The target's descriptor, e.g. Lapp/Base;, and an owner such as app/Child are both
            // compared in dotted form.
            val target = Type.fromDescriptor(spec.target.className).internalName.replace('/', '.')
            val ownerClass = owner.replace('/', '.')
            // A class the context cannot load counts as no match.
            return ownerClass == target ||
                classContext.loadClassData(ownerClass)?.let { target in it.superClasses || target in it.interfaces } == true
        }

        private fun isAccepted(rule: SpecApplicationRule) = with(rule.filtersList) {
            // A rule without filters accepts every caller; any mode other than ANY requires all
            // filters.
            isEmpty() || if (rule.anyOrAll == SpecApplicationRule.AnyOrAll.ANY) any(::isAccepted) else all(::isAccepted)
        }

        // Regexes must match the whole name; an unset criterion rejects.
        private fun isAccepted(filter: SpecApplicationRule.Filter) = when (filter.criterionCase) {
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
