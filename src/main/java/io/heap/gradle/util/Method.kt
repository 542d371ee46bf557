/*
 * Describes a method by owner, name and descriptor, built from bytecode parts or from a spec's
 * MethodRef; only the bytecode form counts the receiver among its parameters, which shifts
 * parameter indexes and local slots by one.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import org.objectweb.asm.Type as AsmType

/**
 * A method. Read from bytecode ([fromParts]), a non-static one has its receiver as parameter 0;
 * a spec's method ([from]) has its declared parameters only.
 */
class Method private constructor(
    val owner: Type,
    val name: String,
    val descriptor: String,
    val isStatic: Boolean,
    hasReceiver: Boolean
) {
    private val declaredParameterTypes = AsmType.getArgumentTypes(descriptor).map { Type(it.descriptor) }

    val parameterTypes = if (hasReceiver) listOf(owner) + declaredParameterTypes else declaredParameterTypes

    /**
     * E.g. non-static (JLandroid/view/View;)V has parameters owner, J and View; parameter 2 starts
     * at slot 1 + 2 = 3.
     */
    fun getLocalsSlotForParameter(index: Int) = parameterTypes.take(index).sumOf { it.size }

    /**
     * Null when the index is out of range.
     */
    fun getTypeForParameter(index: Int) = parameterTypes.getOrNull(index)

    /**
     * Declared parameters only, so both forms of one method give the same MethodRef.
     */
    fun toMethodRef(): MethodRef = MethodRef.newBuilder().setClassName(owner.descriptor).setName(name)
        .setReturnType(AsmType.getReturnType(descriptor).descriptor)
        .addAllParameterTypes(declaredParameterTypes.map { it.descriptor }).build()

    companion object {
        // A null descriptor throws IllegalStateException.
        fun fromParts(owner: Type, name: String, descriptor: String?, isStatic: Boolean = false) =
            Method(owner, name, checkNotNull(descriptor), isStatic, !isStatic)

        // E.g. parameter types J and Landroid/view/View; with return V give
        // (JLandroid/view/View;)V.
        fun from(methodRef: MethodRef) = Method(
            Type.fromDescriptor(methodRef.className), methodRef.name,
            methodRef.parameterTypesList.joinToString("", "(", ")") + methodRef.returnType, false, false
        )

        fun from(targetSpec: TargetSpec) =
            from(targetSpec.methodRef ?: throw HeapGradleException("${targetSpec.kindCase} names no method."))
    }
}

/** Null for the kinds that name no method. */
val TargetSpec.methodRef: MethodRef?
    get() = when (kindCase) {
        TargetSpec.KindCase.METHOD -> method
        TargetSpec.KindCase.IMPLEMENTATIONS -> implementations
        TargetSpec.KindCase.OVERRIDES -> overrides
        TargetSpec.KindCase.HIGHEST_OVERRIDES -> highestOverrides
        else -> null
    }
