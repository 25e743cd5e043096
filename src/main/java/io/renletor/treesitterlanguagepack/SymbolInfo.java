/*
 * Records one symbol definition: its name, kind, span, and an optional type annotation and doc
 * text. SymbolKindDeserializer decodes the kind. Jackson builds the record through the Builder and
 * writes it through the annotated accessors, leaving out null optional fields. The record has no
 * compact constructor and the builder sets no defaults, so a missing name, kind or span stays
 * null.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/** Symbol definition (variable, function, type, etc.). */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = SymbolInfo.Builder.class)
public record SymbolInfo(
    @JsonProperty("name") String name,
    @JsonDeserialize(using = SymbolKindDeserializer.class) @JsonProperty("kind") SymbolKind kind,
    @JsonProperty("span") Span span,
    @JsonProperty("type_annotation") @Nullable String typeAnnotation,
    @JsonProperty("doc") @Nullable String doc) {

  public static Builder builder() {
    return new Builder();
  }

  @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    private String name;
    private SymbolKind kind;
    private Span span;
    /**
     * The field carries the same snake_case name, type_annotation, as its with-method.
     */
    @JsonProperty("type_annotation") private @Nullable String typeAnnotation;
    private @Nullable String doc;

    @JsonProperty("name")
    public Builder withName(String value) {
      this.name = value;
      return this;
    }

    @JsonProperty("kind")
    public Builder withKind(SymbolKind value) {
      this.kind = value;
      return this;
    }

    @JsonProperty("span")
    public Builder withSpan(Span value) {
      this.span = value;
      return this;
    }

    @JsonProperty("type_annotation")
    public Builder withTypeAnnotation(@Nullable String value) {
      this.typeAnnotation = value;
      return this;
    }

    @JsonProperty("doc")
    public Builder withDoc(@Nullable String value) {
      this.doc = value;
      return this;
    }

    /**
     * Passes all five fields in component order, with no validation.
     */
    public SymbolInfo build() {
      return new SymbolInfo(this.name, this.kind, this.span, this.typeAnnotation, this.doc);
    }
  }

  @JsonProperty("name")
  public String name() {
    return name;
  }

  /**
   * Reads go through SymbolKindDeserializer, named here as on the component. Writes go through
   * SymbolKindSerializer, declared on the SymbolKind interface.
   */
  @JsonProperty("kind")
  @JsonDeserialize(using = SymbolKindDeserializer.class)
  public SymbolKind kind() {
    return kind;
  }

  @JsonProperty("span")
  public Span span() {
    return span;
  }

  @JsonProperty("type_annotation")
  public @Nullable String typeAnnotation() {
    return typeAnnotation;
  }

  @JsonProperty("doc")
  public @Nullable String doc() {
    return doc;
  }
}
