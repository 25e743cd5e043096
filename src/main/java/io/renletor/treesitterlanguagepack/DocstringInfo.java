/*
 * Immutable record of one docstring: its text, format, span, optional associated item and parsed
 * sections, exchanged as snake_case JSON. Jackson builds it through the nested Builder, and the
 * format property goes through DocstringFormatDeserializer. Serialization omits a null associated
 * item because of NON_ABSENT.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DocstringInfo.Builder.class)
public record DocstringInfo(
    @JsonProperty("text") String text,
    @JsonDeserialize(using = DocstringFormatDeserializer.class) @JsonProperty("format") DocstringFormat format,
    @JsonProperty("span") Span span,
    @JsonProperty("associated_item") @Nullable String associatedItem,
    @JsonProperty("parsed_sections") List<DocSection> parsedSections
) {

    /**
     * Replaces a null section list with an empty one, so parsedSections() never returns null. This
     * holds whether the record is made directly, by the builder, or from JSON that sets
     * parsed_sections to null.
     */
    public DocstringInfo {
        if (parsedSections == null) {
            parsedSections = List.of();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("text")
    public String text() {
        return text;
    }

    @JsonDeserialize(using = DocstringFormatDeserializer.class)
    @JsonProperty("format")
    public DocstringFormat format() {
        return format;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    @JsonProperty("associated_item")
    public @Nullable String associatedItem() {
        return associatedItem;
    }

    @JsonProperty("parsed_sections")
    public List<DocSection> parsedSections() {
        return parsedSections;
    }

    /**
     * Used by Jackson for deserialization and usable by hand; unknown JSON properties are ignored.
     * Any field not set stays null, except parsedSections, which starts as an empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String text;

        private DocstringFormat format;

        private Span span;

        @JsonProperty("associated_item")
        private @Nullable String associatedItem;

        /**
         * Starts empty so JSON without parsed_sections still yields an empty list; an explicit
         * null is later normalised by the record constructor.
         */
        @JsonProperty("parsed_sections")
        private @Nullable List<DocSection> parsedSections = List.of();

        @JsonProperty("text")
        public Builder withText(String value) {
            this.text = value;
            return this;
        }

        @JsonProperty("format")
        public Builder withFormat(DocstringFormat value) {
            this.format = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        @JsonProperty("associated_item")
        public Builder withAssociatedItem(@Nullable String value) {
            this.associatedItem = value;
            return this;
        }

        @JsonProperty("parsed_sections")
        public Builder withParsedSections(@Nullable List<DocSection> value) {
            this.parsedSections = value;
            return this;
        }

        /**
         * No field is checked here, so text, format or span can be null in the result.
         */
        public DocstringInfo build() {
            return new DocstringInfo(text, format, span, associatedItem, parsedSections);
        }
    }
}
