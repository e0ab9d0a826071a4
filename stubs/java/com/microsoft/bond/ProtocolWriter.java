/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.io.IOException;

/**
 * Where a struct writes itself. Marshaler writes the protocol's header with writeVersion before
 * the struct, so a reader can tell the protocol from the first bytes.
 */
public abstract class ProtocolWriter {

    public abstract void writeVersion() throws IOException;

    public abstract boolean hasCapability(ProtocolCapability capability);

    /**
     * A writer the struct is written to once before the real pass, for protocols that must
     * measure what they write first; null when one pass is enough.
     */
    public ProtocolWriter getFirstPassWriter() {
        return null;
    }

    public abstract void writeBegin() throws IOException;

    public abstract void writeEnd() throws IOException;

    public abstract void writeStructBegin(Metadata metadata, boolean isBase) throws IOException;

    public abstract void writeStructEnd(boolean isBase) throws IOException;

    public abstract void writeFieldBegin(BondDataType type, int id, Metadata metadata) throws IOException;

    public abstract void writeFieldEnd() throws IOException;

    public abstract void writeFieldOmitted(BondDataType type, int id, Metadata metadata) throws IOException;

    public abstract void writeContainerBegin(int size, BondDataType keyType, BondDataType valueType) throws IOException;

    public abstract void writeContainerEnd() throws IOException;

    public abstract void writeString(String value) throws IOException;
}
