/*
 * Merges the enabled values that a variant's product flavors and build type set into one ordered
 * list, filled once when the variant extension is created.
 */
package io.heap.gradle.config

import com.android.build.api.variant.VariantExtension
import com.android.build.api.variant.VariantExtensionConfig
import org.gradle.api.provider.ListProperty
import java.io.Serializable
import javax.inject.Inject

abstract class HeapVariantDslExtension @Inject constructor(
    variantExtensionConfig: VariantExtensionConfig<*>
) : VariantExtension, Serializable {

    /**
     * Empty when no flavor and no build type set a value, so readers must handle that case.
     */
    abstract val enabledList: ListProperty<Boolean>

    /**
     * Reads both DSL levels from the config AGP injects for this variant.
     */
    init {
        val buildTypeExtension =
            variantExtensionConfig.buildTypeExtension(HeapConfigExtension::class.java)

        val productFlavorsExtension =
            variantExtensionConfig.productFlavorsExtensions(HeapConfigExtension::class.java)

        // Flavor values in reverse order, followed by the build type value; unset values are skipped
        val enabledFiltered = (
            productFlavorsExtension.map { extension ->
                extension.enabled
            }.reversed() + buildTypeExtension.enabled
            ).filterNotNull()

        // Example: flavors [true, null] and build type false give [null, true, false] before
        // filtering, then [true, false].
        enabledList.addAll(enabledFiltered)
    }
}
