/*
 * An immutable docstring section of kind, optional name and text. Jackson writes it through the
 * accessors and reads it through Builder, ignoring unknown properties. Under NON_ABSENT a null
 * name is left out of the written JSON rather than written as null.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * One parsed section of a docstring, such as a JSDoc @param tag.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DocSection.Builder.class)
public record DocSection(
    @JsonProperty("kind") String kind,
    @JsonProperty("name") @Nullable String name,
    @JsonProperty("text") String text
) {

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("kind")
    public String kind() {
        return kind;
    }

    @JsonProperty("name")
    public @Nullable String name() {
        return name;
    }

    @JsonProperty("text")
    public String text() {
        return text;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String kind;

        private @Nullable String name;

        private String text;

        @JsonProperty("kind")
        public Builder withKind(String value) {
            this.kind = value;
            return this;
        }

        @JsonProperty("name")
        public Builder withName(@Nullable String value) {
            this.name = value;
            return this;
        }

        @JsonProperty("text")
        public Builder withText(String value) {
            this.text = value;
            return this;
        }

        /**
         * The builder copies its three fields as they stand, so any property never set reaches the
         * record as null.
         */
        public DocSection build() {
            return new DocSection(kind, name, text);
        }
    }
}
