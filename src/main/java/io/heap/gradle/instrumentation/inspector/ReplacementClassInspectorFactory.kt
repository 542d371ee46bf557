/*
 * Decides for each class whether the Android bytecode transform runs, and builds the ASM visitor
 * that rewrites it. isInstrumentable checks the heapEnabled flag and the specs container held by
 * the shared InstrumentationSpecsService, then turns away classes whose name starts with a
 * blocklisted caller prefix. createClassVisitor reads the same container, plus per-class transform
 * metadata from TransformDataService, and passes both to ReplacementClassInspector. The container
 * must exist by then, or the build fails with the project path and variant name.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import org.objectweb.asm.ClassVisitor

abstract class ReplacementClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData): Boolean {
        with(parameters.get()) {
            if (!heapEnabled.get()) {
                return false
            }

            // If no specs container has been loaded, no class is instrumented; this method does
            // not fail.
            val specsContainer = instrumentationSpecsService.get().containerView ?: return false
            // Class names arrive dot-separated, as in com.example.Foo, and become com/example/Foo
            // before prefix matching. An empty blocklist lets every class through.
            return specsContainer.callerClassPrefixInvocationBlocklist.none { callerPrefix ->
                classData.className
                    .replace(".", "/")
                    .startsWith(callerPrefix)
            }
        }
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        with(parameters.get()) {
            val instrumentationSpecsContainer = instrumentationSpecsService.get().containerView
                ?: error(
                    "Heap: Failed to find instrumentation specs container for " +
                        "${projectPath.get()}:${variantName.get()}."
                )
            // The metadata is keyed by the dot-separated class name, unlike the slash form used
            // for the blocklist above.
            val metadata = transformDataService.get().getClassTransformMetadata(classContext.currentClassData.className)
            return ReplacementClassInspector(
                apiVersion = instrumentationContext.apiVersion.get(),
                nextClassVisitor = nextClassVisitor,
                metadata = metadata,
                instrumentationSpecs = instrumentationSpecsContainer,
                classContext = classContext
            )
        }
    }
}
