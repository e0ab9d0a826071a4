/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * A field's default value. An unset string default is the empty string.
 */
public class Variant {

    private String string_value = "";

    public final String getString_value() {
        return this.string_value;
    }
}
