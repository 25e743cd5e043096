/*
 * Describes one structural element of source code. It has a kind, an optional name, visibility,
 * doc comment and signature, a span and optional body span, decorator strings, and nested child
 * items that form a tree. The kind is read by StructureKindDeserializer, which accepts a bare tag
 * string or a one-key object for Other. Jackson builds each item through the Builder and uses the
 * same builder for every nested child. Missing children or decorators become empty lists, both
 * through the builder defaults and the compact constructor.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/** A structural item (function, class, struct, etc.) */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = StructureItem.Builder.class)
public record StructureItem(
    @JsonDeserialize(using = StructureKindDeserializer.class) @JsonProperty("kind") StructureKind kind,
    @JsonProperty("name") @Nullable String name,
    @JsonProperty("visibility") @Nullable String visibility,
    @JsonProperty("span") Span span,
    @JsonProperty("children") java.util.List<StructureItem> children,
    @JsonProperty("decorators") java.util.List<String> decorators,
    @JsonProperty("doc_comment") @Nullable String docComment,
    @JsonProperty("signature") @Nullable String signature,
    @JsonProperty("body_span") @Nullable Span bodySpan) {
  /** Canonical constructor — normalises null collections to empty. */
  public StructureItem {
    // Keeps children and decorators non-null, so code that recurses over children() never meets
    // null. A leaf item simply has an empty list.
    if (children == null) children = java.util.List.of();
    if (decorators == null) decorators = java.util.List.of();
  }

  public static Builder builder() {
    return new Builder();
  }

  @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    /**
     * Kind and span have no default and get no check, so an item built without withKind or
     * withSpan holds null in them.
     */
    private StructureKind kind;
    private @Nullable String name;
    private @Nullable String visibility;
    private Span span;
    private java.util.@Nullable List<StructureItem> children = java.util.List.of();
    private java.util.@Nullable List<String> decorators = java.util.List.of();
    /**
     * These fields carry the same snake_case names as their with-methods, doc_comment and
     * body_span.
     */
    @JsonProperty("doc_comment") private @Nullable String docComment;
    private @Nullable String signature;
    @JsonProperty("body_span") private @Nullable Span bodySpan;

    @JsonProperty("kind")
    public Builder withKind(StructureKind value) {
      this.kind = value;
      return this;
    }

    @JsonProperty("name")
    public Builder withName(@Nullable String value) {
      this.name = value;
      return this;
    }

    @JsonProperty("visibility")
    public Builder withVisibility(@Nullable String value) {
      this.visibility = value;
      return this;
    }

    @JsonProperty("span")
    public Builder withSpan(Span value) {
      this.span = value;
      return this;
    }

    @JsonProperty("children")
    public Builder withChildren(java.util.@Nullable List<StructureItem> value) {
      this.children = value;
      return this;
    }

    @JsonProperty("decorators")
    public Builder withDecorators(java.util.@Nullable List<String> value) {
      this.decorators = value;
      return this;
    }

    @JsonProperty("doc_comment")
    public Builder withDocComment(@Nullable String value) {
      this.docComment = value;
      return this;
    }

    @JsonProperty("signature")
    public Builder withSignature(@Nullable String value) {
      this.signature = value;
      return this;
    }

    @JsonProperty("body_span")
    public Builder withBodySpan(@Nullable Span value) {
      this.bodySpan = value;
      return this;
    }

    public StructureItem build() {
      return new StructureItem(
          this.kind,
          this.name,
          this.visibility,
          this.span,
          this.children,
          this.decorators,
          this.docComment,
          this.signature,
          this.bodySpan);
    }
  }

  /**
   * Reads go through StructureKindDeserializer, named here as on the component. Writes go through
   * StructureKindSerializer, declared on the StructureKind interface.
   */
  @JsonProperty("kind")
  @JsonDeserialize(using = StructureKindDeserializer.class)
  public StructureKind kind() {
    return kind;
  }

  @JsonProperty("name")
  public @Nullable String name() {
    return name;
  }

  @JsonProperty("visibility")
  public @Nullable String visibility() {
    return visibility;
  }

  @JsonProperty("span")
  public Span span() {
    return span;
  }

  @JsonProperty("children")
  public java.util.List<StructureItem> children() {
    return children;
  }

  @JsonProperty("decorators")
  public java.util.List<String> decorators() {
    return decorators;
  }

  @JsonProperty("doc_comment")
  public @Nullable String docComment() {
    return docComment;
  }

  @JsonProperty("signature")
  public @Nullable String signature() {
    return signature;
  }

  @JsonProperty("body_span")
  public @Nullable Span bodySpan() {
    return bodySpan;
  }
}
