/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what CompactBinaryWriter wrote; the header is read by the Marshaler before this reader
 * takes the stream.
 */
public class CompactBinaryReader extends ProtocolReader {

    private final InputStream input;

    public CompactBinaryReader(InputStream input) {
        this.input = input;
    }

    @Override
    public boolean hasCapability(ProtocolCapability capability) {
        return capability == ProtocolCapability.TAGGED || capability == ProtocolCapability.CAN_OMIT_FIELDS;
    }

    @Override
    public void readBegin() {
    }

    @Override
    public void readEnd() {
    }

    @Override
    public void readStructBegin(boolean isBase) {
    }

    @Override
    public void readStructEnd() {
    }

    @Override
    public FieldTag readFieldBegin() throws IOException {
        BondDataType type = this.readType();
        if (type == BondDataType.BT_STOP || type == BondDataType.BT_STOP_BASE) {
            return new FieldTag(type, 0);
        }
        return new FieldTag(type, this.readVarUInt());
    }

    @Override
    public void readFieldEnd() {
    }

    @Override
    public boolean readFieldOmitted() {
        // Tagged: a left-out field is absent from the stream, it has no marker to read.
        throw new UnsupportedOperationException("the compact binary protocol is tagged");
    }

    @Override
    public MapTag readMapContainerBegin() throws IOException {
        int size = this.readVarUInt();
        BondDataType keyType = this.readType();
        BondDataType valueType = this.readType();
        return new MapTag(size, keyType, valueType);
    }

    @Override
    public void readContainerEnd() {
    }

    @Override
    public String readString() throws IOException {
        int length = this.readVarUInt();
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int count = this.input.read(bytes, read, length - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void skip(BondDataType type) throws IOException {
        switch (type) {
            case BT_STRING:
                this.readString();
                break;
            case BT_STRUCT:
                // A derived struct is its base's fields, BT_STOP_BASE, then its own up to BT_STOP.
                FieldTag tag;
                while ((tag = this.readFieldBegin()).type != BondDataType.BT_STOP) {
                    if (tag.type != BondDataType.BT_STOP_BASE) {
                        this.skip(tag.type);
                    }
                }
                break;
            case BT_MAP:
                MapTag mapTag = this.readMapContainerBegin();
                for (int i = 0; i < mapTag.size; i++) {
                    this.skip(mapTag.keyType);
                    this.skip(mapTag.valueType);
                }
                break;
            default:
                throw new IOException("no value of type " + type + " to skip");
        }
    }

    private BondDataType readType() throws IOException {
        int value = this.input.read();
        if (value < 0) {
            throw new EOFException();
        }
        BondDataType type = BondDataType.fromValue(value);
        if (type == null) {
            throw new IOException("unknown type code " + value);
        }
        return type;
    }

    private int readVarUInt() throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = this.input.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("varint longer than 5 bytes");
    }
}
