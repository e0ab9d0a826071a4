/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.util.ArrayList;

/**
 * A runtime schema: the structs it holds and the type of its root.
 */
public class SchemaDef {

    private final ArrayList<StructDef> structs = new ArrayList<StructDef>();
    private TypeDef root = new TypeDef();

    public final ArrayList<StructDef> getStructs() {
        return this.structs;
    }

    public final void setRoot(TypeDef value) {
        this.root = value;
    }
}
