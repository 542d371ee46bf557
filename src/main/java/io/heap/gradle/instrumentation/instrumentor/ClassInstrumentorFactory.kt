package io.heap.gradle.instrumentation.instrumentor

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.instrumentation.inspector.InspectorParams
import org.objectweb.asm.ClassVisitor

/**
 * Applies what the inspectors recorded. Registered after both inspector factories, so its visitor
 * sees each class event after they have.
 */
abstract class ClassInstrumentorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData): Boolean = with(parameters.get()) {
        heapEnabled.get() && instrumentationSpecsService.get().containerView != null
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor = ClassInstrumentor(
        instrumentationContext.apiVersion.get(),
        nextClassVisitor,
        parameters.get().transformDataService.get()
            .getClassTransformMetadata(classContext.currentClassData.className)
    )
}
