/*
 * Holds the full analysis output for one source file: its language, metrics, the lists of
 * structure items, imports, exports, comments, docstrings, symbols, diagnostics and chunks, and an
 * optional data node. Jackson reads it through the nested Builder by calling a with-method for
 * each JSON property, then build(). It writes it through the annotated accessors and leaves out
 * null values. The builder defaults and the compact constructor both turn a missing list into an
 * empty one, so callers can iterate any list accessor without a null check. Language, metrics and
 * data pass through exactly as given.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/** Complete analysis result from processing a source file. */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ProcessResult.Builder.class)
public record ProcessResult(
    @JsonProperty("language") String language,
    @JsonProperty("metrics") FileMetrics metrics,
    @JsonProperty("structure") java.util.List<StructureItem> structure,
    @JsonProperty("imports") java.util.List<ImportInfo> imports,
    @JsonProperty("exports") java.util.List<ExportInfo> exports,
    @JsonProperty("comments") java.util.List<CommentInfo> comments,
    @JsonProperty("docstrings") java.util.List<DocstringInfo> docstrings,
    @JsonProperty("symbols") java.util.List<SymbolInfo> symbols,
    @JsonProperty("diagnostics") java.util.List<Diagnostic> diagnostics,
    @JsonProperty("chunks") java.util.List<CodeChunk> chunks,
    @JsonProperty("data") @Nullable DataNode data) {
  /** Canonical constructor — normalises null collections to empty. */
  public ProcessResult {
    // Every construction path runs this compact constructor, including Builder.build(). A null
    // list becomes List.of(), which is immutable, so adding to a list of an empty result throws
    // UnsupportedOperationException. A non-null list is stored as the same reference, not copied.
    // Language and metrics get no check here.
    if (structure == null) structure = java.util.List.of();
    if (imports == null) imports = java.util.List.of();
    if (exports == null) exports = java.util.List.of();
    if (comments == null) comments = java.util.List.of();
    if (docstrings == null) docstrings = java.util.List.of();
    if (symbols == null) symbols = java.util.List.of();
    if (diagnostics == null) diagnostics = java.util.List.of();
    if (chunks == null) chunks = java.util.List.of();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Jackson fills the builder from the JSON properties present and then calls build(). Unknown
   * properties are skipped instead of failing the read, and a field whose property is absent keeps
   * its default.
   */
  @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    private String language;
    private FileMetrics metrics;
    /**
     * The list fields start as empty lists, so JSON without a "structure" key yields an empty
     * list. A null handed to a with-method is stored as null and then replaced with an empty list
     * by the constructor.
     */
    private java.util.@Nullable List<StructureItem> structure = java.util.List.of();
    private java.util.@Nullable List<ImportInfo> imports = java.util.List.of();
    private java.util.@Nullable List<ExportInfo> exports = java.util.List.of();
    private java.util.@Nullable List<CommentInfo> comments = java.util.List.of();
    private java.util.@Nullable List<DocstringInfo> docstrings = java.util.List.of();
    private java.util.@Nullable List<SymbolInfo> symbols = java.util.List.of();
    private java.util.@Nullable List<Diagnostic> diagnostics = java.util.List.of();
    private java.util.@Nullable List<CodeChunk> chunks = java.util.List.of();
    private @Nullable DataNode data;

    @JsonProperty("language")
    public Builder withLanguage(String value) {
      this.language = value;
      return this;
    }

    @JsonProperty("metrics")
    public Builder withMetrics(FileMetrics value) {
      this.metrics = value;
      return this;
    }

    @JsonProperty("structure")
    public Builder withStructure(java.util.@Nullable List<StructureItem> value) {
      this.structure = value;
      return this;
    }

    @JsonProperty("imports")
    public Builder withImports(java.util.@Nullable List<ImportInfo> value) {
      this.imports = value;
      return this;
    }

    @JsonProperty("exports")
    public Builder withExports(java.util.@Nullable List<ExportInfo> value) {
      this.exports = value;
      return this;
    }

    @JsonProperty("comments")
    public Builder withComments(java.util.@Nullable List<CommentInfo> value) {
      this.comments = value;
      return this;
    }

    @JsonProperty("docstrings")
    public Builder withDocstrings(java.util.@Nullable List<DocstringInfo> value) {
      this.docstrings = value;
      return this;
    }

    @JsonProperty("symbols")
    public Builder withSymbols(java.util.@Nullable List<SymbolInfo> value) {
      this.symbols = value;
      return this;
    }

    @JsonProperty("diagnostics")
    public Builder withDiagnostics(java.util.@Nullable List<Diagnostic> value) {
      this.diagnostics = value;
      return this;
    }

    @JsonProperty("chunks")
    public Builder withChunks(java.util.@Nullable List<CodeChunk> value) {
      this.chunks = value;
      return this;
    }

    @JsonProperty("data")
    public Builder withData(@Nullable DataNode value) {
      this.data = value;
      return this;
    }

    /**
     * Passes the fields in the record's component order. Calling build() again on the same builder
     * gives another record that shares the same list references.
     */
    public ProcessResult build() {
      return new ProcessResult(
          this.language,
          this.metrics,
          this.structure,
          this.imports,
          this.exports,
          this.comments,
          this.docstrings,
          this.symbols,
          this.diagnostics,
          this.chunks,
          this.data);
    }
  }

  @JsonProperty("language")
  public String language() {
    return language;
  }

  @JsonProperty("metrics")
  public FileMetrics metrics() {
    return metrics;
  }

  @JsonProperty("structure")
  public java.util.List<StructureItem> structure() {
    return structure;
  }

  @JsonProperty("imports")
  public java.util.List<ImportInfo> imports() {
    return imports;
  }

  @JsonProperty("exports")
  public java.util.List<ExportInfo> exports() {
    return exports;
  }

  @JsonProperty("comments")
  public java.util.List<CommentInfo> comments() {
    return comments;
  }

  @JsonProperty("docstrings")
  public java.util.List<DocstringInfo> docstrings() {
    return docstrings;
  }

  @JsonProperty("symbols")
  public java.util.List<SymbolInfo> symbols() {
    return symbols;
  }

  @JsonProperty("diagnostics")
  public java.util.List<Diagnostic> diagnostics() {
    return diagnostics;
  }

  @JsonProperty("chunks")
  public java.util.List<CodeChunk> chunks() {
    return chunks;
  }

  @JsonProperty("data")
  public @Nullable DataNode data() {
    return data;
  }
}
