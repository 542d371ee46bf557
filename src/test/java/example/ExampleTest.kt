package example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

private const val APP_OUTPUT = "App: button clicked\nApp: other button clicked\n"
private const val REPLACED = "Heap: setOnClickListener called in com.example.app.MainActivity\n"

/** The example as the README starts it: the plugin applied to an app, each variant built and run. */
class ExampleTest {
    @TempDir
    lateinit var tempDir: File

    private val defaultRun by lazy { runExample(emptyList()).associateBy { it.name } }

    private fun enabledByVariant(vararg args: String) = runExample(args.toList()).associate { it.name to it.enabled }

    /** A client project with the stand-in client's code and [specs] (none: no specs directory). */
    private fun client(specs: String?): String {
        File("stubs/heap-autocapture-view/src").copyRecursively(File(tempDir, "src"))
        specs?.let {
            File(tempDir, "publishing/aarFiles/com/heapanalytics/android/instrumentation/specs.pbtxt")
                .apply { parentFile.mkdirs() }.writeText(it)
        }
        return "client=$tempDir"
    }

    @Test
    fun `the client's call is injected at the start of onClick`() {
        assertTrue(defaultRun.getValue("debug").output.endsWith("Heap: click on a android.view.View\n$APP_OUTPUT"))
    }

    @Test
    fun `setOnClickListener is replaced by the client's call, which still sets the listener`() {
        val debug = defaultRun.getValue("debug")
        assertEquals(listOf("com.example.app.MainActivity", "com.example.app.MainActivity$1"), debug.changedClasses)
        assertTrue(debug.output.startsWith(REPLACED + REPLACED))
        assertTrue(debug.output.endsWith(APP_OUTPUT))
    }

    @Test
    fun `a build type with heap disabled stays unchanged while the other changes`() {
        val runs = runExample(listOf("release=false")).associateBy { it.name }
        assertEquals(emptyList<String>(), runs.getValue("release").changedClasses)
        assertEquals(APP_OUTPUT, runs.getValue("release").output)
        assertEquals(2, runs.getValue("debug").changedClasses.size)
    }

    @Test
    fun `the build type beats the flavor, a variant value the project's, and unset means enabled`() {
        assertEquals(
            mapOf("freeDebug" to true, "freeRelease" to false),
            enabledByVariant("flavors=free", "free=false", "debug=true")
        )
        assertEquals(mapOf("debug" to true, "release" to false), enabledByVariant("project=false", "debug=true"))
        assertEquals(mapOf("debug" to true, "release" to true), defaultRun.mapValues { it.value.enabled })
    }

    @Test
    fun `a client project without specs fails the build`() {
        val error = assertThrows<Exception> { runExample(listOf(client(null))) }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any {
            it.message == "Failed to find instrumentation specs for autocapture project :client."
        })
    }

    @Test
    fun `a blocklisted caller and a lambda with an arg index capture keep their calls`() {
        val target = """class_name: "Landroid/view/View;" name: "setOnClickListener" return_type: "V"
            parameter_types: "Landroid/view/View${'$'}OnClickListener;""""
        val replacement = """class_name: "Lio/heap/autocapture/view/ViewAutocapture;" name: "setOnClickListener"
            return_type: "V" parameter_types: "Landroid/view/View;"
            parameter_types: "Landroid/view/View${'$'}OnClickListener;" parameter_types: "Ljava/lang/String;""""
        val specs = """
            invocation_replacement_specs {
              target { $target } replacement { $replacement } precedence_order: 1
              class_prefix_blocklist: "Lcom/example/app/" extra_argument_captures { instrumented_class_name {} }
            }
            invocation_replacement_specs {
              target { $target } replacement { $replacement } extra_argument_captures { arg_index: 0 }
              spec_application_rule { filters { caller_method_regex: "lambda\\${'$'}.*" } }
            }"""
        val debug = runExample(listOf(client(specs))).first { it.name == "debug" }
        assertEquals(emptyList<String>(), debug.changedClasses)
        assertEquals(APP_OUTPUT, debug.output)
    }
}
