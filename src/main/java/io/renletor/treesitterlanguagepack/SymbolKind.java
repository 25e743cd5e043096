/*
 * Closed set of symbol kinds. It has eight fixed variants with no data, plus Other, which holds a
 * free-form string. JSON conversion goes only through SymbolKindDeserializer and
 * SymbolKindSerializer, both named on the interface. Names such as Function and Class are separate
 * types from StructureKind's records of the same name, so code using both must qualify them.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jspecify.annotations.Nullable;

/** Symbol kinds (variable, constant, function, etc.). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = SymbolKindDeserializer.class)
@JsonSerialize(using = SymbolKindSerializer.class)
public sealed interface SymbolKind
    permits SymbolKind.Variable,
        SymbolKind.Constant,
        SymbolKind.Function,
        SymbolKind.Class,
        SymbolKind.Type,
        SymbolKind.Interface,
        SymbolKind.Enum,
        SymbolKind.Module,
        SymbolKind.Other {

  record Variable() implements SymbolKind {}

  record Constant() implements SymbolKind {}

  record Function() implements SymbolKind {}

  record Class() implements SymbolKind {}

  record Type() implements SymbolKind {}

  record Interface() implements SymbolKind {}

  record Enum() implements SymbolKind {}

  record Module() implements SymbolKind {}

  record Other(String value) implements SymbolKind {}

  /**
   * Returns Other's string and null for any fixed variant. For example, new Other("label").other()
   * is "label", and new Variable().other() is null.
   */
  default @Nullable String other() {
    return this instanceof Other variant ? variant.value() : null;
  }
}
