/*
 * Closed set of structural kinds. It has ten fixed variants with no data, plus Other, which holds
 * a free-form string for any kind outside that set. JSON reading and writing go only through the
 * custom deserializer and serializer named on the interface. The fixed variants are empty records,
 * so any two instances of the same variant are equal.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jspecify.annotations.Nullable;

/** Structural item kinds (functions, classes, types, etc.). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = StructureKindDeserializer.class)
@JsonSerialize(using = StructureKindSerializer.class)
public sealed interface StructureKind
    permits StructureKind.Function,
        StructureKind.Method,
        StructureKind.Class,
        StructureKind.Struct,
        StructureKind.Interface,
        StructureKind.Enum,
        StructureKind.Module,
        StructureKind.Trait,
        StructureKind.Impl,
        StructureKind.Namespace,
        StructureKind.Other {

  record Function() implements StructureKind {}

  record Method() implements StructureKind {}

  record Class() implements StructureKind {}

  record Struct() implements StructureKind {}

  record Interface() implements StructureKind {}

  record Enum() implements StructureKind {}

  record Module() implements StructureKind {}

  record Trait() implements StructureKind {}

  record Impl() implements StructureKind {}

  record Namespace() implements StructureKind {}

  /**
   * The only variant with a payload. Its value is written and read as the content of an {"Other":
   * ...} object.
   */
  record Other(String value) implements StructureKind {}

  /**
   * Returns the held string for Other and null for every fixed variant. For example, new
   * Other("macro").other() gives "macro", and new Class().other() gives null.
   */
  default @Nullable String other() {
    return this instanceof Other variant ? variant.value() : null;
  }
}
