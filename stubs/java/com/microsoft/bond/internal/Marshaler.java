/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond.internal;

import com.microsoft.bond.BondSerializable;
import com.microsoft.bond.CompactBinaryReader;
import com.microsoft.bond.CompactBinaryWriter;
import com.microsoft.bond.ProtocolWriter;
import com.microsoft.bond.SchemaDef;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Marshaled form: the protocol's header, then the struct. Unmarshal reads the header to pick the
 * reader.
 */
public final class Marshaler {

    private Marshaler() {
    }

    public static void marshal(BondSerializable obj, ProtocolWriter writer) throws IOException {
        writer.writeVersion();
        obj.write(writer);
    }

    public static void unmarshal(InputStream input, BondSerializable obj) throws IOException {
        int magic = readUInt16(input);
        int version = readUInt16(input);
        if (magic != CompactBinaryWriter.MAGIC || version != CompactBinaryWriter.VERSION) {
            throw new IOException("unknown protocol " + Integer.toHexString(magic) + " version " + version);
        }
        obj.read(new CompactBinaryReader(input));
    }

    /**
     * The payload's fields carry their ids and types, so a struct reads a payload written under
     * another version of its schema by id, skipping what it does not know: the schema the payload
     * was written with is not needed to read it.
     */
    public static void unmarshal(InputStream input, SchemaDef schema, BondSerializable obj) throws IOException {
        unmarshal(input, obj);
    }

    private static int readUInt16(InputStream input) throws IOException {
        int low = input.read();
        int high = input.read();
        if (low < 0 || high < 0) {
            throw new EOFException();
        }
        return low | (high << 8);
    }
}
