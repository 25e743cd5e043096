/*
 * Immutable record of one export, with its name, ExportKind and span, exchanged as JSON under the
 * names name, kind and span. Jackson deserializes it through the nested Builder, which ignores
 * unknown properties.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ExportInfo.Builder.class)
public record ExportInfo(
    @JsonProperty("name") String name,
    @JsonProperty("kind") ExportKind kind,
    @JsonProperty("span") Span span
) {

    /**
     * Starts an empty Builder for building an ExportInfo by hand with chained with-calls.
     */
    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    @JsonProperty("kind")
    public ExportKind kind() {
        return kind;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    /**
     * Unset fields stay null, and build() passes them to the record unchecked, so a JSON object
     * missing kind yields a null kind.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String name;

        private ExportKind kind;

        private Span span;

        @JsonProperty("name")
        public Builder withName(String value) {
            this.name = value;
            return this;
        }

        @JsonProperty("kind")
        public Builder withKind(ExportKind value) {
            this.kind = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        public ExportInfo build() {
            return new ExportInfo(name, kind, span);
        }
    }
}
