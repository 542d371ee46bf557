/*
 * Hooks the inspector into AGP's ASM instrumentation by choosing which classes to visit and which
 * specs each visit considers. isInstrumentable rejects every class when Heap is disabled or the
 * specs view is null, and otherwise admits only classes with at least one candidate spec.
 * createClassVisitor recomputes the same candidates and passes them to an InjectionClassInspector,
 * together with the class's transform metadata from the shared transform data service.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor

abstract class InjectionClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData): Boolean {
        val heapEnabled = parameters.get().heapEnabled.get()
        // A disabled flag returns before the specs service is consulted at all.
        if (!heapEnabled) return false
        val instrumentationSpecsContainer = parameters.get().instrumentationSpecsService.get().containerView
        // A null view counts as no injections, so the class is skipped here instead of failing.
        return instrumentationSpecsContainer
            ?.let { getInjectionsForClassData(classData, it).isNotEmpty() }
            ?: false
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val transformDataService = parameters.get().transformDataService.get()
        val variantName = parameters.get().variantName.get()
        val instrumentationSpecsService = parameters.get().instrumentationSpecsService.get()
        val projectPath = parameters.get().projectPath.get()
        // Unlike isInstrumentable, a null view is an error here, because the class has already
        // been chosen for instrumentation.
        val candidateInstrumentationSpecs = instrumentationSpecsService.containerView
            ?.let { getInjectionsForClassData(classContext.currentClassData, it) }
            ?: throw IllegalStateException(
                "Heap: Failed to load instrumentation specs for $projectPath:$variantName."
            )
        return InjectionClassInspector(
            instrumentationContext.apiVersion.get(),
            nextClassVisitor,
            classContext.currentClassData.className,
            transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
            candidateInstrumentationSpecs
        )
    }

    /**
     * Draws specs from three lookups by type descriptor: interfaces contribute only
     * IMPLEMENTATIONS specs, superclasses only OVERRIDES specs, and the class itself only METHOD
     * specs.
     */
    private fun getInjectionsForClassData(
        classData: ClassData,
        instrumentationSpecsContainer: InstrumentationSpecsService.ContainerView,
    ): List<InstrumentationSpecProtos.InstrumentationSpec> {

        val grouped =
            instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap

        // Null when the name cannot be parsed, and a null type never matches a blocklist prefix.
        val currentType = Type.fromClassDataName(classData.className)

        // A blocklisted class keeps only the specs whose own allowlist covers it. For example,
        // with blocklist [Landroid/], Landroid/widget/Button; needs a spec that allowlists a
        // prefix such as Landroid/widget/.
        val blocklisted = instrumentationSpecsContainer.classPrefixBlocklist
            .any { currentType?.descriptor?.startsWith(it) ?: false }

        val injectionsForInterfaces = classData.interfaces.flatMap { interfaceName ->
            grouped[Type.fromClassDataName(interfaceName)?.descriptor]
                ?.filter { spec ->
                    spec.target.kindCase == InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS
                        && (!blocklisted || isAllowListed(spec, currentType))
                }
                ?: emptyList()
        }

        // Specs targeting overrides of methods declared in any superclass of the class being instrumented
        val injectionsForSuperClasses = classData.superClasses.flatMap { superClassName ->
            grouped[Type.fromClassDataName(superClassName)?.descriptor]
                ?.filter { spec ->
                    spec.target.kindCase == InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES
                        && (!blocklisted || isAllowListed(spec, currentType))
                } ?: emptyList()
        }

        val injectionsForClass = grouped[currentType?.descriptor]
            ?.filter { spec ->
                spec.target.kindCase == InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD
                    && (!blocklisted || isAllowListed(spec, currentType))
            }
            ?: emptyList()

        // The result is ordered as interfaces, then superclasses, then the class, and it is
        // concatenated without removing duplicates.
        return injectionsForInterfaces + injectionsForSuperClasses + injectionsForClass
    }

    /**
     * A spec with an empty allowlist allows no class.
     */
    private fun isAllowListed(spec: InstrumentationSpecProtos.InstrumentationSpec, type: Type?): Boolean =
        spec.classPrefixAllowlistList.any { allowlistedClassPrefix ->
            type?.descriptor?.startsWith(allowlistedClassPrefix) ?: false
        }
}
