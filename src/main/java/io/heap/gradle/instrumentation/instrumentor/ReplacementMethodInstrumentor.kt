/*
 * Rewrites selected call instructions inside one method into static calls to replacement methods.
 * Each visited invocation becomes an InvocationInstruction proto (opcode, owner, name, descriptor)
 * and is looked up in the replacements map. Some calls pass through unchanged: map misses,
 * INVOKESPECIAL calls, calls in blocklisted enclosing classes, and calls whose capture kinds are
 * unusable in a lambda or static method. On a hit, the extra argument captures are pushed and the
 * original instruction is replaced with an INVOKESTATIC of the replacement method.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class ReplacementMethodInstrumentor(
    apiLevel: Int,
    nextMethodVisitor: MethodVisitor,
    private val methodBeingVisited: Method,
    private val replacements: Map<InvocationInstruction, InvocationReplacementSpec>,
    private val isLambda: Boolean
) : MethodVisitor(apiLevel, nextMethodVisitor) {

    /**
     * This is the class whose code is being rewritten. Its descriptor is matched against each
     * replacement's class prefix blocklist.
     */
    private val currentType: Type = methodBeingVisited.owner
    private val captureInstructionEmitter = CaptureInstructionEmitter(methodBeingVisited, this)

    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {
        val ownerType = Type.fromInternalName(owner)
        // If either the name or the resolved owner type is missing, there is no key to build, so
        // the instruction is forwarded as-is.
        if (name == null || ownerType == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }
        // INVOKESPECIAL calls are never replaced.
        if (opcode == Opcodes.INVOKESPECIAL) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        val methodToInvoke = Method.fromParts(ownerType, name, descriptor)
        // The key includes the opcode, so INVOKEVIRTUAL and INVOKEINTERFACE calls with the same
        // owner, name and descriptor are separate map entries. Lookup relies on proto value
        // equality.
        val instruction = InvocationInstruction.newBuilder()
            .apply {
                setOpcode(opcode)
                setMethodOwner(methodToInvoke.owner.internalName)
                setMethodName(methodToInvoke.name)
                setMethodDescriptor(methodToInvoke.descriptor)
            }
            .build()
        val replacement = replacements[instruction]

        if (replacement == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }
        HeapLogger.trace(" ## Found replacement for $methodToInvoke.")

        // Prefixes are compared with the type's descriptor, not with the internal name that the
        // factory's caller blocklist uses.
        val classIsBlockListed = replacement.classPrefixBlocklistList.any { ownerPrefix ->
            currentType.descriptor.startsWith(ownerPrefix)
        }

        if (classIsBlockListed) {
            HeapLogger.debug(" ### Skipping replacement on block listed type: ${currentType.descriptor}.")
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        if (isLambda) {
            // For lambdas this rejects any ARG_INDEX capture, not only index 0 as the injection
            // instrumentor does.
            val argumentIndexCapture = replacement.extraArgumentCapturesList.any { c -> c.hasArgIndex() }

            val fieldCapture = replacement.extraArgumentCapturesList.any { c ->
                c.hasFieldInfo() && c.fieldInfo.hasGetfieldLoadthis()
            }

            if (argumentIndexCapture || fieldCapture) {
                // The original call is forwarded before logging, so skipping leaves the bytecode
                // unchanged.
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                HeapLogger.debug(
                    "Skipping ${replacement.name} on lambda ${methodBeingVisited.name} because " +
                        "of ARG_INDEX and/or GETFIELD_LOADTHIS capture."
                )
                return
            }
        }

        if (methodBeingVisited.isStatic) {
            if (replacement.extraArgumentCapturesList.any { c -> c.hasFieldInfo() && c.fieldInfo.hasGetfieldLoadthis() }) {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                HeapLogger.debug(
                    "Skipping ${replacement.name} on static ${methodBeingVisited.name} because " +
                        "of  GETFIELD_LOADTHIS capture. If you want to call getfield on argument 0 " +
                        "of a static method, use an ARG_INDEX capture followed by a GETFIELD capture."
                )
                return
            }
        }

        // Captures are emitted just before the call, after the original receiver and arguments are
        // already on the stack. The static replacement therefore receives them in that order. For
        // example, a virtual Bar.foo(I)V call with one capture needs a replacement taking (Bar,
        // int, captured value).
        replacement.extraArgumentCapturesList.forEach { capture ->
            captureInstructionEmitter.emitInvocationReplacementCapture(capture)
        }

        val replacementMethod = Method.from(replacement.replacement)
        HeapLogger.trace(" ### Replacing with $replacementMethod.")
        // The original opcode, owner and interface flag are dropped. Only the replacement's own
        // signature is emitted, as a non-interface static call.
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            replacementMethod.owner.internalName,
            replacementMethod.name,
            replacementMethod.descriptor,
            false
        )
    }

    companion object {
        private val CAPTURE_ARG0 = Capture.newBuilder().setArgIndex(0).build()
    }
}
