package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Options controlling how source code is processed.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ProcessConfig.Builder.class)
public record ProcessConfig(@JsonProperty("language") String language, @JsonProperty("structure") @Nullable Boolean structure, @JsonProperty("imports") @Nullable Boolean imports, @JsonProperty("exports") @Nullable Boolean exports, @JsonProperty("comments") @Nullable Boolean comments, @JsonProperty("docstrings") @Nullable Boolean docstrings, @JsonProperty("symbols") @Nullable Boolean symbols, @JsonProperty("diagnostics") @Nullable Boolean diagnostics, @JsonProperty("chunk_max_size") @Nullable Long chunkMaxSize, @JsonProperty("data_extraction") @Nullable Boolean dataExtraction, @JsonProperty("max_source_bytes") @Nullable Long maxSourceBytes, @JsonProperty("parse_timeout_ms") @Nullable Long parseTimeoutMs
) {

    /**
     * Compact constructor that defaults structure, imports and exports to true when null.
     */
    public ProcessConfig {
        // A null structure, imports or exports becomes true. Built, deserialized and directly
        // constructed instances all get this default. The other Boolean and Long options stay null
        // when not given.
        if (structure == null) {
            structure = true;
        }
        if (imports == null) {
            imports = true;
        }
        if (exports == null) {
            exports = true;
        }
    }

    /**
     * Returns a new builder for {@link ProcessConfig}.
     *
     * @return a fresh builder
     */
    public static Builder builder() {
        // Every field starts null, so a builder used without any calls yields true for structure,
        // imports and exports and null for the rest.
        return new Builder();
    }

    /**
     * @return the language
     */
    @JsonProperty("language")
    public String language() {
        return language;
    }

    /**
     * @return the structure
     */
    @JsonProperty("structure")
    public @Nullable Boolean structure() {
        // Never null on a constructed instance, because the compact constructor fills in true. The
        // same applies to imports and exports.
        return structure;
    }

    /**
     * @return the imports
     */
    @JsonProperty("imports")
    public @Nullable Boolean imports() {
        return imports;
    }

    /**
     * @return the exports
     */
    @JsonProperty("exports")
    public @Nullable Boolean exports() {
        return exports;
    }

    /**
     * @return the comments
     */
    @JsonProperty("comments")
    public @Nullable Boolean comments() {
        // May be null. NON_ABSENT leaves a null value out of JSON output. The same applies to
        // docstrings, symbols, diagnostics, dataExtraction and the three Long options.
        return comments;
    }

    /**
     * @return the docstrings
     */
    @JsonProperty("docstrings")
    public @Nullable Boolean docstrings() {
        return docstrings;
    }

    /**
     * @return the symbols
     */
    @JsonProperty("symbols")
    public @Nullable Boolean symbols() {
        return symbols;
    }

    /**
     * @return the diagnostics
     */
    @JsonProperty("diagnostics")
    public @Nullable Boolean diagnostics() {
        return diagnostics;
    }

    /**
     * @return the chunkMaxSize
     */
    @JsonProperty("chunk_max_size")
    public @Nullable Long chunkMaxSize() {
        return chunkMaxSize;
    }

    /**
     * @return the dataExtraction
     */
    @JsonProperty("data_extraction")
    public @Nullable Boolean dataExtraction() {
        return dataExtraction;
    }

    /**
     * @return the maxSourceBytes
     */
    @JsonProperty("max_source_bytes")
    public @Nullable Long maxSourceBytes() {
        return maxSourceBytes;
    }

    /**
     * @return the parseTimeoutMs
     */
    @JsonProperty("parse_timeout_ms")
    public @Nullable Long parseTimeoutMs() {
        return parseTimeoutMs;
    }

    /**
     * Builder for {@link ProcessConfig}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * language gets no default and no null check. build passes along whatever was set, null
         * included.
         */
        private String language;
        private @Nullable Boolean structure;
        private @Nullable Boolean imports;
        private @Nullable Boolean exports;
        private @Nullable Boolean comments;
        private @Nullable Boolean docstrings;
        private @Nullable Boolean symbols;
        private @Nullable Boolean diagnostics;
        /**
         * The JSON names are snake_case while the field names are camelCase. The annotation ties
         * each field to its key, matching the record component's name.
         */
        @JsonProperty("chunk_max_size") private @Nullable Long chunkMaxSize;
        @JsonProperty("data_extraction") private @Nullable Boolean dataExtraction;
        @JsonProperty("max_source_bytes") private @Nullable Long maxSourceBytes;
        @JsonProperty("parse_timeout_ms") private @Nullable Long parseTimeoutMs;

        /**
         * @param value the language
         * @return this builder
         */
        @JsonProperty("language")
        public Builder withLanguage(String value) {
            this.language = value;
            return this;
        }

        /**
         * @param value the structure
         * @return this builder
         */
        @JsonProperty("structure")
        public Builder withStructure(@Nullable Boolean value) {
            this.structure = value;
            return this;
        }

        /**
         * @param value the imports
         * @return this builder
         */
        @JsonProperty("imports")
        public Builder withImports(@Nullable Boolean value) {
            this.imports = value;
            return this;
        }

        /**
         * @param value the exports
         * @return this builder
         */
        @JsonProperty("exports")
        public Builder withExports(@Nullable Boolean value) {
            this.exports = value;
            return this;
        }

        /**
         * @param value the comments
         * @return this builder
         */
        @JsonProperty("comments")
        public Builder withComments(@Nullable Boolean value) {
            this.comments = value;
            return this;
        }

        /**
         * @param value the docstrings
         * @return this builder
         */
        @JsonProperty("docstrings")
        public Builder withDocstrings(@Nullable Boolean value) {
            this.docstrings = value;
            return this;
        }

        /**
         * @param value the symbols
         * @return this builder
         */
        @JsonProperty("symbols")
        public Builder withSymbols(@Nullable Boolean value) {
            this.symbols = value;
            return this;
        }

        /**
         * @param value the diagnostics
         * @return this builder
         */
        @JsonProperty("diagnostics")
        public Builder withDiagnostics(@Nullable Boolean value) {
            this.diagnostics = value;
            return this;
        }

        /**
         * @param value the chunkMaxSize
         * @return this builder
         */
        @JsonProperty("chunk_max_size")
        public Builder withChunkMaxSize(@Nullable Long value) {
            this.chunkMaxSize = value;
            return this;
        }

        /**
         * Primitive variant of {@link #withChunkMaxSize(Long)}.
         *
         * @param value the chunkMaxSize
         * @return this builder
         */
        @JsonIgnore
        public Builder withChunkMaxSize(long value) {
            // @JsonIgnore keeps this overload out of JSON binding, so only the Long variant maps
            // the key. It boxes the value and delegates, so both overloads set the same field.
            return withChunkMaxSize(Long.valueOf(value));
        }

        /**
         * @param value the dataExtraction
         * @return this builder
         */
        @JsonProperty("data_extraction")
        public Builder withDataExtraction(@Nullable Boolean value) {
            this.dataExtraction = value;
            return this;
        }

        /**
         * @param value the maxSourceBytes
         * @return this builder
         */
        @JsonProperty("max_source_bytes")
        public Builder withMaxSourceBytes(@Nullable Long value) {
            this.maxSourceBytes = value;
            return this;
        }

        /**
         * Primitive variant of {@link #withMaxSourceBytes(Long)}.
         *
         * @param value the maxSourceBytes
         * @return this builder
         */
        @JsonIgnore
        public Builder withMaxSourceBytes(long value) {
            return withMaxSourceBytes(Long.valueOf(value));
        }

        /**
         * @param value the parseTimeoutMs
         * @return this builder
         */
        @JsonProperty("parse_timeout_ms")
        public Builder withParseTimeoutMs(@Nullable Long value) {
            this.parseTimeoutMs = value;
            return this;
        }

        /**
         * Primitive variant of {@link #withParseTimeoutMs(Long)}.
         *
         * @param value the parseTimeoutMs
         * @return this builder
         */
        @JsonIgnore
        public Builder withParseTimeoutMs(long value) {
            return withParseTimeoutMs(Long.valueOf(value));
        }

        /**
         * Builds the {@link ProcessConfig}.
         *
         * @return a new {@link ProcessConfig}
         */
        public ProcessConfig build() {
            // Arguments must follow the record's component order. Many neighbouring components
            // share Boolean or Long types, so a swapped pair would still compile.
            return new ProcessConfig(language, structure, imports, exports, comments, docstrings, symbols, diagnostics, chunkMaxSize, dataExtraction, maxSourceBytes, parseTimeoutMs);
        }
    }
}
