/*
 * An immutable settings record holding an optional cache directory, a list of language names and a
 * list of groups, each of which may be null. It is written to JSON with snake_case keys and read
 * back through its Builder, which Jackson fills one with-setter per key and then finishes with
 * build().
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * NON_ABSENT leaves out null components when writing, so an unset field produces no key rather
 * than a JSON null.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = PackConfig.Builder.class)
public record PackConfig(
    @JsonProperty("cache_dir") @Nullable Path cacheDir,
    @JsonProperty("languages") @Nullable List<String> languages,
    @JsonProperty("groups") @Nullable List<String> groups) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The accessors repeat the JSON names so that serialization uses cache_dir rather than the
     * Java component name.
     */
    @JsonProperty("cache_dir")
    public @Nullable Path cacheDir() {
        return cacheDir;
    }

    @JsonProperty("languages")
    public @Nullable List<String> languages() {
        return languages;
    }

    @JsonProperty("groups")
    public @Nullable List<String> groups() {
        return groups;
    }

    /**
     * Unknown keys are ignored so that extra input fields do not fail deserialization; "with"
     * setters are matched to JSON keys and build() creates the record.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        @JsonProperty("cache_dir")
        private @Nullable Path cacheDir;
        private @Nullable List<String> languages;
        private @Nullable List<String> groups;

        @JsonProperty("cache_dir")
        public Builder withCacheDir(@Nullable Path value) {
            this.cacheDir = value;
            return this;
        }

        @JsonProperty("languages")
        public Builder withLanguages(@Nullable List<String> value) {
            this.languages = value;
            return this;
        }

        @JsonProperty("groups")
        public Builder withGroups(@Nullable List<String> value) {
            this.groups = value;
            return this;
        }

        /**
         * Any field never set stays null in the record.
         */
        public PackConfig build() {
            return new PackConfig(cacheDir, languages, groups);
        }
    }
}
