/*
 * Registers a heap switch on the project and on each build type and flavor, then for every variant
 * registers three build services and adds two inspectors and the instrumentor as class transforms
 * over all classes. Service names carry the project path and variant name, so each variant gets
 * its own config, record store and specs, while registerIfAbsent returns one already registered
 * under that name. The three transforms receive identical parameters, so a variant's inspectors
 * and instrumentor read the same switch, specs and records. Specs load only when their provider is
 * queried, by resolving the variant's runtime dependencies.
 */
package io.heap.gradle

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.*
import io.heap.gradle.config.*
import io.heap.gradle.instrumentation.inspector.*
import io.heap.gradle.instrumentation.instrumentor.ClassInstrumentorFactory
import io.heap.gradle.services.*
import io.heap.gradle.util.specs.*
import io.heap.gradle.util.specs.cache.toGradle
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ModuleIdentifier
import org.gradle.api.artifacts.component.*
import org.gradle.api.artifacts.result.ResolvedDependencyResult

class HeapPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val projectExtension = project.extensions.create("heap", HeapConfigExtension::class.java)
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // The variant's extension is created by Gradle's object factory from the value the
        // callback receives.
        androidComponents.registerExtension(
            DslExtension.Builder("heap").extendBuildTypeWith(HeapConfigExtension::class.java)
                .extendProductFlavorWith(HeapConfigExtension::class.java).build()
        ) { project.objects.newInstance(HeapVariantDslExtension::class.java, it) }

        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            val services = project.gradle.sharedServices
            // E.g. project :app and variant debug give the suffix :app:debug and the service
            // heapConfig:app:debug.
            val suffix = "${project.path}:${variant.name}"
            val configService = services.registerIfAbsent("heapConfig$suffix", ConfigService::class.java) {
                it.parameters.projectExtension.set(projectExtension)
                it.parameters.variantExtensions.set(variant.getExtension(HeapVariantDslExtension::class.java))
            }
            val transformDataService =
                services.registerIfAbsent("heapTransformData$suffix", TransformDataService::class.java) {}
            val specsService = services.registerIfAbsent("heapSpecs$suffix", InstrumentationSpecsService::class.java) {
                it.parameters.instrumentationSpecsContainer.set(project.provider { loadSpecs(project, variant) })
            }
            // Frames are recomputed only for the methods a transform changes.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
            )
            // The inspectors first, so they see each class event before the instrumentor.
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

    /** The client's specs when it is substituted, else null: instrument nothing. */
    private fun loadSpecs(project: Project, variant: Variant) = variant.runtimeConfiguration.incoming
        .resolutionResult.allDependencies.filterIsInstance<ResolvedDependencyResult>()
        .firstOrNull { (it.requested as? ModuleComponentSelector)?.moduleIdentifier?.let(::isClient) == true }
        ?.takeIf { (it.selected.id as? ModuleComponentIdentifier)?.moduleIdentifier?.let(::isClient) != true }
        ?.let { DependencySubstitutionPbtxtFileProvider(it, it.requested.displayName, project) }
        ?.let { InstrumentationSpecsContainer(it.loadInstrumentationSpecs()).toGradle(project) }

    /**
     * Used twice by loadSpecs: the requested module must be the client and the selected one must
     * not, so only a substituted client, such as a project, yields specs.
     */
    private fun isClient(module: ModuleIdentifier) =
        module.group == Constants.VIEW_AUTOCAPTURE_CLIENT_DEPGROUP && module.name == Constants.VIEW_AUTOCAPTURE_CLIENT_DEPNAME
}
