/*
 * A closed set of six variants: five with no payload, and Other carrying a free-form name. JSON
 * conversion goes through the dedicated DocstringFormatSerializer and DocstringFormatDeserializer
 * named on the type, not through record defaults.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jspecify.annotations.Nullable;

/** Docstring conventions (Python triple quotes, JSDoc, Rustdoc, etc.). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = DocstringFormatDeserializer.class)
@JsonSerialize(using = DocstringFormatSerializer.class)
public sealed interface DocstringFormat
    permits DocstringFormat.PythonTripleQuote,
        DocstringFormat.JSDoc,
        DocstringFormat.Rustdoc,
        DocstringFormat.GoDoc,
        DocstringFormat.JavaDoc,
        DocstringFormat.Other {

  record PythonTripleQuote() implements DocstringFormat {}

  record JSDoc() implements DocstringFormat {}

  record Rustdoc() implements DocstringFormat {}

  record GoDoc() implements DocstringFormat {}

  record JavaDoc() implements DocstringFormat {}

  /**
   * The only variant with a payload; it carries a format name outside the fixed set.
   */
  record Other(String value) implements DocstringFormat {}

  /**
   * Returns a payload only for Other, so new Other("x").other() gives "x" while new
   * JSDoc().other() gives null.
   */
  default @Nullable String other() {
    return this instanceof Other variant ? variant.value() : null;
  }
}
