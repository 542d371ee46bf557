/*
 * The last of the variant's class transforms: the factory enables it only when heap is on and a
 * spec container exists, and hands each class the metadata the inspectors filled under that class
 * name. The instrumentor stores the whole class as a tree and, at its end, replays it into the
 * next visitor, wrapping each method that has recorded injections or replacements.
 */
package io.heap.gradle.instrumentation.instrumentor

import com.android.build.api.instrumentation.*
import io.heap.gradle.instrumentation.inspector.InspectorParams
import io.heap.gradle.util.*
import io.heap.gradle.util.Type
import org.objectweb.asm.*
import org.objectweb.asm.tree.ClassNode

/** Applies what the inspectors recorded. */
abstract class ClassInstrumentorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData) =
        parameters.get().heapEnabled.get() && parameters.get().instrumentationSpecsService.get().containerView != null

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        ClassInstrumentor(
            instrumentationContext.apiVersion.get(),
            nextClassVisitor,
            parameters.get().transformDataService.get().getClassTransformMetadata(classContext.currentClassData.className)
        )
}

/** Buffers the class until the inspectors have recorded all of it, then replays it instrumented. */
class ClassInstrumentor(
    apiVersion: Int,
    private val nextClassVisitor: ClassVisitor,
    private val metadata: ClassTransformMetadata
) : ClassNode(apiVersion) {
    override fun visitEnd() {
        // The internal name, e.g. app/Main, becomes the descriptor Lapp/Main;, the form MethodRef
        // keys use.
        val owner = Type.fromDescriptor("L$name;")
        accept(object : ClassVisitor(api, nextClassVisitor) {
            override fun visitMethod(
                access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?
            ): MethodVisitor? {
                // A method dropped downstream stays dropped.
                val mv = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
                val method = Method.fromParts(owner, name, descriptor, (access and Opcodes.ACC_STATIC) != 0)
                // E.g. a javac lambda body such as lambda$onCreate$0, which is synthetic.
                val isLambda = (access and Opcodes.ACC_SYNTHETIC) != 0 && name.contains("lambda$")
                // Replacement outermost, so the injected calls are not replaced.
                val injecting = metadata.injectionSpecs[method.toMethodRef()]
                    ?.let { InjectionMethodInstrumentor(api, mv, method, it, isLambda) } ?: mv
                // Methods with no record keep the plain visitor.
                return metadata.invocationReplacements[method.toMethodRef()]
                    ?.let { ReplacementMethodInstrumentor(api, injecting, method, it, isLambda) } ?: injecting
            }
        })
    }
}
