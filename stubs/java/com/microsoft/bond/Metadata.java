/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * Name and default value of a struct or of one of its fields.
 */
public class Metadata {

    private String name = "";
    private String qualified_name = "";
    private final Variant default_value = new Variant();

    public final void setName(String value) {
        this.name = value;
    }

    public final void setQualified_name(String value) {
        this.qualified_name = value;
    }

    public final Variant getDefault_value() {
        return this.default_value;
    }
}
