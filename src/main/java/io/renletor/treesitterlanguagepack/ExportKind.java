/*
 * Enum of three export kinds, each serialized to JSON as its string value, such as "ReExport".
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ExportKind {
    NAMED("Named"),
    DEFAULT("Default"),
    RE_EXPORT("ReExport");

    private final String value;

    ExportKind(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matches ignoring case, so "reexport" gives RE_EXPORT; any other string, or null, throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static ExportKind fromValue(String value) {
        for (ExportKind e : ExportKind.values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown ExportKind value: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
