/*
 * Stand-in for the Android Gradle plugin's variant runtime, which has no distribution here: the
 * `androidComponents` extension, the `debug` and `release` build types, product flavors and the
 * variants they make. The class pass itself is AGP's own (AsmClassVisitorsFactoryRegistry and
 * AsmInstrumentationManager, from its served runtime jar).
 */
package stubs.agp

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.android.build.api.variant.Instrumentation
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantExtension
import com.android.build.api.variant.VariantExtensionConfig
import com.android.build.api.variant.VariantSelector
import com.android.build.gradle.internal.instrumentation.AsmClassVisitorsFactoryRegistry
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import com.android.builder.errors.EvalIssueException
import com.android.builder.errors.IssueReporter
import org.gradle.api.Project
import org.objectweb.asm.Opcodes
import java.io.File
import java.lang.reflect.Proxy

/**
 * Adds `androidComponents` to [project]. [flavors] are product flavors, one dimension each, in
 * priority order.
 */
class AndroidComponentsStub(private val project: Project, private val flavors: List<String>) {
    private lateinit var configurator: (VariantExtensionConfig<Variant>) -> VariantExtension
    private val onVariantsCallbacks = mutableListOf<(Variant) -> Unit>()
    private val buildTypes = listOf("debug", "release")
    private val selector: VariantSelector by lazy { stub(VariantSelector::class.java) { _, _ -> selector } }

    /** Each build type's and flavor's instance of the type the registered DslExtension adds. */
    val dslExtensions = mutableMapOf<String, Any>()

    init {
        project.extensions.add(
            AndroidComponentsExtension::class.java,
            "androidComponents",
            stub(AndroidComponentsExtension::class.java) { method, args ->
                when (method) {
                    "registerExtension" -> register(args[0] as DslExtension, args[1])
                    "selector" -> selector
                    "onVariants" -> @Suppress("UNCHECKED_CAST") onVariantsCallbacks.add(args[1] as (Variant) -> Unit)
                    else -> throw UnsupportedOperationException(method)
                }
            }
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun register(dslExtension: DslExtension, configurator: Any?) {
        this.configurator = configurator as (VariantExtensionConfig<Variant>) -> VariantExtension
        buildTypes.forEach {
            dslExtensions[it] = project.objects.newInstance(dslExtension.buildTypeExtensionType!!)
        }
        flavors.forEach { dslExtensions[it] = project.objects.newInstance(dslExtension.productFlavorExtensionType!!) }
    }

    /** Makes the variants, flavors then build type, and hands each to the onVariants callbacks. */
    fun variants(): List<StubVariant> = buildTypes.map { buildType ->
        val name = (flavors + buildType).reduce { a, b -> a + b.replaceFirstChar(Char::uppercase) }
        val registry = AsmClassVisitorsFactoryRegistry(ThrowingIssueReporter)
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
            @Suppress("UNCHECKED_CAST")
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
        onVariantsCallbacks.forEach { it(variant) }
        StubVariant(name, registry, project)
    }

    private object ThrowingIssueReporter : IssueReporter() {
        override fun reportIssue(type: Type, severity: Severity, exception: EvalIssueException) = throw exception

        override fun hasIssue(type: Type) = false
    }
}

/** A variant's class pass, as AGP runs the registered class-visitor factories. */
class StubVariant(
    val name: String,
    private val registry: AsmClassVisitorsFactoryRegistry,
    private val project: Project
) {
    val factories: List<AsmClassVisitorFactory<*>> by lazy {
        registry.configureAndLock(project.objects, Opcodes.ASM9)
        registry.projectClassesVisitors.map { it.visitorFactory }
    }

    /** Instruments the classes in [classesDir] into [outputDir]; [dependencies] are class dirs. */
    fun transformClasses(classesDir: File, dependencies: List<File>, outputDir: File) {
        ClassesDataCache().use { cache ->
            val resolver = ClassesHierarchyResolver.Builder(cache)
                .addProjectSources(classesDir)
                .addDependenciesSources(dependencies)
                .build()
            AsmInstrumentationManager(
                factories, Opcodes.ASM9, resolver, InstrumentationIssueHandler(),
                registry.framesComputationMode, emptySet(), emptyList()
            ).use { it.instrumentClassesFromDirectoryToDirectory(classesDir, outputDir) }
        }
    }
}

/** A proxy of [type] whose methods [answer] by name; enough for the members the plugin calls. */
fun <T> stub(type: Class<T>, answer: (method: String, args: Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "toString" -> "${type.simpleName} stand-in"
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            else -> answer(method.name, args ?: emptyArray())
        }
    })
