/*
 * Injects bytecode at the entry of a method. For each attached instrumentation spec, it pushes the
 * spec's captured values through CaptureInstructionEmitter and then makes the spec's static call.
 * The emitter is bound to this visitor, so its instructions enter the same visitor chain. Specs
 * are filtered per method: lambdas skip specs that capture argument 0 or load a field of this, and
 * static methods skip specs that load a field of this.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

// At the start of the method's code, emits the captures of each instrumentation spec followed by
// a static call to the spec's target call.
class InjectionMethodInstrumentor(
    apiLevel: Int,
    mv: MethodVisitor,
    private val method: Method,
    private val instrumentationSpecs: Collection<InstrumentationSpec>,
    private val isLambda: Boolean
) : MethodVisitor(apiLevel, mv) {
    private val captureInstructionEmitter = CaptureInstructionEmitter(method, this)

    override fun visitCode() {
        // Calling super first places the injected instructions ahead of the original body. Specs
        // are then emitted in collection order.
        super.visitCode()
        HeapLogger.trace(" - Visiting method code: ${method.owner.internalName}:${method.name}.")
        HeapLogger.trace("   - Contains ${instrumentationSpecs.size} specs.")

        instrumentationSpecs.forEach { spec ->
            emitInstruction(spec)
        }
    }

    private fun emitInstruction(spec: InstrumentationSpec) {
        HeapLogger.trace("   - Emitting instruction: ${spec.name}.")
        val targetMethod = Method.from(spec.target)
        if (isLambda) {
            // The comparison uses proto value equality, so only a capture holding exactly arg
            // index 0 and nothing else matches.
            val argumentZeroCapture = spec.capturesList.any { c -> CAPTURE_ARG0 == c }

            val fieldCapture = spec.capturesList.any { c ->
                c.hasFieldInfo() && c.fieldInfo.hasGetfieldLoadthis()
            }

            if (argumentZeroCapture || fieldCapture) {
                HeapLogger.debug("Skipping ${spec.name} on lambda ${method.name} because of arg0 capture.")
                return
            }
        }
        if (method.isStatic) {
            if (spec.capturesList.any { c -> c.hasFieldInfo() && c.fieldInfo.hasGetfieldLoadthis() }) {
                HeapLogger.debug(
                    "Skipping ${spec.name} on static ${method.name} because of GETFIELD_LOADTHIS capture. " +
                        "If you want to call getfield on argument 0 of a static method, use " +
                        "an ARG_INDEX capture followed by a GETFIELD capture."
                )
                return
            }
        }
        // Each capture is resolved against the spec's target method and leaves one value on the
        // operand stack, in list order.
        spec.capturesList.forEach { capture ->
            captureInstructionEmitter.emitInstructionInjectionCapture(targetMethod, capture)
        }

        val call = Method.from(spec.call)
        // The values pushed by the captures become this call's arguments. The call's descriptor
        // must therefore take them in the same number and order, or the stack will not balance.
        mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            call.owner.internalName,
            call.name,
            call.descriptor,
            false
        )
    }

    companion object {
        private val CAPTURE_ARG0 = Capture.newBuilder().setArgIndex(0).build()
    }
}
