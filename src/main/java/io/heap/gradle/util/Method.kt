package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef

/**
 * A method. [parameterTypes] start with the receiver for a non-static method read from bytecode
 * ([fromParts]); a spec's method ([from]) has its declared parameters only.
 */
class Method private constructor(
    val owner: Type,
    val name: String,
    val descriptor: String,
    val isStatic: Boolean,
    hasReceiver: Boolean
) {
    private val declaredParameterTypes =
        org.objectweb.asm.Type.getArgumentTypes(descriptor).map { Type(it.descriptor) }

    val parameterTypes: List<Type> =
        if (hasReceiver) listOf(owner) + declaredParameterTypes else declaredParameterTypes

    /** The first locals slot of parameter [index]: long and double take two slots. */
    fun getLocalsSlotForParameter(index: Int): Int = parameterTypes.take(index).sumOf { it.size }

    fun getTypeForParameter(index: Int): Type? = parameterTypes.getOrNull(index)

    fun toMethodRef(): MethodRef = MethodRef.newBuilder()
        .setClassName(owner.descriptor)
        .setName(name)
        .setReturnType(org.objectweb.asm.Type.getReturnType(descriptor).descriptor)
        .addAllParameterTypes(declaredParameterTypes.map { it.descriptor })
        .build()

    override fun toString() = "${owner.internalName}.$name$descriptor"

    companion object {
        fun fromParts(owner: Type, name: String, descriptor: String?, isStatic: Boolean = false) =
            Method(owner, name, checkNotNull(descriptor), isStatic, !isStatic)

        fun from(methodRef: MethodRef) = Method(
            Type.fromDescriptor(methodRef.className),
            methodRef.name,
            methodRef.parameterTypesList.joinToString("", "(", ")") + methodRef.returnType,
            isStatic = false,
            hasReceiver = false
        )

        fun from(targetSpec: TargetSpec): Method = from(
            targetSpec.methodRef
                ?: throw HeapGradleException("Target spec ${targetSpec.kindCase} names no method.")
        )
    }
}

/** The method of a target spec; null for the kinds that name none (all methods). */
val TargetSpec.methodRef: MethodRef?
    get() = when (kindCase) {
        TargetSpec.KindCase.METHOD -> method
        TargetSpec.KindCase.IMPLEMENTATIONS -> implementations
        TargetSpec.KindCase.OVERRIDES -> overrides
        TargetSpec.KindCase.HIGHEST_OVERRIDES -> highestOverrides
        else -> null
    }
