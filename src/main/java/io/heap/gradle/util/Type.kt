package io.heap.gradle.util

import org.objectweb.asm.Opcodes

/**
 * A JVM type, kept as its descriptor (`Landroid/view/View;`, `I`, `[J`).
 */
data class Type(val descriptor: String) {
    private val asmType: org.objectweb.asm.Type get() = org.objectweb.asm.Type.getType(descriptor)

    /** `android/view/View` for a class; arrays and primitives give their descriptor. */
    val internalName: String get() = asmType.internalName

    /** The ILOAD, LLOAD, FLOAD, DLOAD or ALOAD that loads a local of this type. */
    val varLoadOpcode: Int get() = asmType.getOpcode(Opcodes.ILOAD)

    /** Locals slots taken: 2 for long and double, else 1. */
    val size: Int get() = asmType.size

    companion object {
        fun fromDescriptor(descriptor: String) = Type(descriptor)

        /** From an internal name (`a/b/C`) or an array descriptor; null when there is none. */
        fun fromInternalName(internalName: String?): Type? =
            internalName?.takeIf { it.isNotEmpty() }
                ?.let { Type(org.objectweb.asm.Type.getObjectType(it).descriptor) }

        /** From a dotted class name (`a.b.C`), as ClassData gives it. */
        fun fromClassDataName(className: String): Type? = fromInternalName(className.replace('.', '/'))
    }
}
