/*
 * Reads instrumentation specs when the autocapture dependency has been substituted by a project in
 * the same Gradle build. The lazy identifier checks and records the substitution once.
 * loadInstrumentationSpecs then uses it to find that project's directory and merges every matching
 * spec file there into one InstrumentationSpecList.
 */
package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat
import io.heap.gradle.Constants
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult

class DependencySubstitutionPbtxtFileProvider(
    viewAutocaptureDependencyResolutionResult: ResolvedDependencyResult,
    resolvedViewAutocaptureDependencyCoordinate: String,
    private val project: Project
) : PbtxtFileProvider<ProjectComponentIdentifier> {
    /**
     * Computed on first access only. A selection that is not a project component, such as a
     * published module, throws instead of yielding null, so the value is never null once read.
     */
    override val pbtxtFileProvider: ProjectComponentIdentifier? by lazy {
        val id = viewAutocaptureDependencyResolutionResult.selected.id
        if (id !is ProjectComponentIdentifier) {
            throw HeapGradleException(
                "Unexpected dependency substitution: " +
                    "$resolvedViewAutocaptureDependencyCoordinate -> ${id.displayName}."
            )
        }
        HeapLogger.debug(
            "$resolvedViewAutocaptureDependencyCoordinate " +
                "has been substituted with ${id.displayName}."
        )
        id
    }

    override fun loadInstrumentationSpecs(): InstrumentationSpecList {
        HeapLogger.debug("DependencySubstitutionPbtxtFileProvider.loadInstrumentationSpecs called")
        val specsBuilder = InstrumentationSpecList.newBuilder()
        pbtxtFileProvider?.let { projectComponentIdentifier ->
            val autocaptureProject = project.rootProject.findProject(projectComponentIdentifier.projectPath)
                ?: throw HeapGradleException(
                    "Failed to find autocapture project " +
                        "${projectComponentIdentifier.projectPath}."
                )
            // Specs are expected at this fixed relative path inside the substituted project's
            // directory, not in a built artifact.
            val specsDir = autocaptureProject.projectDir.toPath().resolve(
                Path.of(
                    "publishing", "aarFiles", "com", "heapanalytics",
                    "android", "instrumentation"
                )
            )
            if (!Files.exists(specsDir)) {
                throw HeapGradleException(
                    "Failed to find instrumentation specs for autocapture project " +
                        "${projectComponentIdentifier.projectPath}."
                )
            }
            // Only direct children with the PBTXT extension are read, and subdirectories are not
            // searched. listFiles returns null on an I/O error, which skips merging.
            // TextFormat.merge appends repeated fields, so entries from every file build up in the
            // shared builder.
            specsDir.toFile()
                .listFiles { file -> file.extension == Constants.PBTXT_EXT }
                ?.forEach { specFile ->
                    FileInputStream(specFile).use { fis ->
                        TextFormat.merge(InputStreamReader(fis, Charsets.UTF_8).buffered(), specsBuilder)
                    }
                }
        }
        // If the directory holds no matching files, this returns an empty list rather than
        // failing.
        return specsBuilder.build()
    }
}
