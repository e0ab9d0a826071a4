/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * A struct whose fields can be reached by their schema field definition.
 */
public interface BondMirror {

    Object getField(FieldDef fieldDef);

    void setField(FieldDef fieldDef, Object value);

    BondMirror createInstance(StructDef structDef);

    SchemaDef getSchema();
}
