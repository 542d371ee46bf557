package io.heap.gradle

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.android.build.api.variant.Variant
import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import io.heap.gradle.instrumentation.inspector.InjectionClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.InspectorParams
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspectorFactory
import io.heap.gradle.instrumentation.instrumentor.ClassInstrumentorFactory
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.specs.DependencySubstitutionPbtxtFileProvider
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.cache.InstrumentationSpecsContainerCache
import io.heap.gradle.util.specs.cache.toGradle
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ModuleComponentSelector
import org.gradle.api.artifacts.result.ResolvedDependencyResult

/**
 * Applied as `io.heap.gradle`: adds the `heap {}` blocks and, for each variant, the build services
 * and the class transforms that instrument it.
 */
class HeapPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val projectExtension = project.extensions.create("heap", HeapConfigExtension::class.java)
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        androidComponents.registerExtension(
            DslExtension.Builder("heap")
                .extendBuildTypeWith(HeapConfigExtension::class.java)
                .extendProductFlavorWith(HeapConfigExtension::class.java)
                .build()
        ) { config -> project.objects.newInstance(HeapVariantDslExtension::class.java, config) }

        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            val services = project.gradle.sharedServices
            val serviceSuffix = "${project.path}:${variant.name}"
            val configService = services.registerIfAbsent("heapConfig$serviceSuffix", ConfigService::class.java) {
                it.parameters.projectExtension.set(projectExtension)
                it.parameters.variantExtensions.set(variant.getExtension(HeapVariantDslExtension::class.java))
            }
            val transformDataService =
                services.registerIfAbsent("heapTransformData$serviceSuffix", TransformDataService::class.java) {}
            val specsService = services.registerIfAbsent(
                "heapInstrumentationSpecs$serviceSuffix", InstrumentationSpecsService::class.java
            ) {
                it.parameters.instrumentationSpecsContainer.set(project.provider { loadSpecs(project, variant) })
            }

            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
            )
            // The inspectors first, so they have seen each class event before the instrumentor.
            listOf(
                InjectionClassInspectorFactory::class.java,
                ReplacementClassInspectorFactory::class.java,
                ClassInstrumentorFactory::class.java
            ).forEach { factory ->
                variant.instrumentation.transformClassesWith(factory, InstrumentationScope.ALL) { params: InspectorParams ->
                    params.heapEnabled.set(configService.map { it.heapEnabled })
                    params.instrumentationSpecsService.set(specsService)
                    params.transformDataService.set(transformDataService)
                    params.variantName.set(variant.name)
                    params.projectPath.set(project.path)
                }
            }
        }
    }

    /**
     * The view autocapture client's specs, when a local project substitutes that dependency; null
     * otherwise, and then nothing is instrumented.
     */
    private fun loadSpecs(project: Project, variant: Variant): InstrumentationSpecsContainerCache? {
        val dependency = variant.runtimeConfiguration.incoming.resolutionResult.allDependencies
            .filterIsInstance<ResolvedDependencyResult>()
            .firstOrNull { result ->
                (result.requested as? ModuleComponentSelector)?.let {
                    it.group == Constants.VIEW_AUTOCAPTURE_CLIENT_DEPGROUP &&
                        it.module == Constants.VIEW_AUTOCAPTURE_CLIENT_DEPNAME
                } ?: false
            }
            ?: return null
        val requested = dependency.requested as ModuleComponentSelector
        if ((dependency.selected.id as? ModuleComponentIdentifier)?.moduleIdentifier == requested.moduleIdentifier) {
            return null
        }
        val specs = DependencySubstitutionPbtxtFileProvider(dependency, requested.displayName, project)
            .loadInstrumentationSpecs()
        return InstrumentationSpecsContainer(specs).toGradle(project)
    }
}
