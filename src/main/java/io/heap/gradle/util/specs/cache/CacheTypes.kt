/*
 * Mirrors each spec message as an interface made only of Gradle properties, so Gradle can create
 * instances of them and the specs can travel as property values. Each oneof becomes a marker
 * interface, such as TargetSpecKind or FilterCriterion, whose subtypes carry that case's field;
 * cases without fields get an empty subtype. SpecRulesTest requires that converting a container to
 * these types and back gives an equal view.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property

// Gradle managed types of the spec protos (Converters.kt); a oneof holds a subtype.

interface InstrumentationSpecsContainerCache {
    /**
     * Keys as in the container's grouping: a target class descriptor, or "" for kinds naming no
     * method.
     */
    val injectionSpecsGroupedMap: MapProperty<String, InstructionInjectionSpecList>
    /**
     * Keys are a target's name and descriptor, e.g. run()V.
     */
    val replacementSpecsGroupedMap: MapProperty<String, InvocationReplacementSpecList>
    val classPrefixBlocklist: ListProperty<String>
    val callerClassPrefixInvocationBlocklist: ListProperty<String>
}

/**
 * Map values wrap their list in an interface of their own.
 */
interface InstructionInjectionSpecList { val injectionSpecList: ListProperty<InstructionInjectionSpec> }

interface InvocationReplacementSpecList { val invocationReplacementSpecList: ListProperty<InvocationReplacementSpec> }

interface InstructionInjectionSpec {
    val specName: Property<String>
    val description: Property<String>
    val targetSpec: Property<TargetSpec>
    val call: Property<MethodRef>
    val captures: ListProperty<Capture>
    val classPrefixAllowlist: ListProperty<String>
    val instrumentationSpecGroup: Property<String>
}

interface InvocationReplacementSpec {
    val specName: Property<String>
    val description: Property<String>
    val target: Property<MethodRef>
    val replacement: Property<MethodRef>
    val classPrefixBlocklist: ListProperty<String>
    val extraArgumentCaptures: ListProperty<Capture>
    /**
     * The inspector picks the lowest value among the specs that apply.
     */
    val precedenceOrder: Property<Int>
    val specApplicationRule: Property<SpecApplicationRule>
}

/**
 * Unlike the proto's name field, the name here is methodName.
 */
interface MethodRef {
    val className: Property<String>
    val methodName: Property<String>
    val returnType: Property<String>
    val parameterTypes: ListProperty<String>
    val methodAnnotations: ListProperty<String>
}

interface TargetSpec { val kind: Property<TargetSpecKind> }
interface TargetSpecKind
interface MethodTargetSpecKind : TargetSpecKind { val method: Property<MethodRef> }
interface ImplementationsTargetSpecKind : TargetSpecKind { val implementations: Property<MethodRef> }
interface OverridesTargetSpecKind : TargetSpecKind { val overrides: Property<MethodRef> }
interface HighestOverridesSpecKind : TargetSpecKind { val highestOverrides: Property<MethodRef> }
/**
 * All methods and all ordinary methods name no method, so their injection specs group under "" and
 * their kinds carry no field.
 */
interface AllMethodsTargetSpecKind : TargetSpecKind
interface AllOrdinaryMethodsTargetSpecKind : TargetSpecKind

interface Capture { val kind: Property<CaptureKind> }
interface CaptureKind
interface ArgIndexCaptureKind : CaptureKind { val argIndex: Property<Int> }
interface StringLiteralCaptureKind : CaptureKind { val stringLiteral: Property<String> }
interface InstrumentedClassNameCaptureKind : CaptureKind
interface InstrumentedMethodNameCaptureKind : CaptureKind
interface FieldInfoCaptureKind : CaptureKind { val fieldInformation: Property<FieldInformation> }

interface FieldInformation {
    val opcode: Property<Opcode>
    val owner: Property<String>
    val fieldName: Property<String>
    val fieldDescriptor: Property<String>
}

/**
 * One value per field_info case, e.g. getfield_loadthis.
 */
enum class Opcode { GETFIELD, GETFIELD_LOADTHIS, GETSTATIC }

interface SpecApplicationRule {
    val anyOrAll: Property<AnyOrAll>
    val filters: ListProperty<Filter>
}

/**
 * ANY needs one accepting filter; ALL needs every filter to accept.
 */
enum class AnyOrAll { ALL, ANY }

interface Filter { val criterion: Property<FilterCriterion> }
interface FilterCriterion
interface CallerClassRegexFilterCriterion : FilterCriterion { val callerClassRegex: Property<String> }
interface CallerClassSuperclassNameFilterCriterion : FilterCriterion { val callerClassSuperclassName: Property<String> }
interface CallerClassInterfaceNameFilterCriterion : FilterCriterion { val callerClassInterfaceName: Property<String> }
interface CallerMethodRegexFilterCriterion : FilterCriterion { val callerMethodRegex: Property<String> }
interface CallerMethodDescriptorFilterCriterion : FilterCriterion { val callerMethodDescriptor: Property<String> }
interface CallerMethodAnnotationFilterCriterion : FilterCriterion { val callerMethodAnnotation: Property<String> }
