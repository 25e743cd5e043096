package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A node of a data document such as JSON: its kind, the key it sits under, its scalar value
 * and its children.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DataNode.Builder.class)
public record DataNode(
    @JsonProperty("kind") String kind,
    @JsonProperty("key") @Nullable String key,
    @JsonProperty("value") @Nullable String value,
    @JsonProperty("children") List<DataNode> children,
    @JsonProperty("span") Span span
) {

    /**
     * Replaces a null list with an empty one, so the list accessors never return null.
     */
    public DataNode {
        if (children == null) {
            // The list is otherwise stored as given, not copied, so later changes to a caller's
            // list show through.
            children = List.of();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("kind")
    public String kind() {
        return kind;
    }

    /**
     * Null for nodes that sit under no key. NON_ABSENT leaves a null key out of written JSON.
     */
    @JsonProperty("key")
    public @Nullable String key() {
        return key;
    }

    /**
     * Null for nodes that carry no scalar value, such as containers. It is also left out of
     * written JSON when null.
     */
    @JsonProperty("value")
    public @Nullable String value() {
        return value;
    }

    @JsonProperty("children")
    public List<DataNode> children() {
        // Never null, because the compact constructor replaced a null with an empty list.
        return children;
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
        private String kind;

        private @Nullable String key;

        private @Nullable String value;

        /**
         * Starts empty, so a builder that never sets children still builds an empty list.
         */
        private @Nullable List<DataNode> children = List.of();

        private Span span;

        @JsonProperty("kind")
        public Builder withKind(String value) {
            this.kind = value;
            return this;
        }

        @JsonProperty("key")
        public Builder withKey(@Nullable String value) {
            this.key = value;
            return this;
        }

        @JsonProperty("value")
        public Builder withValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        @JsonProperty("children")
        public Builder withChildren(@Nullable List<DataNode> value) {
            // Null is accepted here and becomes an empty list in the record constructor.
            this.children = value;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }

        public DataNode build() {
            return new DataNode(kind, key, value, children, span);
        }
    }
}
