/*
 * An immutable pair of start and end offsets. Jackson writes it through the accessors and reads it
 * through Builder, ignoring unknown JSON properties.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A node's start and end byte offsets in the source.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ByteRange.Builder.class)
public record ByteRange(
    @JsonProperty("start") long start,
    @JsonProperty("end") long end
) {

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("start")
    public long start() {
        return start;
    }

    @JsonProperty("end")
    public long end() {
        return end;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * A start missing from the JSON leaves this primitive at 0, so it reads as offset 0; end
         * behaves the same way.
         */
        private long start;

        private long end;

        @JsonProperty("start")
        public Builder withStart(long value) {
            this.start = value;
            return this;
        }

        @JsonProperty("end")
        public Builder withEnd(long value) {
            this.end = value;
            return this;
        }

        /**
         * There is no check that start is at most end; the values pass through as set.
         */
        public ByteRange build() {
            return new ByteRange(start, end);
        }
    }
}
