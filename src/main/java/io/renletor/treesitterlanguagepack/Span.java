/*
 * Stores a source range as six long values: start and end byte offsets plus start and end line and
 * column. Jackson maps the snake_case JSON names onto it through the Builder, and the accessors
 * carry the same names for output. Every field is a primitive, so a property missing from the JSON
 * becomes 0 rather than null, and no field is ever left out on output. Nothing checks that start
 * comes before end.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/** Byte and line/column range in source code. */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Span.Builder.class)
public record Span(
    @JsonProperty("start_byte") long startByte,
    @JsonProperty("end_byte") long endByte,
    @JsonProperty("start_line") long startLine,
    @JsonProperty("start_column") long startColumn,
    @JsonProperty("end_line") long endLine,
    @JsonProperty("end_column") long endColumn) {

  public static Builder builder() {
    return new Builder();
  }

  @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    @JsonProperty("start_byte") private long startByte;
    @JsonProperty("end_byte") private long endByte;
    @JsonProperty("start_line") private long startLine;
    @JsonProperty("start_column") private long startColumn;
    @JsonProperty("end_line") private long endLine;
    @JsonProperty("end_column") private long endColumn;

    @JsonProperty("start_byte")
    public Builder withStartByte(long value) {
      this.startByte = value;
      return this;
    }

    @JsonProperty("end_byte")
    public Builder withEndByte(long value) {
      this.endByte = value;
      return this;
    }

    @JsonProperty("start_line")
    public Builder withStartLine(long value) {
      this.startLine = value;
      return this;
    }

    @JsonProperty("start_column")
    public Builder withStartColumn(long value) {
      this.startColumn = value;
      return this;
    }

    @JsonProperty("end_line")
    public Builder withEndLine(long value) {
      this.endLine = value;
      return this;
    }

    @JsonProperty("end_column")
    public Builder withEndColumn(long value) {
      this.endColumn = value;
      return this;
    }

    /**
     * Copies the six values in component order. All six are long, so swapping two arguments here
     * would still compile.
     */
    public Span build() {
      return new Span(
          this.startByte,
          this.endByte,
          this.startLine,
          this.startColumn,
          this.endLine,
          this.endColumn);
    }
  }

  @JsonProperty("start_byte")
  public long startByte() { return startByte;}

  @JsonProperty("end_byte")
  public long endByte() { return endByte;}

  @JsonProperty("start_line")
  public long startLine() { return startLine;}

  @JsonProperty("start_column")
  public long startColumn() { return startColumn;}

  @JsonProperty("end_line")
  public long endLine() { return endLine;}

  @JsonProperty("end_column")
  public long endColumn() { return endColumn;}
}
