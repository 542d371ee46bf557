/*
 * Runs the whole example in-process with different options and checks each variant's printed
 * output, its changed classes and its enabled flag. Each runExample call builds new projects in a
 * new temp directory, so runs share no project state.
 */
package example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * What the untouched app prints: the two listeners' lines, in click order.
 */
private const val APP_OUTPUT = "App: button clicked\nApp: other button clicked\n"
private const val SPECS = "aarFiles/com/heapanalytics/android/instrumentation"
private const val APP = "com.example.app.MainActivity"
private const val REPLACED = "Heap: setOnClickListener called in $APP\n"

/** Through the example, as the README starts it. */
class ExampleTest {
    @TempDir
    lateinit var tempDir: File

    /**
     * Lazy, so only tests that read it pay for a run without options.
     */
    private val debug by lazy { runExample(emptyList()).first { it.name == "debug" } }

    private fun runs(vararg args: String) = runExample(args.toList()).associateBy { it.name }

    @Test
    fun `the client's call is injected at the start of onClick`() {
        assertTrue(debug.output.endsWith("Heap: click on a android.view.View\n$APP_OUTPUT"))
    }

    @Test
    fun `setOnClickListener is replaced by the client's call, which still sets the listener`() {
        // The enclosing class and its anonymous listener class change; the lambda's body is a
        // method of MainActivity itself.
        assertEquals(listOf("$APP", "$APP$1"), debug.changedClasses)
        // One replaced call for each of the two setOnClickListener calls, both before any click.
        assertTrue(debug.output.startsWith(REPLACED + REPLACED) && debug.output.endsWith(APP_OUTPUT))
    }

    @Test
    fun `a build type with heap disabled stays unchanged while the other changes`() {
        val runs = runs("release=false")
        assertEquals(emptyList<String>(), runs.getValue("release").changedClasses)
        assertEquals(APP_OUTPUT, runs.getValue("release").output)
        assertEquals(2, runs.getValue("debug").changedClasses.size)
    }

    @Test
    fun `the build type beats the flavor, a variant value the project's, and unset means enabled`() {
        // free=false turns off the flavor for every variant; debug=true turns only its build type
        // back on, so one variant stays enabled.
        assertEquals(listOf(true, false), runs("flavors=free", "free=false", "debug=true").map { it.value.enabled })
        // The project's false yields to the debug build type's true.
        assertEquals(listOf(true, false), runs("project=false", "debug=true").map { it.value.enabled })
        assertTrue(debug.enabled)
    }

    @Test
    fun `a client project without specs fails the build`() {
        // An empty temp directory as the client has no specs to find.
        val error = assertThrows<Exception> { runExample(listOf("client=$tempDir")) }
        assertTrue(generateSequence<Throwable>(error) { it.cause }
            .any { it.message == "Failed to find instrumentation specs for autocapture project :client." })
    }

    @Test
    fun `a blocklisted caller and a lambda with an arg index capture keep their calls`() {
        // The stand-in's replacement spec blocklisted, and for lambdas with an arg index capture.
        val spec = File("stubs/heap-autocapture-view/publishing/$SPECS/view.pbtxt").readText().substringAfter("}\n}\n")
        // The first copy gets precedence 1 and a blocklist for classes under com/; the second
        // swaps its capture for arg index 0 and limits itself to lambda callers.
        val specs = spec.replace("extra_", "precedence_order: 1 class_prefix_blocklist: \"Lcom/\" extra_") +
            spec.replace(
                "instrumented_class_name {}",
                "arg_index: 0 } spec_application_rule { filters { caller_method_regex: \"lambda\\\\$.*\" }"
            )
        File(tempDir, "publishing/$SPECS").apply { mkdirs() }.resolve("specs.pbtxt").writeText(specs)
        // No client classes: a call replaced anyway fails to link.
        val debug = runExample(listOf("client=$tempDir")).first { it.name == "debug" }
        assertEquals(emptyList<String>(), debug.changedClasses)
        assertEquals(APP_OUTPUT, debug.output)
    }
}
