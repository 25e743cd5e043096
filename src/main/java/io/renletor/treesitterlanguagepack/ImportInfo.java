package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One import: the module or path it names, the items it brings in, and its span.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ImportInfo.Builder.class)
public record ImportInfo(
    @JsonProperty("source") String source,
    @JsonProperty("items") List<String> items,
    @JsonProperty("span") Span span
) {

    /**
     * Replaces a null list with an empty one, so the list accessors never return null.
     */
    public ImportInfo {
        if (items == null) {
            items = List.of();
        }
    }

    /**
     * Each build makes a new record from the builder's current fields, so one builder can be
     * reused.
     */
    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("source")
    public String source() {
        return source;
    }

    @JsonProperty("items")
    public List<String> items() {
        // Never null, because the compact constructor replaced a null with an empty list. A
        // non-null list is stored as given.
        return items;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    /**
     * Unknown properties are ignored. No field is required, so any field missing from the input
     * stays null, and a missing list stays empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String source;

        /**
         * Starts empty, so an import with no "items" in the input builds with an empty list.
         */
        private @Nullable List<String> items = List.of();

        private Span span;

        @JsonProperty("source")
        public Builder withSource(String value) {
            this.source = value;
            return this;
        }

        @JsonProperty("items")
        public Builder withItems(@Nullable List<String> value) {
            // Null is accepted here and becomes an empty list in the record constructor.
            this.items = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        public ImportInfo build() {
            return new ImportInfo(source, items, span);
        }
    }
}
