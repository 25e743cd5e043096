/*
 * An immutable comment record that Jackson writes through the accessors, leaving out null
 * components under NON_ABSENT. It reads the record back through Builder, ignoring unknown
 * properties.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * One comment, made up of its text, kind and span.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = CommentInfo.Builder.class)
public record CommentInfo(
    @JsonProperty("text") String text,
    @JsonProperty("kind") CommentKind kind,
    @JsonProperty("span") Span span
) {

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("text")
    public String text() {
        return text;
    }

    @JsonProperty("kind")
    public CommentKind kind() {
        return kind;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Each field starts as null, so any property missing from the JSON stays null in the built
         * record.
         */
        private String text;

        private CommentKind kind;

        private Span span;

        @JsonProperty("text")
        public Builder withText(String value) {
            this.text = value;
            return this;
        }

        /**
         * Jackson converts the JSON string through CommentKind.fromValue, so "line" and "Line"
         * both map to LINE. An unrecognised kind makes fromValue throw, which fails the read.
         */
        @JsonProperty("kind")
        public Builder withKind(CommentKind value) {
            this.kind = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        public CommentInfo build() {
            return new CommentInfo(text, kind, span);
        }
    }
}
