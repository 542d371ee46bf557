// The example: an app build in-process; see the README.
package example

import io.heap.gradle.Constants
import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.instrumentation.inspector.InspectorParams
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.util.TraceClassVisitor
import stubs.agp.AndroidComponentsStub
import java.io.*
import java.net.URLClassLoader
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.system.exitProcess

/**
 * One variant's result: whether its transform parameters had heap enabled, the app classes whose
 * disassembly differs after the pass, and everything the app's main printed.
 */
data class VariantRun(val name: String, val enabled: Boolean, val changedClasses: List<String>, val output: String)

/**
 * Prints each variant's run; any exception is printed and becomes exit code 1 instead of escaping.
 */
fun main(args: Array<String>) {
    val result = runCatching {
        runExample(args.toList()).forEach {
            println("== ${it.name}: heap ${if (it.enabled) "enabled" else "disabled"}")
            println("classes changed: ${it.changedClasses.joinToString().ifEmpty { "none" }}")
            print(it.output)
        }
    }
    result.exceptionOrNull()?.printStackTrace()
    exitProcess(if (result.isSuccess) 0 else 1) // Gradle's services would hold the JVM open.
}

fun runExample(args: List<String>): List<VariantRun> {
    // Arguments are key=value pairs, e.g. release=false maps release to false; an argument without
    // '=' maps to itself, and a repeated key keeps its last value.
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val work = Files.createTempDirectory("heap-example").toFile()
    val clientDir = File(options["client"] ?: "stubs/heap-autocapture-view").absoluteFile
    val root = ProjectBuilder.builder().withName("root").withProjectDir(File(work, "root")).build()
    val app = ProjectBuilder.builder().withName("app").withParent(root).build()
    val client = ProjectBuilder.builder().withName("client").withParent(root).withProjectDir(clientDir).build()
    app.pluginManager.apply("java")
    client.pluginManager.apply("java-library")
    val module = "${Constants.VIEW_AUTOCAPTURE_CLIENT_DEPGROUP}:${Constants.VIEW_AUTOCAPTURE_CLIENT_DEPNAME}"
    // The app asks for the client module by its coordinates; the substitution below resolves that
    // request to the client project, which is what the plugin's spec lookup looks for.
    app.dependencies.add("implementation", "$module:1.0")
    app.configurations.all { c ->
        c.resolutionStrategy.dependencySubstitution { it.substitute(it.module(module)).using(it.project(client.path)) }
    }
    // As Gradle's evaluation would: project dependencies need configured projects.
    listOf(root, app, client).forEach {
        (it as ProjectInternal).state.run { toBeforeEvaluate(); toEvaluate(); toAfterEvaluate(); configured() }
    }
    val android = AndroidComponentsStub(app, options["flavors"]?.split(',') ?: emptyList())
    // Applied after AndroidComponentsStub is created because the plugin looks up the Android
    // components extension by type as soon as it is applied.
    app.pluginManager.apply("io.heap.gradle")
    options["project"]?.let { app.extensions.getByType(HeapConfigExtension::class.java).enabled = it.toBoolean() }
    // Each DSL extension, such as a build type's, is toggled by an option of the same name;
    // toBoolean makes any value but "true", ignoring case, false.
    android.dslExtensions.forEach { (name, heap) -> options[name]?.let { (heap as HeapConfigExtension).enabled = it.toBoolean() } }

    // The sources under stubs/android and the client's sources compile together into one classes
    // directory that serves as the only dependency.
    val dependencies = listOf(compile(listOf(File("stubs/android"), File(clientDir, "src")), emptyList(), File(work, "deps")))
    val classes = compile(listOf(File(options["app"] ?: "example/app")), dependencies, File(work, "app"))
    // Paths relative to the classes directory, sorted by class name so the search for main and the
    // list of changed classes keep a fixed order.
    val classFiles = classes.walk().filter { it.isFile }.map { it.relativeTo(classes).path }.sortedBy(::className).toList()
    return android.variants().map { variant ->
        val out = File(work, variant.name)
        variant.transformClasses(classes, dependencies, out)
        VariantRun(
            variant.name,
            (variant.factories.first().parameters.get() as InspectorParams).heapEnabled.get(),
            // As text: the pass writes each class anew.
            classFiles.filter { disassemble(File(classes, it)) != disassemble(File(out, it)) }.map(::className),
            runMain(classFiles.map(::className), listOf(out) + dependencies)
        )
    }
}

/**
 * Turns a relative class file path into a binary name, e.g. com/example/app/MainActivity$1.class
 * into com.example.app.MainActivity$1.
 */
private fun className(classFile: String) = classFile.removeSuffix(".class").replace(File.separatorChar, '.')

private fun disassemble(classFile: File) =
    StringWriter().also { ClassReader(classFile.readBytes()).accept(TraceClassVisitor(PrintWriter(it)), 0) }.toString()

private fun compile(sources: List<File>, classpath: List<File>, output: File): File {
    val files = sources.flatMap { it.walk().filter { it.extension == "java" }.map { it.path } }.toTypedArray()
    val cp = classpath.joinToString(File.pathSeparator)
    // Null streams send javac's messages to the standard ones; a nonzero result throws
    // IllegalStateException naming the sources.
    check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", output.path, "-cp", cp, *files) == 0) {
        "Failed to compile $sources."
    }
    return output
}

private fun runMain(classNames: List<String>, classpath: List<File>): String {
    // The platform loader as parent keeps the application classpath out, so the app runs only
    // against the transformed output and the dependencies.
    val loader = URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
    // The first class in sorted order with a public main method supplies it; if none has one,
    // NoSuchElementException is thrown.
    val main = classNames.firstNotNullOf { name -> loader.loadClass(name).methods.firstOrNull { it.name == "main" } }
    val stdout = System.out
    val printed = ByteArrayOutputStream()
    System.setOut(PrintStream(printed, true))
    try {
        main.invoke(null, emptyArray<String>())
    } finally {
        System.setOut(stdout)
    }
    return printed.toString()
}
