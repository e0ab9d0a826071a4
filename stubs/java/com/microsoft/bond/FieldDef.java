/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * One field of a struct: its id on the wire, its metadata and its type.
 */
public class FieldDef {

    private Metadata metadata = new Metadata();
    private short id;
    private TypeDef type = new TypeDef();

    public final void setMetadata(Metadata value) {
        this.metadata = value;
    }

    public final short getId() {
        return this.id;
    }

    public final void setId(short value) {
        this.id = value;
    }

    public final TypeDef getType() {
        return this.type;
    }

    public final void setType(TypeDef value) {
        this.type = value;
    }
}
