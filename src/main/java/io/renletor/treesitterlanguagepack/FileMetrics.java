/*
 * Immutable record of eight counts measured for one file: lines by category, bytes, nodes, errors
 * and maximum depth. Each count is a long and is exchanged as snake_case JSON. Jackson
 * deserializes it through the nested Builder, which ignores unknown properties. The record does no
 * checks, so it holds whatever values the source provides.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * NON_ABSENT has no effect on primitive long components, so all eight fields are always written,
 * zeros included.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = FileMetrics.Builder.class)
public record FileMetrics(
    @JsonProperty("total_lines") long totalLines,
    @JsonProperty("code_lines") long codeLines,
    @JsonProperty("comment_lines") long commentLines,
    @JsonProperty("blank_lines") long blankLines,
    @JsonProperty("total_bytes") long totalBytes,
    @JsonProperty("node_count") long nodeCount,
    @JsonProperty("error_count") long errorCount,
    @JsonProperty("max_depth") long maxDepth
) {

    /**
     * Starts a Builder for making FileMetrics by hand; each with-call sets one count and returns
     * the same builder for chaining.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * These explicit accessors carry the same JSON names as the components, so serialization uses
     * the snake_case names.
     */
    @JsonProperty("total_lines")
    public long totalLines() {
        return totalLines;
    }

    @JsonProperty("code_lines")
    public long codeLines() {
        return codeLines;
    }

    @JsonProperty("comment_lines")
    public long commentLines() {
        return commentLines;
    }

    @JsonProperty("blank_lines")
    public long blankLines() {
        return blankLines;
    }

    @JsonProperty("total_bytes")
    public long totalBytes() {
        return totalBytes;
    }

    @JsonProperty("node_count")
    public long nodeCount() {
        return nodeCount;
    }

    @JsonProperty("error_count")
    public long errorCount() {
        return errorCount;
    }

    @JsonProperty("max_depth")
    public long maxDepth() {
        return maxDepth;
    }

    /**
     * Fields start at 0, so any property missing from the JSON comes out as 0 rather than failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        @JsonProperty("total_lines")
        private long totalLines;

        @JsonProperty("code_lines")
        private long codeLines;

        @JsonProperty("comment_lines")
        private long commentLines;

        @JsonProperty("blank_lines")
        private long blankLines;

        @JsonProperty("total_bytes")
        private long totalBytes;

        @JsonProperty("node_count")
        private long nodeCount;

        @JsonProperty("error_count")
        private long errorCount;

        @JsonProperty("max_depth")
        private long maxDepth;

        @JsonProperty("total_lines")
        public Builder withTotalLines(long value) {
            this.totalLines = value;
            return this;
        }

        @JsonProperty("code_lines")
        public Builder withCodeLines(long value) {
            this.codeLines = value;
            return this;
        }

        @JsonProperty("comment_lines")
        public Builder withCommentLines(long value) {
            this.commentLines = value;
            return this;
        }

        @JsonProperty("blank_lines")
        public Builder withBlankLines(long value) {
            this.blankLines = value;
            return this;
        }

        @JsonProperty("total_bytes")
        public Builder withTotalBytes(long value) {
            this.totalBytes = value;
            return this;
        }

        @JsonProperty("node_count")
        public Builder withNodeCount(long value) {
            this.nodeCount = value;
            return this;
        }

        @JsonProperty("error_count")
        public Builder withErrorCount(long value) {
            this.errorCount = value;
            return this;
        }

        @JsonProperty("max_depth")
        public Builder withMaxDepth(long value) {
            this.maxDepth = value;
            return this;
        }

        /**
         * Passes the counts in declaration order. Swapping two long arguments here would still
         * compile, so the order must match the record header.
         */
        public FileMetrics build() {
            return new FileMetrics(totalLines, codeLines, commentLines, blankLines, totalBytes, nodeCount, errorCount, maxDepth);
        }
    }
}
