/*
 * The example: an Android app build as a user runs it. Gradle runs in-process (ProjectBuilder);
 * AGP's variant plumbing is the stand-in of stubs/agp. The app (example/app) depends on the view
 * autocapture client, substituted by a local project (stubs/heap-autocapture-view).
 *
 * Arguments: flavors=a,b  project=true|false  <build type or flavor>=true|false  app=DIR  client=DIR
 */
package example

import io.heap.gradle.Constants
import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.instrumentation.inspector.InspectorParams
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.util.TraceClassVisitor
import stubs.agp.AndroidComponentsStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLClassLoader
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.system.exitProcess

/** What one variant's build gave: the classes the class pass changed and what its app printed. */
data class VariantRun(val name: String, val enabled: Boolean, val changedClasses: List<String>, val output: String)

fun main(args: Array<String>) {
    val status = try {
        runExample(args.toList()).forEach { run ->
            println("== ${run.name}: heap ${if (run.enabled) "enabled" else "disabled"}")
            println("classes changed: ${run.changedClasses.joinToString().ifEmpty { "none" }}")
            print(run.output)
        }
        0
    } catch (e: Exception) {
        e.printStackTrace()
        1
    }
    // Gradle's in-process services keep threads that would hold the JVM open.
    exitProcess(status)
}

fun runExample(args: List<String>): List<VariantRun> {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val flavors = options["flavors"]?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
    val workDir = Files.createTempDirectory("heap-example").toFile()
    val clientDir = File(options["client"] ?: "stubs/heap-autocapture-view").absoluteFile

    val root = ProjectBuilder.builder().withName("root").withProjectDir(File(workDir, "root")).build()
    val app = ProjectBuilder.builder().withName("app").withParent(root).build()
    val client = ProjectBuilder.builder().withName("client").withParent(root).withProjectDir(clientDir).build()
    app.pluginManager.apply("java")
    client.pluginManager.apply("java-library")
    val clientModule = "${Constants.VIEW_AUTOCAPTURE_CLIENT_DEPGROUP}:${Constants.VIEW_AUTOCAPTURE_CLIENT_DEPNAME}"
    app.dependencies.add("implementation", "$clientModule:1.0")
    app.configurations.all { configuration ->
        configuration.resolutionStrategy.dependencySubstitution {
            it.substitute(it.module(clientModule)).using(it.project(client.path))
        }
    }
    // What Gradle's script evaluation does, which this API jar can't run: resolving a project
    // dependency needs its projects configured.
    listOf(root, app, client).forEach {
        (it as ProjectInternal).state.run { toBeforeEvaluate(); toEvaluate(); toAfterEvaluate(); configured() }
    }

    val android = AndroidComponentsStub(app, flavors)
    app.pluginManager.apply("io.heap.gradle")
    options["project"]?.let { app.extensions.getByType(HeapConfigExtension::class.java).enabled = it.toBoolean() }
    android.dslExtensions.forEach { (name, heap) ->
        options[name]?.let { (heap as HeapConfigExtension).enabled = it.toBoolean() }
    }

    val androidClasses = compile(File("stubs/android"), emptyList(), File(workDir, "android"))
    val clientClasses = compile(File(clientDir, "src"), listOf(androidClasses), File(workDir, "client"))
    val appClasses = compile(File(options["app"] ?: "example/app"), listOf(androidClasses, clientClasses), File(workDir, "app"))
    return android.variants().map { variant ->
        val instrumented = File(workDir, variant.name)
        variant.transformClasses(appClasses, listOf(androidClasses, clientClasses), instrumented)
        val classNames = appClasses.walk().filter { it.isFile }
            .map { it.relativeTo(appClasses).path.removeSuffix(".class").replace(File.separatorChar, '.') }
            .sorted().toList()
        // Compared as text: a class that passes through the class pass is written anew.
        val changed = classNames.filterNot { name ->
            val path = name.replace('.', File.separatorChar) + ".class"
            disassemble(File(appClasses, path)) == disassemble(File(instrumented, path))
        }
        VariantRun(
            variant.name,
            (variant.factories.first().parameters.get() as InspectorParams).heapEnabled.get(),
            changed,
            runMain(classNames, listOf(instrumented, clientClasses, androidClasses))
        )
    }
}

private fun disassemble(classFile: File): String = StringWriter().also {
    ClassReader(classFile.readBytes()).accept(TraceClassVisitor(PrintWriter(it)), 0)
}.toString()

private fun compile(sources: File, classpath: List<File>, output: File): File {
    val files = sources.walk().filter { it.extension == "java" }.map { it.path }.toList()
    val status = ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", output.path, "-cp", classpath.joinToString(File.pathSeparator), *files.toTypedArray())
    check(status == 0) { "Failed to compile $sources." }
    return output
}

/** Runs the app's main in a class loader of its own, and gives what it printed. */
private fun runMain(classNames: List<String>, classpath: List<File>): String {
    val loader = URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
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
