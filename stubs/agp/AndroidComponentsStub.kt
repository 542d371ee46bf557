// Stand-in for AGP's variant runtime: `androidComponents`, build types, flavors (a dimension each,
// by priority), variants. The class pass is AGP's own.
package stubs.agp

import com.android.build.api.instrumentation.*
import com.android.build.api.variant.*
import com.android.build.gradle.internal.instrumentation.*
import com.android.builder.errors.EvalIssueException
import com.android.builder.errors.IssueReporter
import org.gradle.api.Project
import org.objectweb.asm.Opcodes.ASM9
import java.io.File
import java.lang.reflect.Proxy

@Suppress("UNCHECKED_CAST")
class AndroidComponentsStub(private val project: Project, private val flavors: List<String>) {
    /**
     * Only debug and release exist here, and no other build type can be declared, unlike AGP.
     */
    private val buildTypes = listOf("debug", "release")
    private lateinit var configurator: (VariantExtensionConfig<Variant>) -> VariantExtension
    /**
     * Callbacks run on every variant because the selector argument is ignored, unlike AGP, which
     * runs them only on matching variants.
     */
    private val onVariants = mutableListOf<(Variant) -> Unit>()
    /**
     * Every selector method returns this same selector, so filters such as withBuildType narrow
     * nothing, unlike AGP.
     */
    private val selector: VariantSelector by lazy { stub(VariantSelector::class.java) { _, _ -> selector } }
    val dslExtensions = mutableMapOf<String, Any>()

    init {
        project.extensions.add(AndroidComponentsExtension::class.java, "androidComponents",
            stub(AndroidComponentsExtension::class.java) { method, args ->
                when (method) {
                    "registerExtension" -> {
                        val dsl = args[0] as DslExtension
                        configurator = args[1] as (VariantExtensionConfig<Variant>) -> VariantExtension
                        buildTypes.forEach { dslExtensions[it] = project.objects.newInstance(dsl.buildTypeExtensionType!!) }
                        flavors.forEach { dslExtensions[it] = project.objects.newInstance(dsl.productFlavorExtensionType!!) }
                    }
                    "selector" -> selector
                    "onVariants" -> onVariants.add(args[1] as (Variant) -> Unit)
                    else -> throw UnsupportedOperationException(method)
                }
            })
    }

    /**
     * Each call builds new variants and reruns every onVariants callback, whereas AGP creates
     * variants once during configuration.
     */
    fun variants() = buildTypes.map { buildType ->
        val name = (flavors + buildType).reduce { a, b -> a + b.replaceFirstChar(Char::uppercase) }
        val registry = AsmClassVisitorsFactoryRegistry(object : IssueReporter() {
            override fun reportIssue(type: Type, severity: Severity, exception: EvalIssueException) = throw exception
            override fun hasIssue(type: Type) = false
        })
        lateinit var variant: Variant
        val extension = configurator(stub(VariantExtensionConfig::class.java) { method, _ ->
            when (method) {
                "getVariant" -> variant
                "buildTypeExtension" -> dslExtensions[buildType]
                "productFlavorsExtensions" -> flavors.map { dslExtensions[it] }
                else -> throw UnsupportedOperationException(method)
            }
        } as VariantExtensionConfig<Variant>)
        val instrumentation = stub(Instrumentation::class.java) { method, args ->
            when (method) {
                "transformClassesWith" -> registry.register(
                    args[0] as Class<AsmClassVisitorFactory<InstrumentationParameters>>,
                    args[1] as InstrumentationScope,
                    args[2] as (InstrumentationParameters) -> Unit
                )
                "setAsmFramesComputationMode" -> registry.setAsmFramesComputationMode(args[0] as FramesComputationMode)
                else -> throw UnsupportedOperationException(method)
            }
        }
        variant = stub(Variant::class.java) { method, args ->
            when (method) {
                "getName" -> name
                "getExtension" -> extension.takeIf { (args[0] as Class<*>).isInstance(it) }
                "getRuntimeConfiguration" -> project.configurations.getByName("runtimeClasspath")
                "getInstrumentation" -> instrumentation
                else -> throw UnsupportedOperationException(method)
            }
        }
        onVariants.forEach { it(variant) }
        StubVariant(name, registry, project)
    }
}

class StubVariant(val name: String, private val registry: AsmClassVisitorsFactoryRegistry, project: Project) {
    val factories: List<AsmClassVisitorFactory<*>> by lazy {
        registry.configureAndLock(project.objects, ASM9)
        registry.projectClassesVisitors.map { it.visitorFactory }
    }

    fun transformClasses(classesDir: File, dependencies: List<File>, outputDir: File) = ClassesDataCache().use {
        val resolver = ClassesHierarchyResolver.Builder(it).addProjectSources(classesDir)
            .addDependenciesSources(dependencies).build()
        AsmInstrumentationManager(
            factories, ASM9, resolver, InstrumentationIssueHandler(), registry.framesComputationMode, emptySet(), emptyList()
        ).use { manager -> manager.instrumentClassesFromDirectoryToDirectory(classesDir, outputDir) }
    }
}

/** Answers the members the plugin calls, by name. */
fun <T> stub(type: Class<T>, answer: (method: String, args: Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args ?: emptyArray()) })
