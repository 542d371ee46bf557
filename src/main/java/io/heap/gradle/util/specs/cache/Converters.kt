/*
 * Converts instrumentation specs between their protobuf messages and Gradle managed objects in
 * both directions, one extension pair per message type. The toGradle functions create each object
 * with project.objects.newInstance and fill its properties from the message's getters, recursing
 * into nested messages. The toProto functions read those properties with get() and copy them into
 * a fresh builder. Each oneof in a message has a matching Kotlin kind class: toGradle picks the
 * class by the message's case, and toProto picks the builder field by type. A case that neither
 * side knows throws rather than being skipped. toProtoView is the entry point back from the cache,
 * and it reads what the container's toGradle wrote.
 */
package io.heap.gradle.util.specs.cache

import com.google.protobuf.Empty
import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.gradle.api.Project

/**
 * Keys of both grouping maps carry over unchanged because mapValues converts only the values,
 * turning each spec list into one managed list object per key.
 */
fun InstrumentationSpecsContainer.toGradle(project: Project): InstrumentationSpecsContainerCache =
    project.objects.newInstance(InstrumentationSpecsContainerCache::class.java).apply {
        injectionSpecsGroupedMap.set(
            injectionSpecsGroupedByTargetNameMap.mapValues { it.value.toGradle(project) },
        )
        replacementSpecsGroupedMap.set(
            replacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.toGradle(project) },
        )
        // Both blocklists are copied straight from the repeated string fields of
        // instrumentationSpecList, keeping their order and any duplicates.
        classPrefixBlocklist.set(
            instrumentationSpecList.classPrefixBlocklistList,
        )
        callerClassPrefixInvocationBlocklist.set(
            instrumentationSpecList.callerClassPrefixInvocationBlocklistList,
        )
    }

/**
 * Reverses the container's toGradle, but produces a ContainerView rather than the container. Every
 * get() here throws if its property has no value, so the cache must first be filled, for example
 * by toGradle. The arguments are positional, so their order must match the ContainerView
 * constructor.
 */
fun InstrumentationSpecsContainerCache.toProtoView() = InstrumentationSpecsService.ContainerView(
    injectionSpecsGroupedMap.get()
        .mapValues { it.value.toProto() },
    replacementSpecsGroupedMap.get()
        .mapValues { it.value.toProto() },
    classPrefixBlocklist.get(),
    callerClassPrefixInvocationBlocklist.get(),
)

/**
 * Each managed spec is converted in list order, so the proto list lines up index for index with
 * the managed list.
 */
fun InstructionInjectionSpecList.toProto(): List<InstrumentationSpecProtos.InstrumentationSpec> =
    injectionSpecList.get().map { it.toProto() }

fun InvocationReplacementSpecList.toProto(): List<InstrumentationSpecProtos.InvocationReplacementSpec> =
    invocationReplacementSpecList.get().map { it.toProto() }

/**
 * Each message becomes a managed spec, and addAll appends them in list order to the new object's
 * list property.
 */
fun List<InstrumentationSpecProtos.InstrumentationSpec>.toGradle(
    project: Project,
): InstructionInjectionSpecList =
    project.objects.newInstance(InstructionInjectionSpecList::class.java).apply {
        injectionSpecList.addAll(
            this@toGradle.map { it.toGradle(project) },
        )
    }

// Separate JVM name: the erasure clashes with the list overload above.
@JvmName("replacementSpecsToGradle")
fun List<InstrumentationSpecProtos.InvocationReplacementSpec>.toGradle(
    project: Project,
): InvocationReplacementSpecList =
    project.objects.newInstance(InvocationReplacementSpecList::class.java).apply {
        invocationReplacementSpecList.addAll(
            this@toGradle.map { it.toGradle(project) },
        )
    }

/**
 * Inside with(builder), a bare name such as name refers to the builder. The spec's own properties
 * are therefore qualified with this@toProto wherever a name could resolve to a builder field.
 */
fun InstructionInjectionSpec.toProto(): InstrumentationSpecProtos.InstrumentationSpec =
    with(
        InstrumentationSpecProtos.InstrumentationSpec.newBuilder(),
    ) {
        name = specName.get()
        description = this@toProto.description.get()
        target = targetSpec.get().toProto()
        call = this@toProto.call.get().toProto()
        addAllCaptures(
            this@toProto.captures.get().map { it.toProto() },
        )
        addAllClassPrefixAllowlist(
            classPrefixAllowlist.get(),
        )
        instrumentationSpecGroup = this@toProto.instrumentationSpecGroup.get()
        // build() is the last expression of the with block, so its message is what this function
        // returns.
        build()
    }

/**
 * A field left unset in the message arrives here as its protobuf default, so the managed spec
 * receives that default and not an absent value.
 */
fun InstrumentationSpecProtos.InstrumentationSpec.toGradle(
    project: Project,
): InstructionInjectionSpec =
    project.objects.newInstance(InstructionInjectionSpec::class.java).apply {
        // The message's name field is stored in specName, and toProto maps it back to name.
        specName.set(this@toGradle.name)
        description.set(this@toGradle.description)
        targetSpec.set(this@toGradle.target.toGradle(project))
        call.set(this@toGradle.call.toGradle(project))
        captures.addAll(
            this@toGradle.capturesList.map { it.toGradle(project) },
        )
        classPrefixAllowlist.addAll(
            this@toGradle.classPrefixAllowlistList,
        )
        instrumentationSpecGroup.set(this@toGradle.instrumentationSpecGroup)
    }

/**
 * Mirrors the injection spec's toProto: simple fields are read with get() and nested specs are
 * converted recursively before build().
 */
fun InvocationReplacementSpec.toProto(): InstrumentationSpecProtos.InvocationReplacementSpec =
    with(InstrumentationSpecProtos.InvocationReplacementSpec.newBuilder()) {
        name = specName.get()
        description = this@toProto.description.get()
        target = this@toProto.target.get().toProto()
        replacement = this@toProto.replacement.get().toProto()
        addAllClassPrefixBlocklist(
            classPrefixBlocklist.get(),
        )
        addAllExtraArgumentCaptures(
            extraArgumentCaptures.get().map { it.toProto() },
        )
        // precedenceOrder and specApplicationRule both need a value set, because get() throws on
        // an empty property.
        precedenceOrder = this@toProto.precedenceOrder.get()
        specApplicationRule = this@toProto.specApplicationRule.get().toProto()
        build()
    }

/**
 * Reverses InvocationReplacementSpec.toProto field for field, including the rename from name to
 * specName.
 */
fun InstrumentationSpecProtos.InvocationReplacementSpec.toGradle(
    project: Project,
): InvocationReplacementSpec =
    project.objects.newInstance(InvocationReplacementSpec::class.java).apply {
        specName.set(this@toGradle.name)
        description.set(this@toGradle.description)
        target.set(this@toGradle.target.toGradle(project))
        replacement.set(this@toGradle.replacement.toGradle(project))
        classPrefixBlocklist.addAll(
            this@toGradle.classPrefixBlocklistList,
        )
        extraArgumentCaptures.addAll(
            this@toGradle.extraArgumentCapturesList.map { it.toGradle(project) },
        )
        precedenceOrder.set(this@toGradle.precedenceOrder)
        specApplicationRule.set(this@toGradle.specApplicationRule.toGradle(project))
    }

/**
 * Each Kotlin kind class sets exactly one field of the target oneof. Setting a oneof field
 * replaces any other case, so the built message always carries the case of the last kind matched.
 * The two kinds without data set an empty message, because only the chosen case matters for them.
 */
fun TargetSpec.toProto() = with(InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.newBuilder()) {
    when (val kind = this@toProto.kind.get()) {
        is MethodTargetSpecKind -> setMethod(kind.method.get().toProto())
        is ImplementationsTargetSpecKind -> setImplementations(kind.implementations.get().toProto())
        is OverridesTargetSpecKind -> setOverrides(kind.overrides.get().toProto())
        is HighestOverridesSpecKind -> setHighestOverrides(kind.highestOverrides.get().toProto())
        is AllMethodsTargetSpecKind -> setAllMethods(Empty.getDefaultInstance())
        is AllOrdinaryMethodsTargetSpecKind -> setAllOrdinaryMethods(Empty.getDefaultInstance())
    }
    build()
}

/**
 * kindCase decides which managed kind class is created and filled. A message with no target case
 * set, or a case not listed here, throws UnsupportedOperationException.
 */
fun InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.toGradle(
    project: Project,
): TargetSpec = project.objects.newInstance(TargetSpec::class.java).apply {
    when (kindCase) {
        KindCase.METHOD -> kind.set(
            project.objects.newInstance(MethodTargetSpecKind::class.java).apply {
                method.set(this@toGradle.method.toGradle(project))
            },
        )

        KindCase.IMPLEMENTATIONS -> kind.set(
            project.objects.newInstance(ImplementationsTargetSpecKind::class.java).apply {
                implementations.set(this@toGradle.implementations.toGradle(project))
            },
        )

        KindCase.OVERRIDES -> kind.set(
            project.objects.newInstance(OverridesTargetSpecKind::class.java).apply {
                overrides.set(this@toGradle.overrides.toGradle(project))
            },
        )

        KindCase.HIGHEST_OVERRIDES -> kind.set(
            project.objects.newInstance(HighestOverridesSpecKind::class.java).apply {
                highestOverrides.set(this@toGradle.highestOverrides.toGradle(project))
            },
        )

        // This kind has no properties, so creating the instance is enough to record the case.
        KindCase.ALL_METHODS -> kind.set(project.objects.newInstance(AllMethodsTargetSpecKind::class.java))
        KindCase.ALL_ORDINARY_METHODS -> kind.set(
            project.objects.newInstance(AllOrdinaryMethodsTargetSpecKind::class.java),
        )
        else -> throw UnsupportedOperationException("Unsupported TargetSpec kind: $kindCase.")
    }
}

/**
 * methodName goes into the proto field name. Parameter types and annotations are appended in their
 * stored order.
 */
fun MethodRef.toProto() = with(InstrumentationSpecProtos.MethodRef.newBuilder()) {
    className = this@toProto.className.get()
    name = this@toProto.methodName.get()
    returnType = this@toProto.returnType.get()
    addAllParameterTypes(this@toProto.parameterTypes.get())
    addAllMethodAnnotations(this@toProto.methodAnnotations.get())
    build()
}

/**
 * Reverses MethodRef.toProto, reading name back into methodName and appending the repeated fields
 * in order.
 */
fun InstrumentationSpecProtos.MethodRef.toGradle(project: Project): MethodRef =
    project.objects.newInstance(MethodRef::class.java).apply {
        className.set(this@toGradle.className)
        methodName.set(this@toGradle.name)
        returnType.set(this@toGradle.returnType)
        parameterTypes.addAll(this@toGradle.parameterTypesList)
        methodAnnotations.addAll(this@toGradle.methodAnnotationsList)
    }

/**
 * The when selects which capture oneof field to set from the kind's runtime class. error() throws
 * IllegalStateException for any other Capture kind class.
 */
fun Capture.toProto() = with(InstrumentationSpecProtos.Capture.newBuilder()) {
    when (val kind = this@toProto.kind.get()) {
        is ArgIndexCaptureKind -> argIndex = kind.argIndex.get()
        is StringLiteralCaptureKind -> stringLiteral = kind.stringLiteral.get()
        is InstrumentedClassNameCaptureKind -> instrumentedClassName = Empty.getDefaultInstance()
        is InstrumentedMethodNameCaptureKind -> instrumentedMethodName = Empty.getDefaultInstance()
        is FieldInfoCaptureKind -> fieldInfo = kind.fieldInformation.get().toProto()
        else -> error("Unrecognized Capture kind: ${kind::class.java.name}.")
    }
    build()
}

/**
 * Unlike toProto, an unknown or unset capture case throws UnsupportedOperationException here, so a
 * message with no capture kind cannot be converted.
 */
fun InstrumentationSpecProtos.Capture.toGradle(project: Project): Capture =
    project.objects.newInstance(Capture::class.java).apply {
        when (kindCase) {
            InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX -> kind.set(
                project.objects.newInstance(ArgIndexCaptureKind::class.java).apply {
                    argIndex.set(this@toGradle.argIndex)
                },
            )

            InstrumentationSpecProtos.Capture.KindCase.STRING_LITERAL -> kind.set(
                project.objects.newInstance(StringLiteralCaptureKind::class.java).apply {
                    stringLiteral.set(this@toGradle.stringLiteral)
                },
            )

            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_CLASS_NAME -> kind.set(
                project.objects.newInstance(InstrumentedClassNameCaptureKind::class.java),
            )
            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_METHOD_NAME -> kind.set(
                project.objects.newInstance(InstrumentedMethodNameCaptureKind::class.java),
            )
            InstrumentationSpecProtos.Capture.KindCase.FIELD_INFO -> kind.set(
                project.objects.newInstance(FieldInfoCaptureKind::class.java).apply {
                    fieldInformation.set(this@toGradle.fieldInfo.toGradle(project))
                },
            )
            else -> throw UnsupportedOperationException("Unsupported Capture kind: $kindCase.")
        }
    }

/**
 * The Kotlin Opcode enum picks which empty marker field of the opcode oneof is set. Owner, field
 * name and descriptor are copied separately.
 */
fun FieldInformation.toProto() =
    with(InstrumentationSpecProtos.Capture.FieldInformation.newBuilder()) {
        when (val opcode = this@toProto.opcode.get()) {
            Opcode.GETFIELD -> getfield = Empty.getDefaultInstance()
            Opcode.GETFIELD_LOADTHIS -> getfieldLoadthis = Empty.getDefaultInstance()
            Opcode.GETSTATIC -> getstatic = Empty.getDefaultInstance()
            else -> error("Unrecognized Opcode case: $opcode.")
        }
        // Explicit this refers to the builder, so these assignments go to message fields while
        // this@toProto reads the managed object.
        this.owner = this@toProto.owner.get()
        this.name = this@toProto.fieldName.get()
        this.fieldDescriptor = this@toProto.fieldDescriptor.get()
        build()
    }

/**
 * Maps the set opcode oneof case back to the matching Opcode constant. For example, a message
 * whose getstatic marker is set yields Opcode.GETSTATIC. An unset case throws.
 */
fun InstrumentationSpecProtos.Capture.FieldInformation.toGradle(
    project: Project,
): FieldInformation = project.objects.newInstance(FieldInformation::class.java).apply {
    this.opcode.set(
        when (opcodeCase) {
            OpcodeCase.GETFIELD -> Opcode.GETFIELD
            OpcodeCase.GETFIELD_LOADTHIS -> Opcode.GETFIELD_LOADTHIS
            OpcodeCase.GETSTATIC -> Opcode.GETSTATIC
            else -> throw UnsupportedOperationException("Unsupported Opcode case: $opcodeCase.")
        },
    )
    owner.set(this@toGradle.owner)
    fieldName.set(this@toGradle.name)
    fieldDescriptor.set(this@toGradle.fieldDescriptor)
}

/**
 * Translates the Kotlin AnyOrAll enum to the proto enum of the same name. Any constant other than
 * ALL or ANY fails through error().
 */
fun SpecApplicationRule.toProto() =
    with(InstrumentationSpecProtos.SpecApplicationRule.newBuilder()) {
        anyOrAll = when (this@toProto.anyOrAll.get()) {
            AnyOrAll.ALL -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL
            AnyOrAll.ANY -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY
            else -> error("Unrecognized AnyOrAll enum: ${this@toProto.anyOrAll.get()}")
        }
        // Filters keep their order, and each is converted through Filter.toProto.
        addAllFilters(
            this@toProto.filters.get().map { it.toProto() },
        )
        build()
    }

/**
 * Reads the proto enum value back into the Kotlin enum. Any value other than ALL or ANY throws
 * UnsupportedOperationException.
 */
fun InstrumentationSpecProtos.SpecApplicationRule.toGradle(
    project: Project,
): SpecApplicationRule = project.objects.newInstance(SpecApplicationRule::class.java).apply {
    this.anyOrAll.set(
        when (this@toGradle.anyOrAll) {
            InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL -> AnyOrAll.ALL
            InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY -> AnyOrAll.ANY
            else -> throw UnsupportedOperationException("Unsupported AnyOrAll oneof: ${this@toGradle.anyOrAll}.")
        },
    )
    filters.addAll(
        this@toGradle.filtersList.map { it.toGradle(project) },
    )
}

/**
 * Each criterion class fills the criterion oneof field with its matching name and copies its
 * single string value.
 */
fun Filter.toProto() = with(InstrumentationSpecProtos.SpecApplicationRule.Filter.newBuilder()) {
    when (val criterion = this@toProto.criterion.get()) {
        is CallerClassRegexFilterCriterion ->
            callerClassRegex = criterion.callerClassRegex.get()
        is CallerClassSuperclassNameFilterCriterion ->
            callerClassSuperclassName = criterion.callerClassSuperclassName.get()
        is CallerClassInterfaceNameFilterCriterion ->
            callerClassInterfaceName = criterion.callerClassInterfaceName.get()
        is CallerMethodRegexFilterCriterion ->
            callerMethodRegex = criterion.callerMethodRegex.get()
        is CallerMethodDescriptorFilterCriterion ->
            callerMethodDescriptor = criterion.callerMethodDescriptor.get()
        is CallerMethodAnnotationFilterCriterion ->
            callerMethodAnnotation = criterion.callerMethodAnnotation.get()
    }
    build()
}

/**
 * criterionCase picks the managed criterion class to create. An unset or unlisted case throws
 * UnsupportedOperationException.
 */
fun InstrumentationSpecProtos.SpecApplicationRule.Filter.toGradle(
    project: Project,
): Filter = project.objects.newInstance(Filter::class.java).apply {
    when (criterionCase) {
        CriterionCase.CALLER_CLASS_REGEX ->
            criterion.set(
                project.objects.newInstance(CallerClassRegexFilterCriterion::class.java).apply {
                    callerClassRegex.set(this@toGradle.callerClassRegex)
                },
            )

        // The constructor argument is split across lines only for length, and it behaves like the
        // other branches.
        CriterionCase.CALLER_CLASS_SUPERCLASS_NAME ->
            criterion.set(
                project.objects.newInstance(
                    CallerClassSuperclassNameFilterCriterion::class.java,
                ).apply {
                    callerClassSuperclassName.set(this@toGradle.callerClassSuperclassName)
                },
            )

        CriterionCase.CALLER_CLASS_INTERFACE_NAME ->
            criterion.set(
                project.objects.newInstance(
                    CallerClassInterfaceNameFilterCriterion::class.java,
                ).apply {
                    callerClassInterfaceName.set(this@toGradle.callerClassInterfaceName)
                },
            )

        CriterionCase.CALLER_METHOD_REGEX -> criterion.set(
            project.objects.newInstance(CallerMethodRegexFilterCriterion::class.java).apply {
                callerMethodRegex.set(this@toGradle.callerMethodRegex)
            },
        )

        CriterionCase.CALLER_METHOD_DESCRIPTOR -> criterion.set(
            project.objects.newInstance(CallerMethodDescriptorFilterCriterion::class.java).apply {
                callerMethodDescriptor.set(this@toGradle.callerMethodDescriptor)
            },
        )

        CriterionCase.CALLER_METHOD_ANNOTATION -> criterion.set(
            project.objects.newInstance(CallerMethodAnnotationFilterCriterion::class.java).apply {
                callerMethodAnnotation.set(this@toGradle.callerMethodAnnotation)
            },
        )

        else -> throw UnsupportedOperationException("Unsupported filter Criterion case: $criterionCase.")
    }
}
