/*
 * An immutable pair of chunk text and its Span. Jackson writes it through the accessors, leaving
 * null values out under NON_ABSENT, and reads it through Builder, ignoring unknown properties.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A piece of the source of bounded size, for splitting a file into chunks.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = CodeChunk.Builder.class)
public record CodeChunk(
    @JsonProperty("content") String content,
    @JsonProperty("span") Span span
) {

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("content")
    public String content() {
        return content;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Both fields start as null, so a property missing from the JSON yields a CodeChunk with a
         * null content or span.
         */
        private String content;

        private Span span;

        @JsonProperty("content")
        public Builder withContent(String value) {
            this.content = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        /**
         * Nothing here is validated; calling build with no setters gives a chunk whose components
         * are both null.
         */
        public CodeChunk build() {
            return new CodeChunk(content, span);
        }
    }
}
