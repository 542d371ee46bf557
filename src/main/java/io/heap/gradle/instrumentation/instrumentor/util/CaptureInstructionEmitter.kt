package io.heap.gradle.instrumentation.instrumentor.util

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Because we call the `emit` function when capturing for both instruction injection and invocation
 * replacement we need a way to account for possible differences between the two.
 *
 * For instruction injection the capture's arg index refers to the parameters of the target method,
 * so it is adjusted to the method being visited first. For invocation replacement the arg index is
 * used directly on the method being visited.
 */
private enum class CaptureOrigin {
    INSTRUCTION_INJECTION,
    INVOCATION_REPLACEMENT
}

// `methodBeingVisited` is the `Method` for the code we are currently visiting, which the mv
// (the `MethodVisitor`) belongs to. It is used to grab the values that are loaded for a capture.
class CaptureInstructionEmitter(
    private val methodBeingVisited: Method,
    private val mv: MethodVisitor
) {

    fun emitInstructionInjectionCapture(target: Method, capture: Capture) {
        emit(target, capture, CaptureOrigin.INSTRUCTION_INJECTION)
    }

    fun emitInvocationReplacementCapture(capture: Capture) {
        emit(null, capture, CaptureOrigin.INVOCATION_REPLACEMENT)
    }

    private fun emit(
        // `target` should only be present on `origin` = `CaptureOrigin.INSTRUCTION_INJECTION`
        target: Method?,
        capture: Capture,
        origin: CaptureOrigin
    ) {
        when (capture.kindCase) {
            Capture.KindCase.ARG_INDEX -> {
                // Both branches read the slot and load opcode from the visited method, so the load
                // instruction matches that parameter's declared type.
                val (localsSlot, varLoadOpcode) = if (origin == CaptureOrigin.INSTRUCTION_INJECTION) {
                    if (target == null) {
                        throw IllegalStateException(
                            "Target method must be set for arg index capture for instruction injection."
                        )
                    }

                    getLocalsSlotAndParameterTypeForArgIndexCapture(target, capture.argIndex)
                        .let { (slot, type) -> slot to type.varLoadOpcode }
                } else {
                    val slot = methodBeingVisited.getLocalsSlotForParameter(capture.argIndex)
                    val opcode = methodBeingVisited.getTypeForParameter(capture.argIndex)
                        ?.varLoadOpcode
                        ?: throw IllegalStateException("Unable to find type for parameter.")
                    slot to opcode
                }
                mv.visitVarInsn(varLoadOpcode, localsSlot)
            }
            Capture.KindCase.FIELD_INFO -> {
                val fieldInfo = capture.fieldInfo
                val getOpcode = when (fieldInfo.opcodeCase) {
                    Capture.FieldInformation.OpcodeCase.GETFIELD_LOADTHIS,
                    Capture.FieldInformation.OpcodeCase.GETFIELD -> Opcodes.GETFIELD
                    Capture.FieldInformation.OpcodeCase.GETSTATIC -> Opcodes.GETSTATIC
                    else -> {
                        throw UnsupportedOperationException(
                            "Unsupported opcode case: ${fieldInfo.opcodeCase}. (capture = $capture)"
                        )
                    }
                }

                // GETFIELD pops its object from the stack. GETFIELD_LOADTHIS pushes `this` from
                // slot 0 first, while plain GETFIELD expects the object to be on the stack
                // already.
                if (fieldInfo.hasGetfieldLoadthis()) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0)
                }
                // The owner arrives as a descriptor, but visitFieldInsn takes an internal name, so
                // it is converted first.
                val owner = Type.fromDescriptor(fieldInfo.owner)
                mv.visitFieldInsn(getOpcode, owner.internalName, fieldInfo.name, fieldInfo.fieldDescriptor)
            }
            // This is the name of the method being visited, not the target's name.
            Capture.KindCase.INSTRUMENTED_METHOD_NAME -> mv.visitLdcInsn(methodBeingVisited.name)
            // Internal names separate packages with '/', so "com/example/Foo" is pushed as
            // "com.example.Foo".
            Capture.KindCase.INSTRUMENTED_CLASS_NAME -> mv.visitLdcInsn(methodBeingVisited.owner.internalName.replace("/", "."))
            // FIELD_NAME is recognised but not supported, so it fails loudly rather than emitting
            // nothing.
            Capture.KindCase.FIELD_NAME -> throw UnsupportedOperationException("Unhandled capture type: ${capture.kindCase}.")
            Capture.KindCase.STRING_LITERAL -> mv.visitLdcInsn(capture.stringLiteral)
            else -> throw IllegalStateException("Unknown capture type: ${capture.kindCase}.")
        }
    }

    private fun getLocalsSlotAndParameterTypeForArgIndexCapture(
        target: Method,
        captureArgIndex: Int
    ): Pair<Int, Type> {
        // The method being visited may have more parameters than the target (e.g. a receiver),
        // so the capture's arg index is shifted by the difference.
        val argIndexAdjustment = methodBeingVisited.parameterTypes.size - target.parameterTypes.size

        // Example: if the visited method takes (receiver, a, b) and the target takes (a, b), the
        // adjustment is 1, so a capture arg index of 0 loads a.
        val argIndex = captureArgIndex + argIndexAdjustment
        val localsSlot = methodBeingVisited.getLocalsSlotForParameter(argIndex)
        val parameterType = methodBeingVisited.getTypeForParameter(argIndex)
            ?: throw IllegalStateException("Unable to find type for parameter.")
        return localsSlot to parameterType
    }
}
