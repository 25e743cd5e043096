/*
 * An immutable message and Span pair. Jackson writes it through the accessors, leaving out nulls
 * under NON_ABSENT, and reads it through Builder, where unknown properties are ignored.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A syntax problem found in the tree, such as an ERROR or MISSING node.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Diagnostic.Builder.class)
public record Diagnostic(
    @JsonProperty("message") String message,
    @JsonProperty("span") Span span
) {

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("message")
    public String message() {
        return message;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Starts as null, so a diagnostic read from JSON without a message has a null message;
         * span behaves the same.
         */
        private String message;

        private Span span;

        @JsonProperty("message")
        public Builder withMessage(String value) {
            this.message = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        /**
         * Nothing is checked, so both components can be null after build.
         */
        public Diagnostic build() {
            return new Diagnostic(message, span);
        }
    }
}
