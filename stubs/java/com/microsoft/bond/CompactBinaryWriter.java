/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A tagged compact binary protocol. After a 4-byte header (magic "CB", version, little-endian
 * u16 each) a struct is its fields, each one type byte, the field id as an unsigned varint and
 * the value, closed by a BT_STOP byte (BT_STOP_BASE after a base struct's fields). A string is
 * its UTF-8 length as a varint and the bytes; a map is its entry count as a varint, the key
 * and value type bytes, then key and value for each entry. A field left at its default is
 * simply not written.
 */
public class CompactBinaryWriter extends ProtocolWriter {

    public static final int MAGIC = 0x4243;
    public static final int VERSION = 1;

    private final OutputStream output;

    public CompactBinaryWriter(OutputStream output) {
        this.output = output;
    }

    @Override
    public void writeVersion() throws IOException {
        this.writeUInt16(MAGIC);
        this.writeUInt16(VERSION);
    }

    @Override
    public boolean hasCapability(ProtocolCapability capability) {
        return capability == ProtocolCapability.TAGGED || capability == ProtocolCapability.CAN_OMIT_FIELDS;
    }

    @Override
    public void writeBegin() {
    }

    @Override
    public void writeEnd() throws IOException {
        this.output.flush();
    }

    @Override
    public void writeStructBegin(Metadata metadata, boolean isBase) {
    }

    @Override
    public void writeStructEnd(boolean isBase) throws IOException {
        this.output.write(isBase ? BondDataType.BT_STOP_BASE.value : BondDataType.BT_STOP.value);
    }

    @Override
    public void writeFieldBegin(BondDataType type, int id, Metadata metadata) throws IOException {
        this.output.write(type.value);
        this.writeVarUInt(id);
    }

    @Override
    public void writeFieldEnd() {
    }

    @Override
    public void writeFieldOmitted(BondDataType type, int id, Metadata metadata) {
    }

    @Override
    public void writeContainerBegin(int size, BondDataType keyType, BondDataType valueType) throws IOException {
        this.writeVarUInt(size);
        this.output.write(keyType.value);
        this.output.write(valueType.value);
    }

    @Override
    public void writeContainerEnd() {
    }

    @Override
    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        this.writeVarUInt(bytes.length);
        this.output.write(bytes);
    }

    private void writeUInt16(int value) throws IOException {
        this.output.write(value & 0xff);
        this.output.write((value >>> 8) & 0xff);
    }

    private void writeVarUInt(int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            this.output.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        this.output.write(value);
    }
}
