/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.util.ArrayList;

/**
 * One struct of a schema: its metadata and its fields.
 */
public class StructDef {

    private Metadata metadata = new Metadata();
    private final ArrayList<FieldDef> fields = new ArrayList<FieldDef>();

    public final Metadata getMetadata() {
        return this.metadata;
    }

    public final void setMetadata(Metadata value) {
        this.metadata = value;
    }

    public final ArrayList<FieldDef> getFields() {
        return this.fields;
    }
}
