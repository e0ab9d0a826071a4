/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.io.IOException;

/**
 * Where a struct reads itself from.
 */
public abstract class ProtocolReader {

    /** The id and wire type of the next field; BT_STOP or BT_STOP_BASE when a struct part ends. */
    public static class FieldTag {
        public final BondDataType type;
        public final int id;

        public FieldTag(BondDataType type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** The entry count and the key and value wire types of a map. */
    public static class MapTag {
        public final int size;
        public final BondDataType keyType;
        public final BondDataType valueType;

        public MapTag(int size, BondDataType keyType, BondDataType valueType) {
            this.size = size;
            this.keyType = keyType;
            this.valueType = valueType;
        }
    }

    public abstract boolean hasCapability(ProtocolCapability capability);

    public abstract void readBegin() throws IOException;

    public abstract void readEnd() throws IOException;

    public abstract void readStructBegin(boolean isBase) throws IOException;

    public abstract void readStructEnd() throws IOException;

    public abstract FieldTag readFieldBegin() throws IOException;

    public abstract void readFieldEnd() throws IOException;

    /** For untagged protocols that can omit fields: whether the next field was left out. */
    public abstract boolean readFieldOmitted() throws IOException;

    public abstract MapTag readMapContainerBegin() throws IOException;

    public abstract void readContainerEnd() throws IOException;

    public abstract String readString() throws IOException;

    /** Reads past a value of the given wire type. */
    public abstract void skip(BondDataType type) throws IOException;
}
