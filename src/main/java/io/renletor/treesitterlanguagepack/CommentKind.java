package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Serialized as its PascalCase value, so DOC is written as "Doc".
 */
public enum CommentKind {
    /**
     * These strings are the wire values. Renaming one changes the JSON written and what fromValue
     * accepts.
     */
    LINE("Line"),
    BLOCK("Block"),
    DOC("Doc");

    private final String value;

    CommentKind(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "doc" also maps to DOC. A null or unknown value throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static CommentKind fromValue(String value) {
        for (CommentKind e : CommentKind.values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown CommentKind value: " + value);
    }

    @Override
    public String toString() {
        // Returns the wire value, so string concatenation shows "Doc", not "DOC".
        return value;
    }
}
