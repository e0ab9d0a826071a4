/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * The type of a field: its wire type, the struct it names (an index into SchemaDef's structs)
 * and, for containers, the key and element types.
 */
public class TypeDef {

    private BondDataType id = BondDataType.BT_STRUCT;
    private short struct_def;
    private TypeDef element;
    private TypeDef key;

    public final void setId(BondDataType value) {
        this.id = value;
    }

    public final void setStruct_def(short value) {
        this.struct_def = value;
    }

    public final TypeDef getElement() {
        return this.element;
    }

    public final void setElement(TypeDef value) {
        this.element = value;
    }

    public final TypeDef getKey() {
        return this.key;
    }

    public final void setKey(TypeDef value) {
        this.key = value;
    }
}
