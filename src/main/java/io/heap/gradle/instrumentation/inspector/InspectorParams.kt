/*
 * Declares the parameters AGP passes to the inspector factory for each variant.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.InstrumentationParameters
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

interface InspectorParams : InstrumentationParameters {
    @get:Input
    val heapEnabled: Property<Boolean>

    @get:Internal
    val instrumentationSpecsService: Property<InstrumentationSpecsService>

    @get:Internal
    val transformDataService: Property<TransformDataService>

    @get:Internal
    val variantName: Property<String>

    /**
     * Used only to name the project in the error raised when specs fail to load.
     */
    @get:Internal
    val projectPath: Property<String>
}
