/*
 * Wraps a descriptor and derives the internal name, load opcode and slot size from ASM on each
 * access.
 */
package io.heap.gradle.util

import org.objectweb.asm.Opcodes

/** A JVM type, kept as its descriptor. */
data class Type(val descriptor: String) {
    private val asmType get() = org.objectweb.asm.Type.getType(descriptor)

    val internalName: String get() = asmType.internalName

    /**
     * ILOAD adapted to the type, e.g. LLOAD for J and ALOAD for objects.
     */
    val varLoadOpcode: Int get() = asmType.getOpcode(Opcodes.ILOAD)

    val size: Int get() = asmType.size

    companion object {
        fun fromDescriptor(descriptor: String) = Type(descriptor)

        /**
         * Null or empty gives null.
         */
        fun fromInternalName(internalName: String?): Type? = internalName?.takeIf { it.isNotEmpty() }
            ?.let { Type(org.objectweb.asm.Type.getObjectType(it).descriptor) }

        fun fromClassDataName(className: String) = fromInternalName(className.replace('.', '/'))
    }
}
