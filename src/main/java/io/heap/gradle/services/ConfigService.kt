package io.heap.gradle.services

import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

abstract class ConfigService : BuildService<ConfigService.Params> {

    abstract class Params : BuildServiceParameters {
        @get:Input abstract val projectExtension: Property<HeapConfigExtension>
        @get:Input abstract val variantExtensions: Property<HeapVariantDslExtension>
    }

    // If the `enabled` setting is set in the `HeapVariantDslExtension` (1 or more elements in the
    // list) use the last value. Otherwise use the value from the `HeapConfigExtension`. If it
    // hasn't been set anywhere, Heap is enabled.
    private val heapEnabledLazy = lazy {
        val projectExtension: HeapConfigExtension = parameters.projectExtension.get()
        val variantExtensions: HeapVariantDslExtension = parameters.variantExtensions.get()
        val enabledSettingForProject = projectExtension.enabled
        val enabledSettingsForVariants = variantExtensions.enabledList.get()

        // A non-empty variant list always wins, even when the project value is also set. Only when
        // both are unset does Heap default to enabled.
        if (enabledSettingsForVariants.isEmpty() && enabledSettingForProject == null) {
            // Nothing configured: enabled by default.
            true
        } else if (enabledSettingsForVariants.isNotEmpty()) {
            // If the enabled setting is set for the Android variant, we use that.
            enabledSettingsForVariants.last()
        } else {
            // No setting for the variant, so the value set for the project is used.
            enabledSettingForProject ?: throw IllegalStateException(
                "Unable to find `enabled` setting for Android project. Contact Heap support."
            )
        }
    }

    /**
     * The value is computed once on first read and then reused for the life of the service.
     */
    @get:Synchronized
    val heapEnabled: Boolean by heapEnabledLazy
}
