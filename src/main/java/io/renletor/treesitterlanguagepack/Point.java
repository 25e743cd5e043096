package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A row/column position in source text.
 * @param row 
 * 	Zero-based line number.
 * @param column 
 * 	Zero-based byte column on `row`.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Point.Builder.class)
public record Point(@JsonProperty("row") long row, @JsonProperty("column") long column
) {

    /**
     * Returns a new builder for {@link Point}.
     *
     * @return a fresh builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Zero-based line number.
     * @return the row
     */
    @JsonProperty("row")
    public long row() {
        // Plain long, so the value is never null and JSON output always includes it despite
        // NON_ABSENT.
        return row;
    }

    /**
     * Zero-based byte column on `row`.
     * @return the column
     */
    @JsonProperty("column")
    public long column() {
        return column;
    }

    /**
     * Builder for {@link Point}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Unset fields stay 0. A builder with no calls builds (0, 0), and JSON missing a key gives
         * 0 for it.
         */
        private long row;
        private long column;

        /**
         * @param value the row
         * @return this builder
         */
        @JsonProperty("row")
        public Builder withRow(long value) {
            this.row = value;
            return this;
        }

        /**
         * @param value the column
         * @return this builder
         */
        @JsonProperty("column")
        public Builder withColumn(long value) {
            this.column = value;
            return this;
        }

        /**
         * Builds the {@link Point}.
         *
         * @return a new {@link Point}
         */
        public Point build() {
            // Jackson deserializes through this builder. Unknown JSON keys are ignored rather than
            // rejected.
            return new Point(row, column);
        }
    }
}
